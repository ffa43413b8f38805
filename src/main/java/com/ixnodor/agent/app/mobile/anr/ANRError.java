package com.ixnodor.agent.app.mobile.anr;

import android.os.Looper;

/**
 * Reported when the main thread does not answer in time; its cause carries the main thread's
 * stack as it was when the error was made.
 */
public class ANRError extends Error {

    private ANRError(Throwable mainThreadStack) {
        super("Application Not Responding", mainThreadStack);
    }

    static ANRError newMainInstance() {
        Thread main = Looper.getMainLooper().getThread();
        // The message names the main thread and its state, e.g. "main (state = BLOCKED)".
        Throwable stack = new Throwable(main.getName() + " (state = " + main.getState() + ")");
        // The stack is taken when the report is made. The main thread may have moved on since the
        // block began.
        stack.setStackTrace(main.getStackTrace());
        return new ANRError(stack);
    }

    /**
     * The watchdog thread's own stack says nothing about the block, so none is kept.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        // super is not called, so the stack walk is skipped too.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
