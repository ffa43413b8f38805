/*
 * Builds one page record. The no-argument constructor sets up the base indicators, setters copy in
 * the identifiers, navigation timing and screen values as given, and addResourceItem and
 * addErrorItem append the page's item texts to two lists. toString writes braces around the base
 * indicators, then every field in declaration order, ending with the two lists. Values are stored
 * without checks or derived sums, and fields that are never set are written as null or 0. Only
 * some of the timing fields have getters.
 */
package com.ixnodor.agent.app.mobile.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One H5 page (record type webview_infos): its navigation timing, with the page's resource timing
 * and error items collected as JSON objects. Sent once, when the page ends.
 */
public class MWebViewResourceBean extends BaseBean {
    /**
     * Record type name returned by getBeanProName; ajax records use "ajax_infos" instead.
     */
    public final static String jsonPropName = "webview_infos";
    private String request_id;
    private String trace_id;
    private String target_name;
    private String link_url;
    private String domain;
    private String port;
    private String uri;
    private String page_id;
    private int data_type;
    /**
     * The only value getEffectiveTime reads, so it stays 0 when setTimestamp is not called.
     */
    private long timestamp;
    private long js_duration;
    /**
     * pageTime and the navigation values below are copied as given, and nothing here computes one
     * from another. For example, responseEnd minus requestStart must be worked out by whoever
     * reads the record.
     */
    private long pageTime;
    private long navigationStart;
    private long redirectStart;
    private long redirectEnd;
    private long fetchStart;
    private long domainLookupStart;
    private long domainLookupEnd;
    private long connectStart;
    private long connectEnd;
    private long secureConnectionStart;
    private long requestStart;
    private long responseStart;
    private long responseEnd;
    private long unloadEventStart;
    private long unloadEventEnd;
    private long domLoading;
    private long domInteractive;
    private long domContentLoadedEventStart;
    private long domContentLoadedEventEnd;
    private long domComplete;
    private long loadEventStart;
    private long loadEventEnd;
    /**
     * sc_time, sc_width and sc_height are stored as longs and written like the timing fields; only
     * sc_time has a getter.
     */
    private long sc_time;
    private long sc_width;
    private long sc_height;
    /**
     * Both lists are final and created empty with the object, so adds need no null check and the
     * lists are never replaced. This class has no way to remove or clear an item.
     */
    private final List<String> resource_list = new ArrayList<>();
    private final List<String> error_list = new ArrayList<>();

