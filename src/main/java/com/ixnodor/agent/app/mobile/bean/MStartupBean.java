/*
 * Holds one launch record and writes it out as braces around the base indicators followed by its
 * own fields. The duration is fixed in the constructor, and no member changes any field
 * afterwards.
 */
package com.ixnodor.agent.app.mobile.bean;

/**
 * The app's launch (startup_infos): its id, start and end, duration and how it ended (0 by the
 * first shown view, 1 by a crash).
 */
public class MStartupBean extends BaseBean {
    public final static String jsonPropName = "startup_infos";
    private String start_id;
    private long start_time;
    private long end_time;
    private long duration;
    private int flag;

    public MStartupBean(String startId, long startTime, long endTime, int flag) {
        initBasicIndicators();
        this.start_id = startId;
        this.start_time = startTime;
        this.end_time = endTime;
        // Derived once from the two arguments with no clamping, so an end before the start gives a
        // negative value; e.g. start 1000 and end 1750 give 750.
        this.duration = endTime - startTime;
        this.flag = flag;
    }

    @Override
    public long getEffectiveTime() {
        // The record is dated by when the launch ended, not when it started.
        return end_time;
    }

    @Override
    public String getLogMark() {
        return "Startup Data";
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
        sb.append(parseToStringAndMark("start_id", start_id));
        sb.append(parseToStringAndMark("start_time", start_time));
        sb.append(parseToStringAndMark("end_time", end_time));
        sb.append(parseToStringAndMark("duration", duration));
        // Every field before flag goes through parseToStringAndMark and flag goes through
        // parseToString; a field added after flag would follow the same pattern.
        sb.append(parseToString("flag", flag));
        sb.append("}");
        return sb.toString();
    }
}
