package com.ixnodor.agent.app.util;

import android.net.Uri;

import java.util.UUID;

public class StringUtil {
    /** 2000-01-01 00:00:00 UTC; earlier values are not record times. */
    private static final long MIN_TIMESTAMP = 946684800000L;
    /**
     * 86,400,000 ms. It lets a time run up to one day ahead of this device's clock.
     */
    private static final long ONE_DAY = 24 * 3600 * 1000L;

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String getUniqueID() {
        // The 36-character UUID text without its four hyphens: 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The host of url, or "" when it has none.
     */
    public static String parseUrlDomain(String url) {
        // Any exception, such as one from a null url, gives "" like a url without a host.
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True for an epoch-millisecond time between 2000 and one day from now.
     */
    public static boolean isTimestamp(long time) {
        return time > MIN_TIMESTAMP && time < System.currentTimeMillis() + ONE_DAY;
    }
}
