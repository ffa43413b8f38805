/*
 * Holds one Java crash or handled exception as fields that a collector sets, and writes them as
 * one JSON object in toString, after the access pair that the constructor fills through BaseBean.
 * Strings start as null and are written as "", and numbers start at 0. crash_type stays at 1,
 * since it has a getter but no setter. The record's time is timestamp, not collect_time. The
 * callback's extra_message is written as a nested object, while user_extra_message stays a quoted
 * string.
 */
package com.ixnodor.agent.app.mobile.bean;

import org.json.JSONObject;

/**
 * A Java crash or a handled exception (crash_infos): where it was thrown, its "||"-joined stack,
 * the session and view it happened in, and what the host's crash callback added.
 */
public class MCrashBean extends BaseBean {
    public final static String jsonPropName = "crash_infos";
    // 1: a Java exception, the only kind recorded here
    private int crash_type = 1;
    private String crash_name;
    private String class_name;
    private String method_name;
    /**
     * Kept as a String, so it is written quoted, for example "42" rather than 42.
     */
    private String line_num;
    private String track_details;
    private long collect_time;
    private long timestamp;
    private String session_id;
    private long session_start;
    private long session_end;
    private long session_setup;
    private String event_id;
    private String view_id;
    private String crash_app_version;
    /**
     * is_launch and is_foreground are ints, written as bare numbers such as 0 or 1.
     */
    private int is_launch;
    private int is_foreground;
    private String package_name;
    private String web_url;
    private String start_id;
    // Extra data returned by the host's crash callback
    private JSONObject extra_message;
    private String user_extra_message;

    public MCrashBean() {
        // Fills access before any setter runs, so every crash record carries it.
        initBasicIndicators();
    }

    public int getCrash_type() {
        return crash_type;
    }

    public String getCrash_name() {
        return crash_name;
    }

    public void setCrash_name(String crash_name) {
        this.crash_name = crash_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public void setMethod_name(String method_name) {
        this.method_name = method_name;
    }

    public void setLineNum(String lineNum) {
        this.line_num = lineNum;
    }

    public String getTrack_details() {
        return track_details;
    }

    public void setTrack_details(String track_details) {
        this.track_details = track_details;
    }

    public void setCollect_time(long collect_time) {
        this.collect_time = collect_time;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public void setSession_start(long session_start) {
        this.session_start = session_start;
    }

    public void setSession_end(long session_end) {
        this.session_end = session_end;
    }

    public void setSession_setup(long session_setup) {
        this.session_setup = session_setup;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public void setView_id(String view_id) {
        this.view_id = view_id;
    }

    public void setCrash_app_version(String crash_app_version) {
        this.crash_app_version = crash_app_version;
    }

    public void setIs_launch(int is_launch) {
        this.is_launch = is_launch;
    }

    public void setIs_foreground(int is_foreground) {
        this.is_foreground = is_foreground;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public String getStart_id() {
        return start_id;
    }

    public void setStart_id(String start_id) {
        this.start_id = start_id;
    }

    public void setExtraMessage(JSONObject extraMessage) {
        // Keeps the caller's object, not a copy, so later changes to it before toString show up in
        // the output.
        this.extra_message = extraMessage;
    }

    public void setUserExtraMessage(String userExtraMessage) {
        this.user_extra_message = userExtraMessage;
    }

    @Override
    public long getEffectiveTime() {
        // timestamp, not collect_time, is the record's time; it is 0 until setTimestamp is called.
        return timestamp;
    }

    @Override
    public String getLogMark() {
        return "Crash Data";
    }

    @Override
    public int getCollectType() {
        // Crash records use 1, distinct from the other record classes' constants.
        return 1;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Every pair from access on ends in a comma; user_extra_message is written last without
        // one, so new fields go before it.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("crash_type", crash_type));
        sb.append(parseToStringAndMark("crash_name", crash_name));
        sb.append(parseToStringAndMark("class_name", class_name));
        sb.append(parseToStringAndMark("method_name", method_name));
        sb.append(parseToStringAndMark("line_num", line_num));
        sb.append(parseToStringAndMark("track_details", track_details));
        sb.append(parseToStringAndMark("collect_time", collect_time));
        sb.append(parseToStringAndMark("timestamp", timestamp));
        sb.append(parseToStringAndMark("session_id", session_id));
        sb.append(parseToStringAndMark("session_start", session_start));
        sb.append(parseToStringAndMark("session_end", session_end));
        sb.append(parseToStringAndMark("session_setup", session_setup));
        sb.append(parseToStringAndMark("event_id", event_id));
        sb.append(parseToStringAndMark("view_id", view_id));
        sb.append(parseToStringAndMark("crash_app_version", crash_app_version));
        sb.append(parseToStringAndMark("is_launch", is_launch));
        sb.append(parseToStringAndMark("is_foreground", is_foreground));
        sb.append(parseToStringAndMark("package_name", package_name));
        sb.append(parseToStringAndMark("web_url", web_url));
        sb.append(parseToStringAndMark("start_id", start_id));
        // The callback's map is written as a nested object, {} when no callback is set.
        sb.append(JSONObject.quote("extra_message")).append(":")
                .append(extra_message == null ? "{}" : extra_message.toString()).append(",");
        // This goes through parseToString and so is quoted even if it holds JSON text.
        // extra_message before it is inserted raw, because parseToString would have quoted it.
        sb.append(parseToString("user_extra_message", user_extra_message));
        sb.append("}");
        return sb.toString();
    }
}