    public MWebViewResourceBean() {
        // The base indicators are set up before any setter or add can run.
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

    public void setData_type(int data_type) {
        this.data_type = data_type;
    }

    /**
     * Getters exist only for timestamp, pageTime, navigationStart, the response and DOM times, and
     * sc_time. Every other field can be set but is read back only through toString.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setJs_duration(long js_duration) {
        this.js_duration = js_duration;
    }

    public long getPageTime() {
        return pageTime;
    }

    public void setPageTime(long pageTime) {
        this.pageTime = pageTime;
    }

    public long getNavigationStart() {
        return navigationStart;
    }

    public void setNavigationStart(long navigationStart) {
        this.navigationStart = navigationStart;
    }

    public void setRedirectStart(long redirectStart) {
        this.redirectStart = redirectStart;
    }

    public void setRedirectEnd(long redirectEnd) {
        this.redirectEnd = redirectEnd;
    }

    public void setFetchStart(long fetchStart) {
        this.fetchStart = fetchStart;
    }

    public void setDomainLookupStart(long domainLookupStart) {
        this.domainLookupStart = domainLookupStart;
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

    public void setUnloadEventStart(long unloadEventStart) {
        this.unloadEventStart = unloadEventStart;
    }

    public void setUnloadEventEnd(long unloadEventEnd) {
        this.unloadEventEnd = unloadEventEnd;
    }

    public long getDomLoading() {
        return domLoading;
    }

    public void setDomLoading(long domLoading) {
        this.domLoading = domLoading;
    }

    public long getDomInteractive() {
        return domInteractive;
    }

    public void setDomInteractive(long domInteractive) {
        this.domInteractive = domInteractive;
    }

    public long getDomContentLoadedEventStart() {
        return domContentLoadedEventStart;
    }

    public void setDomContentLoadedEventStart(long domContentLoadedEventStart) {
        this.domContentLoadedEventStart = domContentLoadedEventStart;
    }

    public long getDomContentLoadedEventEnd() {
        return domContentLoadedEventEnd;
    }

    public void setDomContentLoadedEventEnd(long domContentLoadedEventEnd) {
        this.domContentLoadedEventEnd = domContentLoadedEventEnd;
    }

    public long getDomComplete() {
        return domComplete;
    }

    public void setDomComplete(long domComplete) {
        this.domComplete = domComplete;
    }

    public void setLoadEventStart(long loadEventStart) {
        this.loadEventStart = loadEventStart;
    }

    public void setLoadEventEnd(long loadEventEnd) {
        this.loadEventEnd = loadEventEnd;
    }

    public long getSc_time() {
        return sc_time;
    }

    public void setSc_time(long sc_time) {
        this.sc_time = sc_time;
    }

    public void setSc_width(long sc_width) {
        this.sc_width = sc_width;
    }

    public void setSc_height(long sc_height) {
        this.sc_height = sc_height;
    }

    /**
     * Adds one resource timing item (an MH5ResourceTimingBean's JSON).
     */
    public void addResourceItem(String item) {
        // Appends in call order with no check for null, duplicates or size. Adding the same item
        // twice keeps both copies, and the list grows for as long as the object is kept.
        resource_list.add(item);
    }

    /**
     * Adds one error item (an MH5ErrorBean's JSON).
     */
    public void addErrorItem(String item) {
        // Follows the same rules as addResourceItem, but for the error list; resource and error
        // items are kept apart and written under their own names.
        error_list.add(item);
    }

    @Override
    public long getEffectiveTime() {
        // Dated by timestamp, like MWebViewAjaxBean, rather than by any navigation time.
        return timestamp;
    }

    @Override
    public String getLogMark() {
        return "WebView Resource Data";
    }

    @Override
    public int getCollectType() {
        // Shares collect type 3 with MWebViewAjaxBean.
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
        // The base indicators come first, then the scalar fields in declaration order; reordering
        // these lines changes the written text.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("request_id", request_id));
        sb.append(parseToStringAndMark("trace_id", trace_id));
        sb.append(parseToStringAndMark("target_name", target_name));
        sb.append(parseToStringAndMark("link_url", link_url));
        sb.append(parseToStringAndMark("domain", domain));
        sb.append(parseToStringAndMark("port", port));
        sb.append(parseToStringAndMark("uri", uri));
        sb.append(parseToStringAndMark("page_id", page_id));
        sb.append(parseToStringAndMark("data_type", data_type));
        sb.append(parseToStringAndMark("timestamp", timestamp));
        sb.append(parseToStringAndMark("js_duration", js_duration));
        sb.append(parseToStringAndMark("pageTime", pageTime));
        sb.append(parseToStringAndMark("navigationStart", navigationStart));
        sb.append(parseToStringAndMark("redirectStart", redirectStart));
        sb.append(parseToStringAndMark("redirectEnd", redirectEnd));
        sb.append(parseToStringAndMark("fetchStart", fetchStart));
        sb.append(parseToStringAndMark("domainLookupStart", domainLookupStart));
        sb.append(parseToStringAndMark("domainLookupEnd", domainLookupEnd));
        sb.append(parseToStringAndMark("connectStart", connectStart));
        sb.append(parseToStringAndMark("connectEnd", connectEnd));
        sb.append(parseToStringAndMark("secureConnectionStart", secureConnectionStart));
        sb.append(parseToStringAndMark("requestStart", requestStart));
        sb.append(parseToStringAndMark("responseStart", responseStart));
        sb.append(parseToStringAndMark("responseEnd", responseEnd));
        sb.append(parseToStringAndMark("unloadEventStart", unloadEventStart));
        sb.append(parseToStringAndMark("unloadEventEnd", unloadEventEnd));
        sb.append(parseToStringAndMark("domLoading", domLoading));
        sb.append(parseToStringAndMark("domInteractive", domInteractive));
        sb.append(parseToStringAndMark("domContentLoadedEventStart", domContentLoadedEventStart));
        sb.append(parseToStringAndMark("domContentLoadedEventEnd", domContentLoadedEventEnd));
        sb.append(parseToStringAndMark("domComplete", domComplete));
        sb.append(parseToStringAndMark("loadEventStart", loadEventStart));
        sb.append(parseToStringAndMark("loadEventEnd", loadEventEnd));
        sb.append(parseToStringAndMark("sc_time", sc_time));
        sb.append(parseToStringAndMark("sc_width", sc_width));
        sb.append(parseToStringAndMark("sc_height", sc_height));
        // The list object itself is passed, in insertion order, even when it is empty; e.g. after
        // items A and then B are added, the resource list goes out as A, B.
        sb.append(parseToStringAndMark("resource_list", resource_list));
        // error_list is the last entry, so it goes through parseToString while every entry before
        // it uses parseToStringAndMark.
        sb.append(parseToString("error_list", error_list));
        sb.append("}");
        return sb.toString();
    }
}
