package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.log.CLog;

import java.util.List;

/**
 * How a counting stream ended: the bytes that passed, the exception it failed with (null when
 * complete), the response body it kept (CountingInputStream) or the request body written to it
 * (CountingOutputStream).
 */
public class FinishEvent {
    private final long bytes;
    private final Exception exception;
    private final String responseBody;
    private final String params;

    public FinishEvent(long bytes, Exception exception, String responseBody, String params) {
        this.bytes = bytes;
        this.exception = exception;
        this.responseBody = responseBody;
        this.params = params;
    }

    public long getBytes() {
        return bytes;
    }

    public Exception getException() {
        return exception;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getParams() {
        return params;
    }

    /**
     * Tells each listener how the stream ended; what a listener does never reaches the stream's
     * caller.
     */
    void tell(List<FinishListener> listeners) {
        // Each listener gets its own try, so one that throws does not keep the rest from being
        // told.
        for (FinishListener listener : listeners) {
            try {
                // A null exception means the stream ended normally.
                if (exception == null) {
                    listener.streamComplete(this);
                } else {
                    listener.streamError(this);
                }
            } catch (Exception ex) {
                CLog.e("stream listener failed", ex);
            }
        }
    }
}
