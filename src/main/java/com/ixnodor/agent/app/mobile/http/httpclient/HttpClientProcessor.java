/*
 * Wraps each HttpClient execute overload so that a call can be timed and recorded as an HTTP
 * event. When collection switch 4 is on and the URL is not filtered, a fresh HttpTransaction is
 * created for the call. It gets the tracking headers and a start time, and the request goes
 * through HttpUtil.inspectAndInstrument before execution. The response, or the response handler,
 * is then inspected with the same transaction, and HttpManager.insertHttpEvent records it with a
 * null exception. On an IOException the transaction is stamped with an error code and end time,
 * recorded with the exception, and the exception is rethrown unchanged.
 */
package com.ixnodor.agent.app.mobile.http.httpclient;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.mobile.http.HttpManager;
import com.ixnodor.agent.app.mobile.http.HttpUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * All members are static; each public overload takes the client the caller would have used and
 * returns exactly what that client's matching execute returns.
 */
public class HttpClientProcessor {
	
    /**
     * Variant for a target host plus context; the filter and header checks see target.toURI(),
     * which is only the scheme, host and any port, never the request path.
     */
    public static HttpResponse execute(final HttpClient httpClient, final HttpHost target, final HttpRequest request, final HttpContext context) throws IOException {
    	
    	// With switch 4 off the call passes straight through, and no transaction or event is made.
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return httpClient.execute(target, request,context);
    	}
    	
    	// A filtered domain also bypasses all tracking, so no headers are added and nothing is
    	// recorded.
    	if(ConfigModel.getInstance().isFilterAssignDomain(target.toURI())){
    		//assign domain is filtered
    		return httpClient.execute(target, request,context);
    	}
    	
