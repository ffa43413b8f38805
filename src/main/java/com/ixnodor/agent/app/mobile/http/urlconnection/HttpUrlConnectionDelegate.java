/*
 * Instruments an HttpURLConnection by subclassing it and forwarding each overridden call to a
 * wrapped connection, while filling one HttpTransaction per instance. The constructor stamps the
 * start time and adds request headers to the wrapped connection. Most response getters first call
 * getHttpTransaction to re-apply the request info and inspect the request, and then call
 * checkResponse after the real call to inspect the response. Input and output streams are wrapped
 * in counting streams whose listeners record byte counts and body and report the finished
 * transaction to HttpManager. Failures go through error or errorFromException, which stamp the end
 * time and report the transaction with the exception before it is rethrown.
 */
package com.ixnodor.agent.app.mobile.http.urlconnection;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.mobile.http.CountingInputStream;
import com.ixnodor.agent.app.mobile.http.CountingOutputStream;
import com.ixnodor.agent.app.mobile.http.FinishEvent;
import com.ixnodor.agent.app.mobile.http.FinishListener;
import com.ixnodor.agent.app.mobile.http.HttpHeaderUtil;
import com.ixnodor.agent.app.mobile.http.HttpIPUtil;
import com.ixnodor.agent.app.mobile.http.HttpManager;
import com.ixnodor.agent.app.mobile.http.HttpUtil;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps an HttpURLConnection, forwarding every call to it while recording
 * timing, sizes and errors in an HttpTransaction.
 */
public class HttpUrlConnectionDelegate extends HttpURLConnection {

    /**
     * Every request-setup and response call goes to this connection; the delegate only hands its
     * URL to the superclass constructor.
     */
    private HttpURLConnection real;
    /**
     * Created once in the constructor and updated in place by every instrumented call, so timing,
     * sizes, codes and headers build up on the same object across the connection's life.
     */
    private HttpTransaction httpTransaction;
    /**
     * Computed once in the constructor and set again on the transaction each time
     * getHttpTransaction runs.
     */
    private String ixnodorInfo;
    /**
     * Starts empty and is filled, URL-encoded, only when the output stream completes with
     * collection item 10 enabled; for POST requests it is copied into the transaction body before
     * each report.
     */
    private String httpParams;

    /**
     * Stamps the start time before the request headers are added, so header setup falls inside the
     * measured time.
     */
    public HttpUrlConnectionDelegate(HttpURLConnection real) {
        super(real.getURL());
        httpTransaction = new HttpTransaction();
        this.httpParams = "";
        this.real = real;
        CLog.i("HttpUrlConnection init.");
        // The request info is obtained before the headers are set because it is passed into
        // setHttpRequestHeaders.
        ixnodorInfo = HttpUtil.getIxnodorInfo(httpTransaction);
        httpTransaction.setStartTime(IxnodorTimer.getIxnodorTimeMilli());
        HttpHeaderUtil.setHttpRequestHeaders(real, real.getURL().toString(), ixnodorInfo, httpTransaction);
        HttpHeaderUtil.setHeaderUserAgent(real);

    }

    /**
     * Plain forwarding methods like this one touch neither the transaction nor the
     * instrumentation.
     */
    @Override
    public void addRequestProperty(String field, String newValue) {
        real.addRequestProperty(field, newValue);
    }

