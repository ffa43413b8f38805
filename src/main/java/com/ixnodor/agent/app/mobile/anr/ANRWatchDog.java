package com.ixnodor.agent.app.mobile.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.ixnodor.agent.app.log.CLog;

/**
 * Watches the main thread: a thread posts a tick to the main looper and measures, in real time,
 * how long the tick waits to run. A wait past the block time is reported as a block, a wait past
 * the ANR time as an ANR; after an ANR the next tick is posted, so a main thread that stays stuck
 * is reported again (the listener decides what to do with repeats).
 * <p>
 * One thread serves the whole process: start() hands it this watchdog, which takes over from the
 * previous one (that one's waiting tick is dropped and its listener gets no further reports), so a
 * second start of the agent (tests start the app before each test) adds no thread.
 */
public class ANRWatchDog {
    // How often the waiting tick is checked, and the pause between two answered ticks.
    private static final int CHECK_INTERVAL = 100;
    /**
     * In ms, like CHECK_INTERVAL.
     */
    private static final int TICK_INTERVAL = 500;

    /**
     * Guarded by the class lock. It is created once and never reset.
     */
    private static Thread watcher;
    /**
     * Volatile so the watcher thread sees a newly started watchdog.
     */
    private static volatile ANRWatchDog current;

    public interface ANRListener {
        /**
         * Gets the error of every report, block or ANR.
         */
        void onAppNotResponding(ANRError error);

        /**
         * isAnr is false when the tick waited past the block time and true past the ANR time; cost
         * is the wait in ms.
         */
        void onAppNotResponding(boolean isAnr, int cost, ANRError error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int blockTime;
    private final int anrTime;
    private volatile ANRListener anrListener;
    private volatile boolean ignoreDebugger = false;
    /**
     * Written on the main thread and read on the watcher thread.
     */
    private volatile boolean tickRan;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tickRan = true;
        }
    };

    public ANRWatchDog(int blockTime, int anrTime) {
        this.blockTime = blockTime;
        this.anrTime = anrTime;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        this.anrListener = listener;
        return this;
    }

    /**
     * With true, blocks are reported even while a debugger is attached (a paused debugger stops
     * the main thread too).
     */
    public ANRWatchDog setIgnoreDebugger(boolean ignoreDebugger) {
        this.ignoreDebugger = ignoreDebugger;
        return this;
    }

    public void start() {
        synchronized (ANRWatchDog.class) {
            // Set before the thread starts, so watch() never reads a null current.
            current = this;
            if (watcher == null) {
                watcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        watch();
                    }
                }, "|ANR-WatchDog|");
                // A daemon thread does not keep the process alive.
                watcher.setDaemon(true);
                watcher.start();
            }
        }
    }

    private static void watch() {
        try {
            while (true) {
                // current is read again each round, so a newly started watchdog takes over at the
                // next tick.
                current.waitForTick();
                Thread.sleep(TICK_INTERVAL);
            }
        } catch (InterruptedException e) {
            CLog.w("ANR watchdog interrupted");
        }
    }

    /**
     * Posts one tick and waits until it has run, an ANR has been reported or another watchdog has
     * been started.
     */
    private void waitForTick() throws InterruptedException {
        tickRan = false;
        // nanoTime is unaffected by wall-clock changes.
        long posted = System.nanoTime();
        mainHandler.post(ticker);
        boolean blockReported = false;
        // When another watchdog starts, this wait ends. The queued tick then sets only this
        // instance's flag.
        while (!tickRan && current == this) {
            Thread.sleep(CHECK_INTERVAL);
            // ns to ms, e.g. 2500000000 ns gives 2500.
            int cost = (int) ((System.nanoTime() - posted) / 1000000);
            // Checked only every CHECK_INTERVAL, so the reported cost can exceed a limit by up to
            // about 100 ms.
            if (cost > anrTime) {
                report(true, cost);
                return;
            }
            // At most one block report per tick. The ANR report, if it comes, follows it.
            if (cost > blockTime && !blockReported) {
                blockReported = true;
                report(false, cost);
            }
        }
    }

    private void report(boolean isAnr, int cost) {
        // A report skipped here is not retried. After an ANR the round still ends.
        if (!ignoreDebugger && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            CLog.w("main thread waited %s ms, not reported while a debugger is attached", cost);
            return;
        }
        // Read once, so a listener changed meanwhile is not half used.
        ANRListener listener = anrListener;
        if (listener != null) {
            ANRError error = ANRError.newMainInstance();
            // Both callbacks get the same error, the detailed one first.
            listener.onAppNotResponding(isAnr, cost, error);
            listener.onAppNotResponding(error);
        }
    }
}
