/*
 * Keeps one view from its opening, when only the ids, name and start are known, until close fills
 * in the end, duration and flag. toString then writes braces around the base indicators and these
 * fields. Until close runs, end_time and duration stay 0 and flag stays empty.
 */
package com.ixnodor.agent.app.mobile.bean;

/**
 * One shown view (view_infos): its id and name (the activity's class), the session it belongs to,
 * start and end, duration and how it closed ("Y" stopped normally, "N" not).
 */
public class MViewBean extends BaseBean {
    public final static String jsonPropName = "view_infos";
    private String view_id;
    private String view_name;
    private String session_id;
    private long start_time;
    private long end_time;
    private long duration;
    /**
     * Empty rather than null for a view that has not been closed.
     */
    private String flag = "";

    public MViewBean(String viewId, String viewName, String sessionId, long startTime) {
        initBasicIndicators();
        this.view_id = viewId;
        this.view_name = viewName;
        this.session_id = sessionId;
        this.start_time = startTime;
    }

    /**
     * Closes the view at endTime with its flag.
     */
    public void close(long endTime, String flag) {
        this.end_time = endTime;
        // Measured from the start time given to the constructor; e.g. start 2000 and close at 2600
        // give 600. A second call to close overwrites all three fields.
        this.duration = endTime - start_time;
        this.flag = flag;
    }

    public String getView_id() {
        return view_id;
    }

    public String getView_name() {
        return view_name;
    }

    public String getSession_id() {
        return session_id;
    }

    public long getStart_time() {
        return start_time;
    }

    @Override
    public long getEffectiveTime() {
        // Returns 0 for a view that is not yet closed, since only close sets end_time.
        return end_time;
    }

    @Override
    public String getLogMark() {
        return "View Data";
    }

    @Override
    public int getCollectType() {
        return 0;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("view_id", view_id));
        sb.append(parseToStringAndMark("view_name", view_name));
        sb.append(parseToStringAndMark("session_id", session_id));
        sb.append(parseToStringAndMark("start_time", start_time));
        sb.append(parseToStringAndMark("end_time", end_time));
        sb.append(parseToStringAndMark("duration", duration));
        // flag is the last entry, so it goes through parseToString while each entry before it uses
        // parseToStringAndMark.
        sb.append(parseToString("flag", flag));
        sb.append("}");
        return sb.toString();
    }
}
