package com.ixnodor.agent.app.util;

/**
 * The SDK's clock: every record time is taken here, in epoch milliseconds.
 */
public class IxnodorTimer {

    public static long getIxnodorTimeMilli() {
        return System.currentTimeMillis();
    }

    /**
     * A time sent by a page's script, already in epoch milliseconds on the device clock; 0 means
     * the page had no such time and stays 0.
     */
    public static long getIxnodorTimeMilli(long pageTime) {
        // A negative page time is also treated as no time and becomes 0.
        return pageTime <= 0 ? 0 : pageTime;
    }
}
