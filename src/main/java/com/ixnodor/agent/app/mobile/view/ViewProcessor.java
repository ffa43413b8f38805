package com.ixnodor.agent.app.mobile.view;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.config.SPQuitView;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.bean.MViewBean;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.lang.ref.WeakReference;

/**
 * Follows the activities (registered at start): a resumed activity opens a view, which its stop
 * closes and stores (view_infos); the first view ends the launch. When the last activity stops the
 * session is finished, and a new one opens when the app comes back to the foreground.
 */
public class ViewProcessor implements Application.ActivityLifecycleCallbacks {
    /**
     * startedCount, inBackground and openView are guarded by the ViewProcessor class lock.
     */
    private static int startedCount = 0;
    private static boolean inBackground = false;
    /**
     * Weak, so a finished activity can still be collected.
     */
    private static volatile WeakReference<Activity> currActivity = new WeakReference<>(null);
    private static MViewBean openView;

    private ViewProcessor() {
    }

    /**
     * The callbacks that CWSDK.start registers, starting from no shown activity.
     */
    public static synchronized ViewProcessor newInstance() {
        // Starts from no shown activity, whatever an earlier registration left.
        startedCount = 0;
        inBackground = false;
        currActivity = new WeakReference<>(null);
        openView = null;
        return new ViewProcessor();
    }

    /**
     * Closes the current view if it is the one named (and, with an activity, shown by it) and
     * stores its record; without an activity (ANR: the process is about to end) at once.
     */
    public static synchronized void onStopEnter(Activity activity, String viewName, String flag) {
        // A stop of an activity that is no longer shown does nothing; with a null activity only
        // the name is checked.
        if (openView == null || !openView.getView_name().equals(viewName)
                || (activity != null && activity != currActivity.get())) {
            return;
        }
        closeView(flag, activity == null);
    }

    private static void closeView(String flag, boolean now) {
        // The view is closed before it is stored, so the record has its end time.
        openView.close(IxnodorTimer.getIxnodorTimeMilli(), flag);
        if (now) {
            DataManager.insertToSqlite(openView);
        } else {
            DataManager.insert(openView);
        }
        // The saved view is cleared once its record is stored.
        SPQuitView.getInstance(CWSDK.getAppContext()).clearSP();
        openView = null;
        H5Util.isExitH5Page = true;
    }

    public static synchronized int getForeground() {
        return startedCount > 0 ? 1 : 0;
    }

    public static Activity getActivityContext() {
        return currActivity.get();
    }

    private static synchronized void openView(Activity activity) {
        // A resume of the activity already shown keeps its view.
        if (openView != null && activity == currActivity.get()) {
            return;
        }
        // The next activity resumes before the previous one stops, so its view is closed here;
        // that activity's later stop then finds another one shown and returns.
        if (openView != null) {
            closeView("Y", false);
        }
        // The view is named by the activity's class and tied to the current session.
        openView = new MViewBean(StringUtil.getUniqueID(), activity.getClass().getName(),
                SessionProcessor.getInstance().getSessionId(), IxnodorTimer.getIxnodorTimeMilli());
        currActivity = new WeakReference<>(activity);
        ViewManager.setCurrView(openView.getView_id(), openView.getView_name());
        SPQuitView.getInstance(activity).saveView(openView);
        H5Util.isExitH5Page = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Same lock as the static synchronized methods.
        synchronized (ViewProcessor.class) {
            startedCount++;
            // The first start after the app went to the background opens a new session.
            if (inBackground) {
                inBackground = false;
                SessionProcessor.getInstance().openSession();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Called on every resume; the first ends the launch before the view opens.
        AppProcessor.appStartupEnded(0);
        openView(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The view closes before the count drops, so it is stored ahead of the session.
        onStopEnter(activity, activity.getClass().getName(), "Y");
        synchronized (ViewProcessor.class) {
            startedCount--;
            // A configuration change restarts the activity at once: the app stays in the foreground.
            if (startedCount == 0 && !activity.isChangingConfigurations()) {
                inBackground = true;
                SessionProcessor.getInstance().finishSession(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
