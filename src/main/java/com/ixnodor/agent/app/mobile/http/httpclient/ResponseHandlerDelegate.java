/*
 * Wraps a caller's HttpClient response handler so each response is first recorded into the
 * transaction by HttpUtil.inspectAndInstrument, which returns that same response without throwing,
 * before the caller's handler turns it into a result.
 */
package com.ixnodor.agent.app.mobile.http.httpclient;

import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.mobile.http.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Inspects the response for the transaction, then lets the caller's handler handle it.
 */
public class ResponseHandlerDelegate<T> implements ResponseHandler<T> {
    private final ResponseHandler<? extends T> impl;
    private final HttpTransaction tx;

    private ResponseHandlerDelegate(ResponseHandler<? extends T> impl, HttpTransaction tx) {
        this.impl = impl;
        this.tx = tx;
    }

    public static <T> ResponseHandler<? extends T> wrap(ResponseHandler<? extends T> handler, HttpTransaction tx) {
        return new ResponseHandlerDelegate<T>(handler, tx);
    }

    @Override
    public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        // Inspection runs before the caller's handler reads the response, and whatever that
        // handler returns or throws reaches the caller unchanged.
        return impl.handleResponse(HttpUtil.inspectAndInstrument(tx, response));
    }
}
