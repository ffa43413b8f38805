/*
 * Holds one user event as fields that a collector sets, and writes them as one JSON object in
 * toString, after the access pair that the constructor fills through BaseBean. Every field but
 * timestamp is a String, null until set and written as "" while null; timestamp is the record's
 * time and is 0 until set.
 */
package com.ixnodor.agent.app.mobile.bean;

/**
 * A user event (record type event_infos), here a click in an H5 page.
 */
public class MEventBean extends BaseBean {
    public final static String jsonPropName = "event_infos";
    private String event_id;
    private String event_type;
    private String event_tag;
    private String action_name;
    private String action_title;
    private String sender_name;
    private String superview_name;
    private String target_name;
    private String link_url;
    private String web_url;
    private String page_id;
    private long timestamp;

    public MEventBean() {
        // Fills access before any setter runs, so it is present even in an otherwise empty event.
        initBasicIndicators();
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public void setEvent_tag(String event_tag) {
        this.event_tag = event_tag;
    }

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public void setAction_title(String action_title) {
        this.action_title = action_title;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public void setSuperview_name(String superview_name) {
        this.superview_name = superview_name;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public long getEffectiveTime() {
        // The event's timestamp, 0 if setTimestamp was never called, is the record's time.
        return timestamp;
    }

    @Override
    public String getLogMark() {
        return "Event Data";
    }

    @Override
    public int getCollectType() {
        // Event records use 3; each record class returns its own constant.
        return 3;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Pairs from access on end in a comma; timestamp, written last by parseToString, has none,
        // so a new field must go before it.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("event_id", event_id));
        sb.append(parseToStringAndMark("event_type", event_type));
        sb.append(parseToStringAndMark("event_tag", event_tag));
        sb.append(parseToStringAndMark("action_name", action_name));
        sb.append(parseToStringAndMark("action_title", action_title));
        sb.append(parseToStringAndMark("sender_name", sender_name));
        sb.append(parseToStringAndMark("superview_name", superview_name));
        sb.append(parseToStringAndMark("target_name", target_name));
        sb.append(parseToStringAndMark("link_url", link_url));
        sb.append(parseToStringAndMark("web_url", web_url));
        sb.append(parseToStringAndMark("page_id", page_id));
        // timestamp is a long and is written as a bare number, for example "timestamp":1500.
        sb.append(parseToString("timestamp", timestamp));
        sb.append("}");
        return sb.toString();
    }
}
