/*
 * Holds one HTTP request's data as plain fields that wrapper code sets one by one, and turns them
 * into a single JSON object in toString. The constructor first records the network access through
 * BaseBean, so each record carries it. String fields start as "" and numbers as 0, so an unset
 * field is written as an empty string or 0. A null passed to a setter later is also written as ""
 * by BaseBean's helpers. The response headers sit in a concurrent map and are the only nested
 * object in the output.
 */
package com.ixnodor.agent.app.mobile.bean;

import com.ixnodor.agent.app.util.CWUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One HTTP request ("request_infos"): what the request, its response and its failure told, filled
 * in by the HttpURLConnection and HttpClient wrappers and stored by HttpManager.
 */
public class HttpTransaction extends BaseBean {
    public final static String jsonPropName = "request_infos";
    private String request_id = "";
    // The value sent in the tracing headers, and whether it was sent.
    private String request_info = "";
    private boolean add_header;
    private String url = "";
    private String host = "";
    private String http_method = "";
    private String server_ip = "";
    private String cdn_cname = "";
    private String cdn_name = "";
    private long start_time;
    private long end_time;
    private int http_code;
    // The HTTP code of a 4xx/5xx, or HttpUtil's code for the exception that ended the request.
    private int error_code;
    private String error_msg = "";
    private long send_bytes;
    private long receive_bytes;
    // Concurrent: a caller may still read headers through the wrapper while the record is written.
    private final Map<String, String> response_headers = new ConcurrentHashMap<>();
    // The POST body, when switch 10 is on.
    private String http_body = "";
    private String response_body = "";
    private String thread_stack = "";

    public HttpTransaction() {
        // Sets access before any setter runs, so addBasicIndicators in toString has a value even
        // when the caller sets nothing else.
        initBasicIndicators();
    }

    public void setRequestId(String requestId) {
        this.request_id = requestId;
    }

    public void setIxnodorRequestInfo(String requestInfo) {
        this.request_info = requestInfo;
    }

    public void setAddHeader(boolean addHeader) {
        this.add_header = addHeader;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHttpMethod() {
        return http_method;
    }

    public void setHttpMethod(String httpMethod) {
        this.http_method = httpMethod;
    }

    public String getServerIp() {
        return server_ip;
    }

    public void setServerIp(String serverIp) {
        this.server_ip = serverIp;
    }

    public void setCdnCname(String cdnCname) {
        this.cdn_cname = cdnCname;
    }

    public void setCdnName(String cdnName) {
        this.cdn_name = cdnName;
    }

    public void setStartTime(long startTime) {
        this.start_time = startTime;
    }

    public long getEndTime() {
        return end_time;
    }

    public void setEndTime(long endTime) {
        this.end_time = endTime;
    }

    public int getHttpCode() {
        return http_code;
    }

    public void setHttpCode(int httpCode) {
        this.http_code = httpCode;
    }

    public int getErrorCode() {
        return error_code;
    }

    public void setErrorCode(int errorCode) {
        this.error_code = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.error_msg = errorMsg;
    }

    public void setSendBytes(long sendBytes) {
        this.send_bytes = sendBytes;
    }

    public long getReceiveBytes() {
        return receive_bytes;
    }

    public void setReceiveBytes(long receiveBytes) {
        this.receive_bytes = receiveBytes;
    }

    /**
     * Returns the live map, not a copy: entries a caller puts or removes here show up in the next
     * toString.
     */
    public Map<String, String> getResponseHeaders() {
        return response_headers;
    }

    /**
     * The status line comes with a null name from HttpURLConnection; it is not a header and is
     * left out, as is a header without a value.
     */
    public void addResponseHeader(String name, String value) {
        // The check also keeps the put legal, since ConcurrentHashMap throws NullPointerException
        // on a null key or value. A repeated name replaces the earlier value, so only the last
        // value of a multi-valued header is kept.
        if (name != null && value != null) {
            response_headers.put(name, value);
        }
    }

    public void setHttpBody(String httpBody) {
        this.http_body = httpBody;
    }

    public void setResponseBody(String responseBody) {
        this.response_body = responseBody;
    }

    public void setThreadStack(StackTraceElement[] stack) {
        // Stores the text that CWUtil.printStackTrace makes from the stack, not the array, so the
        // record holds a String rather than the frames.
        this.thread_stack = CWUtil.printStackTrace(stack);
    }

    @Override
    public long getEffectiveTime() {
        // The request's start time, not its end, is the record's time.
        return start_time;
    }

    @Override
    public String getLogMark() {
        return "Http Data";
    }

    @Override
    public int getCollectType() {
        // Each record class returns its own constant here; 4 marks HTTP records.
        return 4;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Opens with the access pair, which already ends in a comma. Each later pair is written
        // with a trailing comma and only the last, thread_stack, is written without one, so a new
        // field must go before it or the JSON breaks.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("request_id", request_id));
        sb.append(parseToStringAndMark("request_info", request_info));
        // A boolean goes through BaseBean unquoted, so this writes "add_header":true or false.
        sb.append(parseToStringAndMark("add_header", add_header));
        sb.append(parseToStringAndMark("url", url));
        sb.append(parseToStringAndMark("host", host));
        sb.append(parseToStringAndMark("http_method", http_method));
        sb.append(parseToStringAndMark("server_ip", server_ip));
        sb.append(parseToStringAndMark("cdn_cname", cdn_cname));
        sb.append(parseToStringAndMark("cdn_name", cdn_name));
        sb.append(parseToStringAndMark("start_time", start_time));
        sb.append(parseToStringAndMark("end_time", end_time));
        sb.append(parseToStringAndMark("http_code", http_code));
        sb.append(parseToStringAndMark("error_code", error_code));
        sb.append(parseToStringAndMark("error_msg", error_msg));
        sb.append(parseToStringAndMark("send_bytes", send_bytes));
        sb.append(parseToStringAndMark("receive_bytes", receive_bytes));
        // JSONObject escapes the header names and values itself; an empty map is written as {}.
        sb.append(JSONObject.quote("response_headers")).append(":")
                .append(new JSONObject(response_headers)).append(",");
        sb.append(parseToStringAndMark("http_body", http_body));
        sb.append(parseToStringAndMark("response_body", response_body));
        sb.append(parseToString("thread_stack", thread_stack));
        sb.append("}");
        return sb.toString();
    }
}
