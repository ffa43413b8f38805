package com.ixnodor.agent.app.util;

import org.json.JSONObject;

public class CWUtil {

    /**
     * One "\tat <frame>\n" line per frame; null gives "".
     */
    public static String printStackTrace(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                sb.append("\tat ").append(element).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 4xx and 5xx status codes are errors.
     */
    public static boolean isHttpError(int code) {
        // Any code of 400 or more counts; 0 (no response) does not.
        return code >= 400;
    }

    /**
     * The crash record as the envelope carries it: its app version goes to the envelope's
     * version, so it is taken out of the record. Null when the record cannot be reworked.
     */
    public static String getResetCrash(JSONObject crash) {
        try {
            // The copy leaves the caller's record unchanged.
            JSONObject copy = new JSONObject(crash.toString());
            copy.remove("crash_app_version");
            return copy.toString();
        } catch (Exception e) {
            // Null when the record cannot be reparsed.
            return null;
        }
    }
}
