package com.ixnodor.agent.app.mobile.app;

import android.app.Application;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.bean.MStartupBean;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

/**
 * Measures the app's launch, from attachBaseContext (or onCreate when that was not hooked) to the
 * first shown view, and stores it once as a startup record (startup_infos).
 */
public class AppProcessor {
    /**
     * Empty until a launch begins.
     */
    private static volatile String startId = "";
    private static volatile long startTime;
    private static volatile boolean launching = false;

    /**
     * Always restarts the launch, even when onCreate already began one.
     */
    public static void appAttachStart() {
        begin();
    }

    public static void appCreateStart(Application app, Object unused) {
        // Begins only when attachBaseContext did not begin a launch.
        if (!launching) {
            begin();
        }
    }

    /**
     * Synchronized with appStartupEnded, so the id and time change together.
     */
    private static synchronized void begin() {
        startId = StringUtil.getUniqueID();
        startTime = IxnodorTimer.getIxnodorTimeMilli();
        launching = true;
    }

    public static String getStartId() {
        return startId;
    }

    public static long getStartTime() {
        return startTime;
    }

    /**
     * True until the launch has ended.
     */
    public static boolean isLaunching() {
        return launching;
    }

    /**
     * Ends the launch and stores its record, once; flag 0 when the first view is shown, 1 when a
     * crash ends it (then stored at once, as the process is about to end).
     */
    public static synchronized void appStartupEnded(int flag) {
        if (!launching) {
            return;
        }
        // Cleared first, so later calls return at once and the record is stored only once.
        launching = false;
        MStartupBean bean = new MStartupBean(startId, startTime, IxnodorTimer.getIxnodorTimeMilli(), flag);
        // Stored on the caller's thread, so the record is written before the crashing process
        // ends.
        if (flag == 1) {
            DataManager.insertToSqlite(bean);
        } else {
            DataManager.insert(bean);
        }
    }
}
