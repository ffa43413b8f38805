/*
 * Holds one resource timing entry of an H5 page and writes it as a JSON object through org.json,
 * not through BaseBean's helpers. It is not a record of its own, with no access value and no
 * record type. Its toString must yield a JSON object, because BaseBean writes each item of a List
 * value by its toString, unquoted, between brackets. name, entryType and initiatorType are
 * Strings; all the timings are longs that start at 0.
 */
package com.ixnodor.agent.app.mobile.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One resource timing entry of an H5 page, an item of MWebViewResourceBean (not a record of its own).
 */
public class MH5ResourceTimingBean {
    private String name;
    private String entryType;
    private String initiatorType;
    /**
     * The timings are longs, so only whole numbers are kept; a caller with fractional values must
     * round or cut them before setting.
     */
    private long startTime;
    private long duration;
    private long fetchStart;
    private long redirectStart;
    private long redirectEnd;
    private long domainLookupStart;
    private long domainLookupEnd;
    private long connectStart;
    private long connectEnd;
    private long secureConnectionStart;
    private long requestStart;
    private long responseStart;
    private long responseEnd;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public void setInitiatorType(String initiatorType) {
        this.initiatorType = initiatorType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFetchStart() {
        return fetchStart;
    }

    public void setFetchStart(long fetchStart) {
        this.fetchStart = fetchStart;
    }

    public void setRedirectStart(long redirectStart) {
        this.redirectStart = redirectStart;
    }

    public void setRedirectEnd(long redirectEnd) {
        this.redirectEnd = redirectEnd;
    }

    public long getDomainLookupStart() {
        return domainLookupStart;
    }

    public void setDomainLookupStart(long domainLookupStart) {
        this.domainLookupStart = domainLookupStart;
    }

    public long getDomainLookupEnd() {
        return domainLookupEnd;
    }

    public void setDomainLookupEnd(long domainLookupEnd) {
        this.domainLookupEnd = domainLookupEnd;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public void setConnectEnd(long connectEnd) {
        this.connectEnd = connectEnd;
    }

    public void setSecureConnectionStart(long secureConnectionStart) {
        this.secureConnectionStart = secureConnectionStart;
    }

    public long getRequestStart() {
        return requestStart;
    }

    public void setRequestStart(long requestStart) {
        this.requestStart = requestStart;
    }

    public long getResponseStart() {
        return responseStart;
    }

    public void setResponseStart(long responseStart) {
        this.responseStart = responseStart;
    }

    public long getResponseEnd() {
        return responseEnd;
    }

    public void setResponseEnd(long responseEnd) {
        this.responseEnd = responseEnd;
    }

    /**
     * This item as a JSON object, keys named after the fields.
     */
    @Override
    public String toString() {
        // The fields go into a map first and org.json builds the object from it, so keys and
        // String values are escaped by the library rather than by hand.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("entryType", entryType);
        m.put("initiatorType", initiatorType);
        m.put("startTime", startTime);
        m.put("duration", duration);
        m.put("fetchStart", fetchStart);
        m.put("redirectStart", redirectStart);
        m.put("redirectEnd", redirectEnd);
        m.put("domainLookupStart", domainLookupStart);
        m.put("domainLookupEnd", domainLookupEnd);
        m.put("connectStart", connectStart);
        m.put("connectEnd", connectEnd);
        m.put("secureConnectionStart", secureConnectionStart);
        m.put("requestStart", requestStart);
        m.put("responseStart", responseStart);
        m.put("responseEnd", responseEnd);
        // Each call builds a new map and object, so the text reflects the fields as they are at
        // the time of the call.
        return new JSONObject(m).toString();
    }
}
