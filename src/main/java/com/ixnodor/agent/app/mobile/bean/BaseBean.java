package com.ixnodor.agent.app.mobile.bean;

import com.ixnodor.agent.app.util.DeviceUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Base of every record: its type (getBeanProName) and time (getEffectiveTime), the network access
 * it was taken on, and the helpers that write its JSON in toString.
 */
public abstract class BaseBean {

    protected String access;

    public abstract long getEffectiveTime();

    public abstract String getLogMark();

    /**
     * Each record type returns its own fixed value: 0 session, 1 crash, 2 ANR, 3 event, 4 HTTP, 8
     * socket.
     */
    public abstract int getCollectType();

    public abstract String getBeanProName();

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void correctTime(boolean timeSynced, long ntpOffset) {

    }

    /**
     * Fills the indicators that every record carries.
     */
    public void initBasicIndicators() {
        access = DeviceUtil.getAccess();
    }

    /**
     * Ends with a comma, so another field must follow it in toString.
     */
    public String addBasicIndicators() {
        return parseToStringAndMark("access", access);
    }

    /**
     * "key":value followed by a comma; value is a String, a number, a boolean or a List of JSON
     * objects.
     */
    protected String parseToStringAndMark(String key, Object value) {
        return parseToString(key, value) + ",";
    }

    protected String parseToStringStartMark(String key, Object value) {
        return "," + parseToString(key, value);
    }

    protected String parseToString(String key, Object value) {
        return JSONObject.quote(key) + ":" + toJsonValue(value);
    }

    private static String toJsonValue(Object value) {
        // A null of any type is written as "", never as JSON null.
        if (value == null) {
            return "\"\"";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (sb.length() > 1) {
                    sb.append(",");
                }
                // Items are appended as their own toString, unquoted, so each must already be JSON
                // text.
                sb.append(item);
            }
            return sb.append("]").toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }
}
