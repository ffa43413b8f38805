package com.ixnodor.agent.app.util;

import android.content.Context;

// SKELETON
public class BroadcastListener {
    public static void BroadcastListenerInit(Context context) { }
    public static int getDumpEnergy() { return 0; }
}
