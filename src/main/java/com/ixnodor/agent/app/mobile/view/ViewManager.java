package com.ixnodor.agent.app.mobile.view;

import com.ixnodor.agent.app.mobile.app.AppProcessor;

/**
 * What the records made elsewhere refer to: the current view, the current (H5 click) event and
 * whether the app is still launching.
 */
public class ViewManager {
    /**
     * Volatile: set under ViewProcessor's lock, read from any thread without it.
     */
    private static volatile String currViewName = "";
    private static volatile String currViewId = "";
    private static volatile String currEventId = "";

    public static String getCurrViewName() {
        return currViewName;
    }

    public static String getCurrViewId() {
        return currViewId;
    }

    /**
     * Only ViewProcessor sets the current view.
     */
    static void setCurrView(String viewId, String viewName) {
        currViewId = viewId;
        currViewName = viewName;
    }

    public static String getCurrEventId() {
        return currEventId;
    }

    /**
     * Keeps the event id; nothing reads the tag.
     */
    public static void setCurrEventInfo(String eventId, String eventTag) {
        currEventId = eventId;
    }

    /**
     * 1 until the launch has ended, then 0.
     */
    public static int getAppIsLaunch() {
        return AppProcessor.isLaunching() ? 1 : 0;
    }
}
