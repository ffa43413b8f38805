package com.ixnodor.agent.app.mobile.session;

// SKELETON: signatures fixed, bodies to be written.
public class SessionProcessor {
    private static final SessionProcessor instance = new SessionProcessor();
    public static SessionProcessor getInstance() { return instance; }
    public String getSessionId() { return ""; }
    public long getSessionStartTime() { return 0; }
    public long getSessionStartup() { return 0; }
    public void finishSession(boolean sync) { }
}
