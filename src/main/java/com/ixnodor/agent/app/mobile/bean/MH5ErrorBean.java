package com.ixnodor.agent.app.mobile.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One JS error of an H5 page, an item of MWebViewResourceBean (not a record of its own).
 */
public class MH5ErrorBean {
    private String request_id;
    private long time;
    private String url;
    private String msg;
    private long line;
    private long column;
    private String type;
    private String stack;

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLine(long line) {
        this.line = line;
    }

    public void setColumn(long column) {
        this.column = column;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    /**
     * This item as a JSON object, keys named after the fields.
     */
    @Override
    public String toString() {
        // JSONObject leaves out entries whose value is null, so an unset string is dropped here,
        // unlike records, which write "".
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("request_id", request_id);
        // Unset numbers are written as 0.
        m.put("time", time);
        m.put("url", url);
        m.put("msg", msg);
        m.put("line", line);
        m.put("column", column);
        m.put("type", type);
        m.put("stack", stack);
        // Must stay a JSON object: list items are appended unquoted.
        return new JSONObject(m).toString();
    }
}
