/*
 * Holds one finished session and writes it as a JSON object. Every value comes in through the
 * constructor, which also fills access and derives duration; there are no setters.
 */
package com.ixnodor.agent.app.mobile.bean;

/**
 * One app session (session_infos): its id, start and end, duration and startup (the launch's
 * start time for the session opened during the launch, else 0).
 */
public class MSessionBean extends BaseBean {
    public final static String jsonPropName = "session_infos";
    private String session_id;
    private long start_time;
    private long end_time;
    private long duration;
    private long startup;

    public MSessionBean(String sessionId, long startTime, long endTime, long startup) {
        initBasicIndicators();
        this.session_id = sessionId;
        this.start_time = startTime;
        this.end_time = endTime;
        // Derived once, here: start 1000 and end 61000 give 60000; an end before the start gives a
        // negative value.
        this.duration = endTime - startTime;
        this.startup = startup;
    }

    @Override
    public long getEffectiveTime() {
        // The end time, not the start, is the record's time.
        return end_time;
    }

    @Override
    public String getLogMark() {
        return "Session Data";
    }

    @Override
    public int getCollectType() {
        // Session records use 0.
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
        sb.append(parseToStringAndMark("session_id", session_id));
        sb.append(parseToStringAndMark("start_time", start_time));
        sb.append(parseToStringAndMark("end_time", end_time));
        sb.append(parseToStringAndMark("duration", duration));
        sb.append(parseToString("startup", startup));
        sb.append("}");
        return sb.toString();
    }
}
