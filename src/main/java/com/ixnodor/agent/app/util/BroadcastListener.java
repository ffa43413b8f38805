package com.ixnodor.agent.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.ixnodor.agent.app.log.CLog;

/**
 * Listens for battery changes, keeping the battery level, and for network changes.
 */
public class BroadcastListener {
    private static volatile int dumpEnergy = -1;

    public static void BroadcastListenerInit(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    dumpEnergy = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                } else {
                    CLog.i("network changed");
                    // network change: HttpCDNUtil.resetCdnCname() (added with the HTTP work)
                }
            }
        }, filter);
    }

    /**
     * The battery level, -1 until the first battery broadcast.
     */
    public static int getDumpEnergy() {
        return dumpEnergy;
    }
}
