package com.ixnodor.agent.app.mobile.session;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.bean.MSessionBean;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

/**
 * The app session: opened when the agent starts and again when the app comes back to the
 * foreground; finishing it stores its record (session_infos), once.
 */
public class SessionProcessor {
    private static final SessionProcessor instance = new SessionProcessor();
    /**
     * Empty until the first openSession.
     */
    private String sessionId = "";
    private long startTime;
    private long startup;
    private boolean open = false;

    public static SessionProcessor getInstance() {
        return instance;
    }

    /**
     * Opens a new session; the one opened during the launch carries the launch's start time as
     * its startup, later ones 0.
     */
    public synchronized void openSession() {
        sessionId = StringUtil.getUniqueID();
        startTime = IxnodorTimer.getIxnodorTimeMilli();
        // Only a session opened while the app is still launching keeps the launch's start time.
        startup = AppProcessor.isLaunching() ? AppProcessor.getStartTime() : 0;
        open = true;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized long getSessionStartTime() {
        return startTime;
    }

    public synchronized long getSessionStartup() {
        return startup;
    }

    /**
     * Closes the open session and stores its record: at once when sync (the process is about to
     * end), else off the caller's thread. A finished session is not stored again.
     */
    public synchronized void finishSession(boolean sync) {
        // A closed session is never stored twice; a new one must be opened first.
        if (!open) {
            return;
        }
        open = false;
        MSessionBean bean = new MSessionBean(sessionId, startTime, IxnodorTimer.getIxnodorTimeMilli(), startup);
        // Sync writes to SQLite on this thread, since an async write may never run once the
        // process ends.
        if (sync) {
            DataManager.insertToSqlite(bean);
        } else {
            DataManager.insert(bean);
        }
    }
}
