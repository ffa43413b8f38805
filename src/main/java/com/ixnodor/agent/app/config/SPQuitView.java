package com.ixnodor.agent.app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.bean.MViewBean;

/**
 * Keeps the shown view in its own shared preferences while it is open, so that a view left open
 * by a killed process is closed and its record stored at the next start.
 */
public class SPQuitView {
    private static final String NAME = "com.ixnodor.sdk.mobile.quit_view";
    private final SharedPreferences sp;

    private SPQuitView(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new wrapper on each call. All of them use the one preferences file of this name.
     */
    public static SPQuitView getInstance(Context context) {
        return new SPQuitView(context.getApplicationContext());
    }

    /**
     * apply writes to disk in the background.
     */
    public void saveView(MViewBean view) {
        sp.edit().putString("view_id", view.getView_id())
                .putString("view_name", view.getView_name())
                .putString("session_id", view.getSession_id())
                .putLong("start_time", view.getStart_time())
                .apply();
    }

    /**
     * Written at once: crash and ANR clear it just before the process ends.
     */
    public void clearSP() {
        // commit writes before returning, unlike apply in saveView.
        sp.edit().clear().commit();
    }

    /**
     * At start: a view still kept here was left open by a process that was killed; it is closed
     * with flag "N" at its start time (its real end is unknown) and stored.
     */
    public void closeQuitView() {
        String viewId = sp.getString("view_id", null);
        if (viewId == null) {
            return;
        }
        // Becomes 0 when no start time was kept.
        long start = sp.getLong("start_time", 0);
        MViewBean view = new MViewBean(viewId, sp.getString("view_name", ""),
                sp.getString("session_id", ""), start);
        // End equals start, so the stored view has a duration of 0.
        view.close(start, "N");
        // Queued on the thread pool; it is lost if DataManager.init has not yet run.
        DataManager.insert(view);
        // Cleared at once, before the queued insert runs, so a second start does not store the
        // view twice.
        clearSP();
    }
}
