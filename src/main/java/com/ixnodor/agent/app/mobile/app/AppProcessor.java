package com.ixnodor.agent.app.mobile.app;

import android.app.Application;

// SKELETON: signatures fixed, bodies to be written.
public class AppProcessor {
    public static void appAttachStart() { }
    public static void appCreateStart(Application app, Object unused) { }
    public static String getStartId() { return ""; }
    public static void appStartupEnded(int flag) { }
}
