package com.ixnodor.agent.app.mobile.crash;

import com.ixnodor.agent.app.CWSDK;

/**
 * Installs the Java crash handler and keeps the host's crash callback, whose extra data goes into
 * each crash record (CrashUtil.extraCallBackMessage).
 */
public class CrashManager {
    /**
     * volatile, so a callback set on one thread is seen by the thread that crashes.
     */
    private static volatile CWSDK.CrashHandleCallback crashHandleCallback;
    private static boolean installed = false;

    /**
     * Makes JavaCrash the process's default uncaught exception handler; the handler it replaces
     * still runs after each crash is recorded. Only the first call in a process installs it, so a
     * second start of the agent (tests start the app before each test) chains no second handler.
     */
    public static synchronized void installJavaCrash() {
        if (installed) {
            return;
        }
        // This is set before the handler is built, so if the JavaCrash constructor throws, later
        // calls do not try again.
        installed = true;
        new JavaCrash();
    }

    public static CWSDK.CrashHandleCallback getCrashHandleCallback() {
        return crashHandleCallback;
    }

    public static void setCrashHandleCallback(CWSDK.CrashHandleCallback callback) {
        crashHandleCallback = callback;
    }
}
