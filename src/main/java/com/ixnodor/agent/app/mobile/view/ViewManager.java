package com.ixnodor.agent.app.mobile.view;

// SKELETON: signatures fixed, bodies to be written.
public class ViewManager {
    public static String getCurrViewName() { return ""; }
    public static String getCurrViewId() { return ""; }
    public static String getCurrEventId() { return ""; }
    public static void setCurrEventInfo(String eventId, String eventTag) { }
    public static int getAppIsLaunch() { return 1; }
}