    	// One transaction per call, shared by header stamping, request and response inspection,
    	// and the error path.
    	final HttpTransaction httpTransaction = new HttpTransaction();    	
    	try {    		
    		// Headers must be added before inspectRequest and execute, otherwise the request would
    		// go out without them.
    		addIxnodorHeader(request, httpTransaction,target.toURI());    		
    		// Inner calls run first: the request is instrumented, executed, and only a returned
    		// response is instrumented.
    		final HttpResponse response = inspectResponse(httpClient.execute(target, inspectRequest(target, request, httpTransaction),context),httpTransaction);
            // Reached only on success, so each call records exactly one event here or one in
            // httpClientError, never both.
            HttpManager.insertHttpEvent(httpTransaction, null);
            return response;    		    
    	}catch (IOException e) {
            // A RuntimeException is not caught here, so it propagates without any event being
            // recorded.
            httpClientError(httpTransaction, e);
            throw e;
        }
    }
   
    /**
     * Handler variant: the caller's handler is wrapped with the same transaction, so the response
     * is inspected while the handler consumes it inside execute.
     */
    public static <T> T execute(final HttpClient httpClient,final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException, ClientProtocolException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return httpClient.execute(target, request,responseHandler,context);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(target.toURI())){
    		//assign domain is filtered
    		return httpClient.execute(target, request,responseHandler,context);
    	}
    	
    	final HttpTransaction httpTransaction = new HttpTransaction();
        try {
        	
        	addIxnodorHeader(request, httpTransaction,target.toURI());
            // The event is recorded after the handler has produced its result, because the handler
            // runs inside execute.
            final T responseObject = httpClient.execute(target, inspectRequest(target, request, httpTransaction),inspectResponse(responseHandler, httpTransaction),context);
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;
        }
        catch (final ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException; both branches record the error
            // and rethrow it the same way.
            httpClientError(httpTransaction, e);
            throw e;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }
    
    /**
     * Same as the handler variant above, but without a context.
     */
    public static <T> T execute(final HttpClient httpClient,final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return httpClient.execute(target, request,responseHandler);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(target.toURI())){
    		//assign domain is filtered
    		return httpClient.execute(target, request,responseHandler);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();
        
        try {
        	
        	addIxnodorHeader(request, httpTransaction,target.toURI());        	
            final T responseObject = httpClient.execute(target, inspectRequest(target, request, httpTransaction),inspectResponse(responseHandler, httpTransaction));
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;            
        }
        catch (final ClientProtocolException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }
    
    //add ixnodor header into http or https request     
	private static void addIxnodorHeader(HttpRequest request, HttpTransaction httpTransaction, String strUrl) {		
		// Any exception is swallowed so that tracking cannot stop the request. If building the
		// info fails, the start time stays unset and no headers are added, but the call still
		// proceeds.
		try {
			final String ixnodorInfo = HttpUtil.getIxnodorInfo(httpTransaction);
			httpTransaction.setIxnodorRequestInfo(ixnodorInfo);
			// The start time is taken after the info string is built, so the time spent building
			// it is not counted.
			httpTransaction.setStartTime(IxnodorTimer.getIxnodorTimeMilli());
			// Adding headers is decided per URL. When allowed, the same info value goes under two
			// header names.
			if(ConfigModel.getInstance().isAddHeader(strUrl)){
				request.addHeader("IXNODOR_REQUEST_INFO", ixnodorInfo);
				request.addHeader("CLOUDWISEREQUESTINFO", ixnodorInfo);
				// Marks the transaction so later code can tell the headers were actually sent.
				httpTransaction.setAddHeader(true);
			}
		} catch (Exception ex) {
			//do nothing.
		}
	}	
	
    /**
     * Plain host-and-request variant, tracked the same way as the context variant above.
     */
    public static HttpResponse execute(final HttpClient httpClient, final HttpHost target, final HttpRequest request) throws IOException {

    	if(!ConfigModel.getInstance().isCollect(4)){
    		return httpClient.execute(target, request);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(target.toURI())){
    		//assign domain is filtered
    		return httpClient.execute(target, request);
    	}
    	
    	final HttpTransaction httpTransaction = new HttpTransaction();    	
    	try {    		
    		addIxnodorHeader(request, httpTransaction,target.toURI());    		
    		final HttpResponse response = inspectResponse(httpClient.execute(target, inspectRequest(target, request, httpTransaction)),httpTransaction);
            HttpManager.insertHttpEvent(httpTransaction, null);
            return response;    		    
    	}catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }    	
    }
    
    /**
     * The HttpUriRequest variants filter on the full URI string, path included. They also capture
     * a POST body before sending.
     */
    public static HttpResponse execute(final HttpClient client,final HttpUriRequest request, final HttpContext context) throws IOException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request, context);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request, context);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();

        try {
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());
        	
        	// The body is captured before execution, because a one-shot entity has to be buffered
        	// before the client consumes it.
        	getHttpPostParams(request, httpTransaction);
        	
            // The response goes straight to HttpUtil.inspectAndInstrument, which is the same thing
            // inspectResponse would do.
            final HttpResponse responseObject = HttpUtil.inspectAndInstrument(httpTransaction, client.execute(inspectRequest(request, httpTransaction), context));
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;
        }
         catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }

    /**
     * Handler variant with context: the body is captured first, then the handler is wrapped as in
     * the host-based handler variants.
     */
    public static <T> T execute(final HttpClient client, final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException, ClientProtocolException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request, responseHandler, context);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request, responseHandler, context);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();
        try {        	
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());
        	
        	getHttpPostParams(request, httpTransaction);
        	
            final T responseObject = client.execute(inspectRequest(request, httpTransaction), inspectResponse(responseHandler, httpTransaction), context);
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;
        }
        catch (final ClientProtocolException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }

    /**
     * Same as the previous variant, without a context.
     */
    public static <T> T execute(final HttpClient client, final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request, responseHandler);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request, responseHandler);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();

        try {
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());
        	
        	getHttpPostParams(request, httpTransaction);
        	
            final T responseObject = client.execute(inspectRequest(request, httpTransaction), inspectResponse(responseHandler, httpTransaction));
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;
        }
        catch (final ClientProtocolException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }

    /**
     * Simplest HttpUriRequest form: header, body capture, instrumented request, instrumented
     * response, event.
     */
    public static HttpResponse execute(final HttpClient client, final HttpUriRequest request) throws IOException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();
        try {
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());
        	
        	getHttpPostParams(request, httpTransaction);
        	
        	final HttpResponse response = inspectResponse(client.execute(inspectRequest(request, httpTransaction)),httpTransaction);
            HttpManager.insertHttpEvent(httpTransaction, null);
            return response;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
    }
    
    /**
     * Overload for a DefaultHttpClient argument; it behaves the same as the generic HttpClient
     * form.
     */
    public static HttpResponse execute(final DefaultHttpClient client, final HttpUriRequest request) throws IOException {
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request);
    	}
    	
        final HttpTransaction httpTransaction = new HttpTransaction();
        try {
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());

        	getHttpPostParams(request, httpTransaction);
        	
        	final HttpResponse response = inspectResponse(client.execute(inspectRequest(request, httpTransaction)),httpTransaction);
            HttpManager.insertHttpEvent(httpTransaction, null);
            return response;
        }
        catch (IOException e) {
            httpClientError(httpTransaction, e);
            throw e;
        }
        
    }
    
    /**
     * Overload for an AbstractHttpClient with context; the flow matches the
     * HttpClient-with-context form.
     */
    public static HttpResponse execute(AbstractHttpClient client, HttpUriRequest request, HttpContext context) throws ClientProtocolException, IOException{
    	if(!ConfigModel.getInstance().isCollect(4)){
    		return client.execute(request,context);
    	}
    	
    	if(ConfigModel.getInstance().isFilterAssignDomain(request.getURI().toString())){
    		//assign domain is filtered
    		return client.execute(request,context);
    	}
    	
    	final HttpTransaction httpTransaction = new HttpTransaction();
        try {
        	addIxnodorHeader(request, httpTransaction, request.getURI().toString());
        	
        	getHttpPostParams(request, httpTransaction);
        	
            final HttpResponse responseObject = HttpUtil.inspectAndInstrument(httpTransaction, client.execute(inspectRequest(request, httpTransaction), context));
            HttpManager.insertHttpEvent(httpTransaction, null);
            return responseObject;
        } catch (ClientProtocolException e) {
        	httpClientError(httpTransaction, e);
            throw e;
        } catch (IOException e) {
        	httpClientError(httpTransaction, e);
            throw e;
        }
    }
    
    //record a failed request as an http event
    private static void httpClientError(final HttpTransaction httpTransaction, final Exception e) {
        // The error code is derived from the exception before the end time is stamped, and both
        // are set before the event is inserted.
        HttpUtil.setErrorCodeFromException(httpTransaction, e);
        httpTransaction.setEndTime(IxnodorTimer.getIxnodorTimeMilli());
        // The exception is passed along so the recorded event carries the failure; the caller
        // still receives the same exception.
        HttpManager.insertHttpEvent(httpTransaction, e);
    }

    // Private methods

    private static HttpUriRequest inspectRequest(final HttpUriRequest request, final HttpTransaction httpTransaction) {
        // The returned request is the one actually executed, so callers must use it instead of the
        // original.
        return HttpUtil.inspectAndInstrument(httpTransaction, request);
    }
    
    private static HttpRequest inspectRequest(final HttpHost target, final HttpRequest request, final HttpTransaction httpTransaction) {
        // Host-based form of the request inspection; the target goes along so the transaction can
        // know where the request is sent.
        return HttpUtil.inspectAndInstrument(httpTransaction, target, request);
    }

    private static HttpResponse inspectResponse(final HttpResponse response, final HttpTransaction httpTransaction) {
        // The instrumented response returned here is what the caller receives.
        return HttpUtil.inspectAndInstrument(httpTransaction, response);
    }

    private static <T> ResponseHandler<? extends T> inspectResponse(final ResponseHandler<? extends T> responseHandler, final HttpTransaction httpTransaction) {
        // The wrapped handler is what the client invokes, and it shares this call's transaction.
        return ResponseHandlerDelegate.wrap(responseHandler, httpTransaction);
    }
    
    /**
     * 获取POST参数信息
     * 
     * @param httpPost
     * @param tx
     */
    private static void getHttpPostParams(HttpPost httpPost,HttpTransaction tx) {
    	
        // Null input is ignored, so body capture never fails the request.
        if (httpPost == null || tx == null) {
            return;
        }

        // HttpPost reports POST as its method, so this check passes for any HttpPost reaching
        // here.
        if("POST".equals(httpPost.getMethod().toUpperCase())){   
            if (httpPost.getEntity() == null) {
                return;
            }
            // Kept outside the try so the finally block can close it.
            InputStream inputStream = null;
            try {
                // A body that can be read only once is buffered first, so the request still
                // sends it whole; its buffered content then shows the whole body as available.
                if (!httpPost.getEntity().isRepeatable()) {
                    httpPost.setEntity(new BufferedHttpEntity(httpPost.getEntity()));
                }
                // After the buffering above, the entity is repeatable, so reading it here does not
                // use up the body that will be sent.
                inputStream = httpPost.getEntity().getContent();
                byte[] data=new byte[inputStream.available()];
                // A single read fills the array sized from available().
                inputStream.read(data);
                // Bytes are decoded with the platform default charset.
                String body=new String(data);
                // Form-style encoding with the default charset; for example the body a=1&b c
                // becomes a%3D1%26b+c.
                body = URLEncoder.encode(body);
                tx.setHttpBody(body);
            } catch (IllegalStateException e) {
                // On a read failure the trace is printed and the body is left unset; the request
                // itself goes ahead.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the stream releases the buffered content; the entity can still give a
                // new stream when it is sent.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }       
        }
       
    }
    
    private static void getHttpPostParams(HttpUriRequest request, HttpTransaction tx){
    	// Body capture has its own switch 10, checked before anything else, so with it off no
    	// entity is buffered.
    	if(!ConfigModel.getInstance().isCollect(10)){
    		return;
    	}
    	
    	// A null request or transaction is ignored.
    	if (request == null || tx == null) {
            return;
        }
    	
    	// Only HttpPost bodies are captured; other request types are left untouched.
    	if(request instanceof HttpPost){
    		getHttpPostParams((HttpPost)request, tx);
    	}
    }
}
