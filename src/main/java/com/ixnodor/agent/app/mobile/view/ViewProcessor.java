package com.ixnodor.agent.app.mobile.view;

import android.app.Activity;

// SKELETON: signatures fixed, bodies to be written.
public class ViewProcessor {
    public static void onStopEnter(Activity activity, String viewName, String flag) { }
    public static int getForeground() { return 1; }
    public static Activity getActivityContext() { return null; }
}
