package com.ixnodor.agent.app.config;

import android.content.Context;

// SKELETON: signatures fixed, bodies to be written.
public class SPQuitView {
    private static SPQuitView instance = new SPQuitView();
    public static SPQuitView getInstance(Context context) { return instance; }
    public void clearSP() { }
}
