/*
 * Carries one XHR of an H5 page. The no-argument constructor sets up the base indicators, then one
 * setter per field copies each value in unchanged, with no checks and no derived values. toString
 * writes braces around the base indicators and every field, in a fixed order. Fields that are
 * never set stay null, 0 or false and are written that way. The record is dated by its timestamp
 * and shares collect type 3 with MWebViewResourceBean.
 */
package com.ixnodor.agent.app.mobile.bean;

/**
 * One XHR of an H5 page (record type ajax_infos), as the probe reported it.
 */
public class MWebViewAjaxBean extends BaseBean {
    /**
     * Record type name returned by getBeanProName.
     */
    public final static String jsonPropName = "ajax_infos";
    private String request_id;
    private String trace_id;
    private String target_name;
    private String link_url;
    private String domain;
    private String port;
    private String uri;
    private String page_id;
    /**
     * eve_type, req_method and the other strings are kept exactly as their setters receive them,
     * null included.
     */
    private String eve_type;
    private String req_url;
    private String req_method;
    /**
     * Stays false when it is never set, as the numeric fields stay 0.
     */
    private boolean is_asyn;
    /**
     * The only value getEffectiveTime reads, so a record whose timestamp was never set is dated 0.
     */
    private long timestamp;
    /**
     * The timing values from here to onreadystatechange_time are copied as given and no duration
     * is derived from them. For example, a round trip measured as lastbyte_time minus send_time is
     * left to whoever reads the record.
     */
    private long req_time;
    private long req_size;
    private long firstbyte_time;
    private long lastbyte_time;
    private long cb_start_time;
    private long cb_end_time;
    private long res_time;
    private long new_xhr_time;
    private long open_time;
    private long send_time;
    private long onreadystatechange_time;
    /**
     * rep_code and is_err are separate ints and no link between them is enforced here, so a
     * rep_code of 500 with is_err 0 is kept exactly as set.
     */
    private int rep_code;
    private String code_text;
    private long rep_size;
    private long timeout;
    private int is_err;

    public MWebViewAjaxBean() {
        // The base indicators are set up here, before any setter can run.
        initBasicIndicators();
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public void setTrace_id(String trace_id) {
        this.trace_id = trace_id;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public void setEve_type(String eve_type) {
        this.eve_type = eve_type;
    }

    public void setReq_url(String req_url) {
        this.req_url = req_url;
    }

    public void setReq_method(String req_method) {
        this.req_method = req_method;
    }

    /**
     * is_asyn is a boolean while is_err is an int; toString passes both straight to the writer.
     */
    public void setIs_asyn(boolean is_asyn) {
        this.is_asyn = is_asyn;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setReq_time(long req_time) {
        this.req_time = req_time;
    }

    public void setReq_size(long req_size) {
        this.req_size = req_size;
    }

    public void setFirstbyte_time(long firstbyte_time) {
        this.firstbyte_time = firstbyte_time;
    }

    public void setLastbyte_time(long lastbyte_time) {
        this.lastbyte_time = lastbyte_time;
    }

    public void setCb_start_time(long cb_start_time) {
        this.cb_start_time = cb_start_time;
    }

    public void setCb_end_time(long cb_end_time) {
        this.cb_end_time = cb_end_time;
    }

    public void setRes_time(long res_time) {
        this.res_time = res_time;
    }

    public void setNew_xhr_time(long new_xhr_time) {
        this.new_xhr_time = new_xhr_time;
    }

    public void setOpen_time(long open_time) {
        this.open_time = open_time;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    public void setOnreadystatechange_time(long onreadystatechange_time) {
        this.onreadystatechange_time = onreadystatechange_time;
    }

    public void setRep_code(int rep_code) {
        this.rep_code = rep_code;
    }

    public void setCode_text(String code_text) {
        this.code_text = code_text;
    }

    public void setRep_size(long rep_size) {
        this.rep_size = rep_size;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setIs_err(int is_err) {
        this.is_err = is_err;
    }

    @Override
    public long getEffectiveTime() {
        // Dated by timestamp, not by req_time or any other timing field.
        return timestamp;
    }

    @Override
    public String getLogMark() {
        return "WebView Ajax Data";
    }

    @Override
    public int getCollectType() {
        // Shares collect type 3 with MWebViewResourceBean, while the startup and view beans use 0.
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
        // The base indicators come first, then the fields in declaration order; reordering these
        // lines changes the written text.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("request_id", request_id));
        sb.append(parseToStringAndMark("trace_id", trace_id));
        sb.append(parseToStringAndMark("target_name", target_name));
        sb.append(parseToStringAndMark("link_url", link_url));
        sb.append(parseToStringAndMark("domain", domain));
        sb.append(parseToStringAndMark("port", port));
        sb.append(parseToStringAndMark("uri", uri));
        sb.append(parseToStringAndMark("page_id", page_id));
        sb.append(parseToStringAndMark("eve_type", eve_type));
        sb.append(parseToStringAndMark("req_url", req_url));
        sb.append(parseToStringAndMark("req_method", req_method));
        sb.append(parseToStringAndMark("is_asyn", is_asyn));
        sb.append(parseToStringAndMark("timestamp", timestamp));
        sb.append(parseToStringAndMark("req_time", req_time));
        sb.append(parseToStringAndMark("req_size", req_size));
        sb.append(parseToStringAndMark("firstbyte_time", firstbyte_time));
        sb.append(parseToStringAndMark("lastbyte_time", lastbyte_time));
        sb.append(parseToStringAndMark("cb_start_time", cb_start_time));
        sb.append(parseToStringAndMark("cb_end_time", cb_end_time));
        sb.append(parseToStringAndMark("res_time", res_time));
        sb.append(parseToStringAndMark("new_xhr_time", new_xhr_time));
        sb.append(parseToStringAndMark("open_time", open_time));
        sb.append(parseToStringAndMark("send_time", send_time));
        sb.append(parseToStringAndMark("onreadystatechange_time", onreadystatechange_time));
        sb.append(parseToStringAndMark("rep_code", rep_code));
        sb.append(parseToStringAndMark("code_text", code_text));
        sb.append(parseToStringAndMark("rep_size", rep_size));
        sb.append(parseToStringAndMark("timeout", timeout));
        // is_err is the last entry, so it goes through parseToString while each entry before it
        // uses parseToStringAndMark; a field added after it would follow the same pattern.
        sb.append(parseToString("is_err", is_err));
        sb.append("}");
        return sb.toString();
    }
}
