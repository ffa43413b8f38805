/*
 * Holds one ANR report as fields that a collector sets, and writes them as one JSON object in
 * toString, after the access pair that the constructor fills through BaseBean. String fields start
 * as null and are written as "" until set; st, the record's time, starts at 0.
 */
package com.ixnodor.agent.app.mobile.bean;

import org.json.JSONObject;

/**
 * An ANR of this process (anr_infos): the system's error report, the threads' stacks, the view it
 * happened in and what the host's ANR callback added; "st" is the submit time.
 */
public class MAnrBean extends BaseBean {
    public final static String jsonPropName = "anr_infos";
    private String anr_id;
    private long st;
    private String short_desc;
    private String anr_type;
    private String anr_logcat;
    private String all_thread;
    private String anr_thread;
    private String anr_trace;
    private String sn;
    private String rom;
    private String web_url;
    private String event_id;
    private String view_id;
    private String target_name;
    // Extra data returned by the host's ANR callback
    private JSONObject extra_info;

    public MAnrBean() {
        // Fills access first, so the record carries it even if no setter is called.
        initBasicIndicators();
    }

    public void setAnrID(String anrID) {
        this.anr_id = anrID;
    }

    public void setSubmitTimeMilli(long submitTimeMilli) {
        this.st = submitTimeMilli;
    }

    public void setShortDesc(String shortDesc) {
        this.short_desc = shortDesc;
    }

    public void setAnrType(String anrType) {
        this.anr_type = anrType;
    }

    public void setAnrLogcat(String anrLogcat) {
        this.anr_logcat = anrLogcat;
    }

    public void setAllThread(String allThread) {
        this.all_thread = allThread;
    }

    public void setAnrThread(String anrThread) {
        this.anr_thread = anrThread;
    }

    public void setAnrTrace(String anrTrace) {
        this.anr_trace = anrTrace;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public void setView_id(String view_id) {
        this.view_id = view_id;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

    public void setExtra_info(JSONObject extra_info) {
        // Keeps the caller's object, not a copy, so changes made to it before toString appear in
        // the output.
        this.extra_info = extra_info;
    }

    @Override
    public long getEffectiveTime() {
        // The submit time from setSubmitTimeMilli is the record's time; it stays 0 if never set.
        return st;
    }

    @Override
    public String getLogMark() {
        return "ANR Data";
    }

    @Override
    public int getCollectType() {
        // ANR records use 2; each record class returns its own constant.
        return 2;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // The access pair and each pair after it end in a comma. extra_info, written last, has
        // none, so a new field must go before it. extra_info does not go through parseToString,
        // which would quote a JSONObject as a string; its own text is inserted as raw JSON.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("anr_id", anr_id));
        sb.append(parseToStringAndMark("st", st));
        sb.append(parseToStringAndMark("short_desc", short_desc));
        sb.append(parseToStringAndMark("anr_type", anr_type));
        sb.append(parseToStringAndMark("anr_logcat", anr_logcat));
        sb.append(parseToStringAndMark("all_thread", all_thread));
        sb.append(parseToStringAndMark("anr_thread", anr_thread));
        sb.append(parseToStringAndMark("anr_trace", anr_trace));
        sb.append(parseToStringAndMark("sn", sn));
        sb.append(parseToStringAndMark("rom", rom));
        sb.append(parseToStringAndMark("web_url", web_url));
        sb.append(parseToStringAndMark("event_id", event_id));
        sb.append(parseToStringAndMark("view_id", view_id));
        sb.append(parseToStringAndMark("target_name", target_name));
        // The callback's map is written as a nested object, {} when no callback is set.
        sb.append(JSONObject.quote("extra_info")).append(":")
                .append(extra_info == null ? "{}" : extra_info.toString());
        sb.append("}");
        return sb.toString();
    }
}
