/*
 * Turns socket timings and failures into record values: the gap between two nanosecond readings
 * becomes fractional milliseconds, and an exception becomes a negative error code plus its text on
 * the MSocketBean.
 */
package com.ixnodor.agent.app.mobile.socket;

import com.ixnodor.agent.app.mobile.bean.MSocketBean;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.UnresolvedAddressException;

/**
 * Helpers for the socket records.
 */
public class SocketUtil {
    /**
     * The first three codes share HttpUtil's values for the same kinds of failure.
     */
    public static final int ERROR_TIMEOUT = -1001;
    public static final int ERROR_UNKNOWN_HOST = -1003;
    public static final int ERROR_CONNECT_REFUSED = -1004;
    public static final int ERROR_CLOSED = -1005;
    public static final int ERROR_NO_ROUTE = -1009;
    public static final int ERROR_OTHER = -1;

    /**
     * Milliseconds, with fractions, between two System.nanoTime() readings.
     */
    public static float countDurationNanoToMilli(long start, long end) {
        // Dividing by a float keeps the fraction: readings 1000000 and 3500000 are 2500000 apart
        // and give 2.5.
        return (end - start) / 1000000f;
    }

    /**
     * Fills the record's error code by the kind of exception, and its exception info; gives the
     * same record back.
     */
    public static MSocketBean socketErrorEnum(MSocketBean socketEvent, Exception e) {
        // An exception matching none of the checks below keeps -1.
        int code = ERROR_OTHER;
        if (e instanceof ConnectException) {
            code = ERROR_CONNECT_REFUSED;
        } else if (e instanceof SocketTimeoutException) {
            code = ERROR_TIMEOUT;
        } else if (e instanceof UnknownHostException || e instanceof UnresolvedAddressException) {
            code = ERROR_UNKNOWN_HOST;
        } else if (e instanceof NoRouteToHostException) {
            code = ERROR_NO_ROUTE;
        } else if (e instanceof ClosedChannelException) {
            code = ERROR_CLOSED;
        }
        socketEvent.setErrorCode(code);
        // e must not be null: each instanceof test is false for null, but toString here would
        // throw.
        socketEvent.setExceptionInfo(e.toString());
        return socketEvent;
    }
}