    /**
     * Stamps the end time and gathers error data before the wrapped connection is disconnected,
     * because addTransactionAndErrorData reads the error stream and content type from it.
     */
    @Override
    public void disconnect() {
        if (httpTransaction != null) {
            addTransactionAndErrorData(httpTransaction);
        }
        real.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return real.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Prepares the transaction with the request info before the connection attempt.
        getHttpTransaction();

        try {
            real.connect();
            HttpIPUtil.checkServerIP(real, httpTransaction);
        } catch (IOException e) {
            // No response exists after a failed connect, and asking for one connects again.
            HttpManager.insertHttpEvent(getHttpTransaction(), e);
            throw e;
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return real.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return real.getConnectTimeout();
    }

    /**
     * Unlike getContent(Class[]), a successful call here reports the transaction to HttpManager
     * immediately instead of only inspecting the response.
     */
    @Override
    public Object getContent() throws IOException {
        getHttpTransaction();

        Object result;
        try {
            result = real.getContent();
        } catch (IOException e) {
            error(e);
            throw e;
        }

        // The wrapped connection's length is read directly, so this class's getContentLength
        // override and its response check are not run again.
        int len = real.getContentLength();

        // A length of -1 means the size is unknown; then the received byte count and end time are
        // left unchanged.
        if (len >= 0) {
            HttpTransaction transactionState = getHttpTransaction();
            transactionState.setReceiveBytes(len);
            addTransactionAndErrorData(transactionState);
        }
        // The method name is compared after upper-casing, so "post" and "Post" also attach the
        // collected request parameters.
        if (httpTransaction.getHttpMethod() != null && httpTransaction.getHttpMethod().toUpperCase().equals("POST")) {
            httpTransaction.setHttpBody(this.httpParams);
        }

        HttpManager.insertHttpEvent(httpTransaction, null);

        return result;
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        getHttpTransaction();

        Object result;
        try {
            result = real.getContent(classes);
        } catch (IOException e) {
            error(e);
            throw e;
        }

        checkResponse();

        return result;

    }

    @Override
    public String getContentEncoding() {
        getHttpTransaction();

        String result = real.getContentEncoding();

        checkResponse();

        return result;
    }

    @Override
    public int getContentLength() {
        getHttpTransaction();

        int result = real.getContentLength();

        checkResponse();

        return result;
    }

    @Override
    public String getContentType() {
        getHttpTransaction();

        String result = real.getContentType();

        checkResponse();

        return result;
    }

    @Override
    public long getDate() {
        getHttpTransaction();

        long result = real.getDate();

        checkResponse();

        return result;
    }

    /**
     * The status defaults to 0 when the response code cannot be read, and if building the counting
     * wrapper throws, the raw error stream is returned unwrapped so callers still get a stream.
     */
    @Override
    public InputStream getErrorStream() {
        getHttpTransaction();
        int status = 0;
        try {
            status = real.getResponseCode();
        } catch (Exception e) {
        }
        try {
            return new CountingInputStream(real.getErrorStream(), true, status);
        } catch (Exception e) {
            return real.getErrorStream();
        }
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        getHttpTransaction();

        long result = real.getHeaderFieldDate(field, defaultValue);

        checkResponse();

        return result;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return real.getInstanceFollowRedirects();
    }

    @Override
    public Permission getPermission() throws IOException {
        return real.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return real.getRequestMethod();
    }

    /**
     * HTTP error codes, as judged by CWUtil.isHttpError, also capture the response headers and the
     * calling thread's stack via setErrorData.
     */
    @Override
    public int getResponseCode() throws IOException {
        getHttpTransaction();

        int result;
        try {
            result = real.getResponseCode();

            HttpIPUtil.checkServerIP(real, httpTransaction);

            if (CWUtil.isHttpError(result)) {
                setErrorData(real);
            }
        } catch (IOException e) {
            // Uses errorFromException rather than error, so the code is derived from the exception
            // instead of asking the failed connection for its response code again.
            errorFromException(e);
            throw e;
        }

        checkResponse();

        return result;
    }

    /**
     * Replaces the stored response headers with the connection's current ones, flattening each
     * value list to one string; an empty header map leaves the old headers but still records the
     * stack, and any exception is swallowed.
     */
    private void setErrorData(HttpURLConnection httpconn) {
        try {
            Map<String, List<String>> httphead = httpconn.getHeaderFields();
            if (!httphead.isEmpty()) {
                this.httpTransaction.getResponseHeaders().clear();

                for (Map.Entry<String, List<String>> entry : httphead.entrySet()) {
                    // Strip the brackets of List.toString() to keep only the values
                    String value = entry.getValue().toString();
                    if (value.startsWith("[")) {
                        value = value.substring(1);
                    }
                    if (value.endsWith("]")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    this.httpTransaction.addResponseHeader(entry.getKey(), value);
                }
            }
            httpTransaction.setThreadStack(Thread.currentThread().getStackTrace());
        } catch (Exception ignore) {
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        getHttpTransaction();

        String result;
        try {
            result = real.getResponseMessage();
            HttpIPUtil.checkServerIP(real, httpTransaction);
        } catch (IOException e) {
            error(e);
            throw e;
        }

        checkResponse();

        return result;
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        real.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        real.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        real.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        getHttpTransaction();
        try {
            real.setRequestMethod(method);
        } catch (ProtocolException e) {
            error(e);
            throw e;
        }
    }

    @Override
    public boolean getDefaultUseCaches() {
        return real.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return real.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return real.getDoOutput();
    }

    @Override
    public long getExpiration() {
        getHttpTransaction();

        long result = real.getExpiration();

        checkResponse();

        return result;
    }

    @Override
    public String getHeaderField(int pos) {
        getHttpTransaction();

        String result = real.getHeaderField(pos);

        checkResponse();

        return result;
    }

    @Override
    public String getHeaderField(String key) {
        getHttpTransaction();

        String result = real.getHeaderField(key);

        checkResponse();

        return result;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        getHttpTransaction();

        int result = real.getHeaderFieldInt(field, defaultValue);

        checkResponse();

        return result;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        getHttpTransaction();

        String result = real.getHeaderFieldKey(posn);

        checkResponse();

        return result;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        getHttpTransaction();

        Map<String, List<String>> result = real.getHeaderFields();

        checkResponse();

        return result;
    }

    @Override
    public long getIfModifiedSince() {
        getHttpTransaction();

        long result = real.getIfModifiedSince();

        checkResponse();

        return result;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The transaction is captured as a final local so the stream listeners below update and
        // report this same object.
        final HttpTransaction transactionState = getHttpTransaction();

        CountingInputStream teeInputStream;
        int status = 0;
        try {
            try {
                // A failing status lookup is ignored here; the status stays 0 and getInputStream
                // itself decides whether to throw.
                status = real.getResponseCode();
            } catch (Exception e) {
            }
            teeInputStream = new CountingInputStream(real.getInputStream(), real.getContentLength(), status);

            HttpIPUtil.checkServerIP(real, httpTransaction);

            HttpUtil.inspectAndInstrumentResponse(transactionState, real);
        } catch (IOException e) {
            error(e);
            throw e;
        }
        // Completion is reported from the stream listener, so the transaction reaches HttpManager
        // only after the caller finishes or fails reading the body.
        teeInputStream.addStreamCompleteListener(new FinishListener() {
            public void streamError(FinishEvent e) {
                transactionState.setReceiveBytes(e.getBytes());

                error(e.getException());
            }

            public void streamComplete(FinishEvent e) {
                // Prefer the declared content length over the counted bytes
                long calcLength = real.getContentLength();
                long l = e.getBytes();
                // For example a declared length of 512 with 300 bytes counted records 512, while a
                // chunked response reporting -1 records the 300 counted bytes.
                if (calcLength >= 0) {
                    l = calcLength;
                }

                transactionState.setReceiveBytes(l);
                transactionState.setResponseBody(e.getResponseBody());
                addTransactionAndErrorData(transactionState);
                if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
                    transactionState.setHttpBody(httpParams);
                }
                HttpManager.insertHttpEvent(transactionState, null);
            }
        });

        return teeInputStream;
    }

    @Override
    public long getLastModified() {
        getHttpTransaction();

        long result = real.getLastModified();

        checkResponse();

        return result;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        final HttpTransaction transactionState = getHttpTransaction();

        CountingOutputStream teeOutputStream;

        try {
            // On failure this path reports the exception directly instead of calling error, so no
            // response code is requested from a connection that could not open its output.
            teeOutputStream = new CountingOutputStream(real.getOutputStream());
            HttpIPUtil.checkServerIP(real, httpTransaction);

        } catch (IOException e) {
            HttpManager.insertHttpEvent(getHttpTransaction(), e);

            throw e;
        }

        teeOutputStream.addStreamCompleteListener(new FinishListener() {
            public void streamError(FinishEvent e) {
                transactionState.setSendBytes(e.getBytes());

                error(e.getException());
            }

            // Completion only records the sent size and parameters; the transaction is reported
            // later by the response side or an error path.
            public void streamComplete(FinishEvent e) {
                // A numeric content-length request property overrides the counted bytes, for
                // example "1024" records 1024; an unparsable value such as "abc" keeps the counted
                // total.
                String calcLengthString = real.getRequestProperty("content-length");

                long l = e.getBytes();

                if (calcLengthString != null) {
                    try {
                        l = Long.parseLong(calcLengthString);
                    } catch (NumberFormatException ignore) {
                    }
                }

                if (ConfigModel.getInstance().isCollect(10)) {
                    // The single-argument URLEncoder.encode uses the platform default charset.
                    httpParams = URLEncoder.encode(e.getParams());
                }
                transactionState.setSendBytes(l);
            }
        });

        return teeOutputStream;
    }

    @Override
    public int getReadTimeout() {
        return real.getReadTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return real.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return real.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return real.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return real.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        real.setAllowUserInteraction(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        real.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        real.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        real.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        real.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        real.setIfModifiedSince(newValue);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        real.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        real.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        real.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return real.toString();
    }

    /**
     * Passes the same transaction and connection to the response inspector after a response getter
     * has run.
     */
    private void checkResponse() {
        HttpUtil.inspectAndInstrumentResponse(getHttpTransaction(), real);
    }

    /**
     * Runs on nearly every instrumented call, so the request info and request inspection are
     * applied again each time rather than once; the field itself is returned unchanged, including
     * when null.
     */
    private HttpTransaction getHttpTransaction() {
        if (httpTransaction != null) {
            httpTransaction.setIxnodorRequestInfo(ixnodorInfo);
            HttpUtil.inspectAndInstrument(httpTransaction, real);
        }
        return httpTransaction;
    }

    /**
     * The response code is requested twice and each failure is ignored, so the transaction keeps
     * whatever code it had when the connection cannot supply one.
     */
    private void error(Exception e) {
        try {
            httpTransaction.setHttpCode(real.getResponseCode());
        } catch (IOException ignored) {
        }
        HttpTransaction transactionState = getHttpTransaction();
        HttpUtil.inspectAndInstrumentResponse(transactionState, real);

        // The end time is stamped here so a failed request still gets a duration before it is
        // reported with its exception.
        transactionState.setEndTime(IxnodorTimer.getIxnodorTimeMilli());
        try {
            transactionState.setHttpCode(real.getResponseCode());
        } catch (IOException ignored) {
        }

        if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
            transactionState.setHttpBody(httpParams);
        }
        HttpManager.insertHttpEvent(transactionState, e);

    }

    /**
     * Derives the error code from the exception via HttpUtil instead of from the connection, then
     * stamps the end time and reports the transaction with the exception.
     */
    private void errorFromException(Exception e) {
        HttpTransaction transactionState = getHttpTransaction();
        HttpUtil.setErrorCodeFromException(transactionState, e);
        HttpUtil.inspectAndInstrumentResponse(transactionState, real);
        transactionState.setEndTime(IxnodorTimer.getIxnodorTimeMilli());
        if (transactionState.getHttpMethod() != null && transactionState.getHttpMethod().toUpperCase().equals("POST")) {
            transactionState.setHttpBody(httpParams);
        }
        HttpManager.insertHttpEvent(transactionState, e);

    }

    /**
     * Always stamps the end time; codes below 400, including an unset code of 0, get nothing more.
     */
    private void addTransactionAndErrorData(HttpTransaction transactionState) {
        transactionState.setEndTime(IxnodorTimer.getIxnodorTimeMilli());

        if (transactionState.getHttpCode() >= 400) {
            StringBuilder error = new StringBuilder();
            try {
                // Goes through this class's getErrorStream, so a CountingInputStream comes back
                // whenever wrapping succeeds and its buffer can be read as text.
                InputStream is = getErrorStream();
                if (is instanceof CountingInputStream) {
                    error.append(((CountingInputStream) is).getBufferAsString());
                }

            } catch (Exception e) {
            }

            // A TreeMap keeps the keys sorted; the content type is left out when it is null or
            // empty, while the content length is always taken from the received byte count.
            TreeMap<String, String> params = new TreeMap<String, String>();
            String contentType = real.getContentType();
            if (contentType != null && !"".equals(contentType)) {
                params.put("content_type", contentType);
            }
            params.put("content_length", transactionState.getReceiveBytes() + "");

        }
    }
}
