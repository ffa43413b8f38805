package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.StringUtil;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Fills an HttpTransaction from what a request, a response or a failure tells. The inspect methods
 * hand back what they were given and never throw, so the caller's request goes on unchanged.
 */
public class HttpUtil {
    // Codes for a request that ended in an exception; negative, so they never clash with HTTP codes.
    public static final int ERROR_OTHER = -1;
    /**
     * The same values as SocketUtil's codes of the same kind.
     */
    public static final int ERROR_TIMED_OUT = -1001;
    public static final int ERROR_CONNECT_REFUSED = -1004;
    public static final int ERROR_UNKNOWN_HOST = -1003;
    public static final int ERROR_SSL = -1200;

    /**
     * Gives tx a new request id and returns the value the tracing headers carry for it.
     */
    public static String getIxnodorInfo(HttpTransaction tx) {
        // Each call makes a new id, so call it once per request.
        String requestId = StringUtil.getUniqueID();
        tx.setRequestId(requestId);
        String appKey = ConfigModel.getInstance().getAppKey();
        // With no app key this gives "request_id=<id>;app_key=".
        return "request_id=" + requestId + ";app_key=" + (appKey == null ? "" : appKey);
    }

    /**
     * Only URL, host and method are read; the connection is neither opened nor changed.
     */
    public static HttpURLConnection inspectAndInstrument(HttpTransaction tx, HttpURLConnection conn) {
        try {
            tx.setUrl(conn.getURL().toString());
            tx.setHost(conn.getURL().getHost());
            tx.setHttpMethod(conn.getRequestMethod());
        } catch (Exception e) {
            CLog.e("inspect connection failed", e);
        }
        return conn;
    }

    public static HttpUriRequest inspectAndInstrument(HttpTransaction tx, HttpUriRequest request) {
        try {
            URI uri = request.getURI();
            tx.setUrl(uri.toString());
            // A relative or opaque URI has no host; "" is stored then.
            tx.setHost(uri.getHost() == null ? "" : uri.getHost());
            tx.setHttpMethod(request.getMethod());
            // Send bytes are set only for a request body of known length.
            setSendBytes(tx, request);
        } catch (Exception e) {
            CLog.e("inspect request failed", e);
        }
        return request;
    }

    /**
     * The request line holds a path (joined to the target) or, through a proxy, the whole url.
     */
    public static HttpRequest inspectAndInstrument(HttpTransaction tx, HttpHost host, HttpRequest request) {
        try {
            RequestLine line = request.getRequestLine();
            String uri = line.getUri();
            tx.setUrl(uri.startsWith("/") ? host.toURI() + uri : uri);
            tx.setHost(host.getHostName());
            tx.setHttpMethod(line.getMethod());
            setSendBytes(tx, request);
        } catch (Exception e) {
            CLog.e("inspect request failed", e);
        }
        return request;
    }

    /**
     * Code, headers and body length of an HttpClient response, the thread stack for a 4xx/5xx,
     * and the server IP of the url inspected before.
     */
    public static HttpResponse inspectAndInstrument(HttpTransaction tx, HttpResponse response) {
        try {
            int code = response.getStatusLine().getStatusCode();
            tx.setHttpCode(code);
            for (Header header : response.getAllHeaders()) {
                tx.addResponseHeader(header.getName(), header.getValue());
            }
            HttpEntity entity = response.getEntity();
            // A length of -1 means unknown; then receive bytes are left as they were.
            if (entity != null && entity.getContentLength() >= 0) {
                tx.setReceiveBytes(entity.getContentLength());
            }
            if (CWUtil.isHttpError(code)) {
                // The stack is that of the thread handling the response.
                tx.setThreadStack(Thread.currentThread().getStackTrace());
            }
            // Uses the url set when the request was inspected, so the request must be inspected
            // first.
            HttpIPUtil.checkServerIP(tx.getUrl(), tx);
        } catch (Exception e) {
            CLog.e("inspect response failed", e);
        }
        return response;
    }

    /**
     * Code, headers and content length (when known) of a connection's response.
     */
    public static void inspectAndInstrumentResponse(HttpTransaction tx, HttpURLConnection conn) {
        try {
            // getResponseCode may connect and throw; fields set before a failure stay set.
            tx.setHttpCode(conn.getResponseCode());
            // For HttpURLConnection this map also holds the status line under a null key.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // Several values become one: ["a", "b"] gives "a, b".
                tx.addResponseHeader(entry.getKey(), String.join(", ", entry.getValue()));
            }
            // -1 when the length is unknown or does not fit an int.
            int length = conn.getContentLength();
            if (length >= 0) {
                tx.setReceiveBytes(length);
            }
        } catch (Exception ignore) {
        }
    }

    public static void setErrorCodeFromException(HttpTransaction tx, Exception e) {
        // The first matching kind wins; anything else stays ERROR_OTHER.
        int code = ERROR_OTHER;
        if (e instanceof UnknownHostException) {
            code = ERROR_UNKNOWN_HOST;
        } else if (e instanceof ConnectException) {
            code = ERROR_CONNECT_REFUSED;
        } else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            code = ERROR_TIMED_OUT;
        } else if (e instanceof SSLException) {
            code = ERROR_SSL;
        }
        tx.setErrorCode(code);
    }

    private static void setSendBytes(HttpTransaction tx, HttpRequest request) {
        // Only requests with a body have send bytes.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null && entity.getContentLength() >= 0) {
                tx.setSendBytes(entity.getContentLength());
            }
        }
    }
}
