/*
 * Instruments pages shown in a WebView with the agent's monitoring JavaScript. It does this either
 * by running the code after a page finishes or by prepending it to the first script file the page
 * fetches. onPageStarted clears the per-page isinject flag and marks excluded hosts. While H5
 * collection is on, shouldInterceptRequest may answer one .js request with the agent code placed
 * before the downloaded script, which sets isinject. onPageFinished then runs onInjectJs, which
 * loads only the page and event monitors if that happened, or the full agent code plus the
 * monitors if not.
 */
package com.ixnodor.agent.app.mobile.h5.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.util.GzipUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CWWebViewClient extends WebViewClient {
    /**
     * Last error code reported to onReceivedError; stays 0 until an error arrives.
     */
    private int curErrorCode;
    /**
     * True once the agent code is in the current page, whether it came through an intercepted
     * script or through onInjectJs; it blocks further script interception until the next
     * onPageStarted clears it.
     */
    private boolean isinject;
    /**
     * Set for pages of the excluded host and cleared only in onInjectJs when injection is skipped,
     * so it lasts from page start to page finish.
     */
    private boolean isfilter;
    public CWWebViewClient(){
        super();
        this.curErrorCode= 0;
        this.isinject = false;
        this.isfilter = false;
        CLog.i("CWWebViewClient init.");
    }

    /**
     * Leaves the fields at their Java defaults (0 and false), the same values the no-argument
     * constructor sets, but without its log line.
     */
    public CWWebViewClient(int flag) {}

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.curErrorCode = errorCode;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        CLog.i("CWWebViewClient onPageStarted enter.");
        super.onPageStarted(view, url, favicon);

        // Publishes the current URL in a static field of H5Util, which every client instance
        // shares.
        H5Util.web_url = url;
        // A new page starts without the agent code, which reopens resource interception for it.
        this.isinject = false;

        // pages of this host are excluded from js injection
        if(url.contains("www.filtered-site.example")){
            this.isfilter = true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        CLog.i("CWWebViewClient onPageFinished enter.");

        onInjectJs(view, url, true);
    }

    /**
     * isRun decides whether the monitor scripts are loaded and the success line is logged; the
     * only caller here passes true.
     */
    private void onInjectJs(WebView view, String url, boolean isRun){
        try {

            // 3: H5 collection type
            if(ConfigModel.getInstance().isCollect(3)
                    && !this.isfilter){
                    // The agent code already arrived in front of an intercepted script, so only
                    // the monitors still need loading.
                    if(this.isinject){
                        CLog.i("WebViewClient ----------------- Resource js");

                        if(isRun) {
                            view.loadUrl(H5Util.getJSPageMonitor());
                            view.loadUrl(H5Util.getJSEventMonitor());
                            this.isinject  = false;
                        }

                    }else {
                        CLog.i("WebViewClient ----------------- Code js");
                        // H5Util wraps the agent code with the configured position, and loadUrl
                        // runs the result in the page.
                        String position = ConfigModel.getInstance().getJSInjectPositionStr();
                        view.loadUrl(H5Util.getJSCodeString(position, ConfigModel.getInstance().getJsString()));
                        if(isRun) {
                            view.loadUrl(H5Util.getJSPageMonitor());
                            view.loadUrl(H5Util.getJSEventMonitor());
                        }
                    }

                if(isRun) {
                    CLog.i("WebViewClient was injected...");
                }

                // Set even after the branch above cleared it, so once a page has finished,
                // checkResource refuses every further script until the next page starts.
                this.isinject = true;
            }else{
                // A skipped page clears the filter, so onPageStarted judges the next page afresh.
                this.isfilter = false;
            }
        }catch (Exception ex){
            CLog.e("js onInjectJs Exception : ", ex);
        }catch (Error ex){
            CLog.e("js onInjectJs Error : ", ex);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url){

        // A null from checkResource lets the WebView fetch the resource itself.
        if(ConfigModel.getInstance().isAllowInjectJSResource()){
            WebResourceResponse resourceResponse = checkResource(url);
            if(resourceResponse != null){
                return resourceResponse;
            }
        }

        return super.shouldInterceptRequest(view, url);
    }

    // Fetches a js resource and returns it with the agent's js prepended.
    private WebResourceResponse checkResource(String url){
        // Interception happens only while collection is on, the page is not filtered and no agent
        // code is in it yet, so at most one script per page gets the prefix.
        if(!ConfigModel.getInstance().isCollect(3) || this.isinject || this.isfilter){
            return null;
        }

        CLog.i("WebView url = [%s]", url);

        try {

            if(!url.endsWith(".js")){
                return null;
            }

            if(url.endsWith("Event4Android.js")){
                return null;
            }

            CLog.i("WebView shouldInterceptRequest url = [%s]", url);

            if(url.startsWith("https")) {
                CLog.i("WebView --------- https.");
            }
            URL u = new URL(url);
            URLConnection urlConnection =  u.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection conn = (HttpURLConnection) urlConnection;
                // Only the connect phase is bounded, at 8 seconds; a status other than 200 hands
                // the request back to the WebView.
                conn.setConnectTimeout(8000);

                CLog.i("responseCode : " + conn.getResponseCode());
                if(conn.getResponseCode() != 200) {
                    return null;
                }

                String contentType = conn.getHeaderField("content-type");
                String mimeType = "";
                String encoding = "";
                String contentencoding = conn.getHeaderField("Content-Encoding");

                // Example: "application/javascript; charset=gbk" splits into mimeType
                // "application/javascript" and encoding "gbk"; a header without ";" keeps the
                // whole value and uses UTF-8; a missing header leaves both empty.
                if (contentType != null && !"".equals(contentType)) {
                    if (contentType.indexOf(";") != -1) {
                        String[] args = contentType.split(";");

                        mimeType = args[0];
                        String[] args2 = args[1].trim().split("=");
                        if((args.length == 2) && args2[0].trim().toLowerCase().equals("charset")){
                            encoding = args2[1].trim();
                        }else{
                            encoding = "UTF-8";
                        }
                    } else {
                        mimeType = contentType;
                        encoding = "UTF-8";
                    }
                }



                InputStream uristream = null;

                // A gzip body is decoded here because the bytes go back to the WebView
                // uncompressed, with no Content-Encoding attached.
                if(contentencoding != null && contentencoding.endsWith("gzip")) {
                    byte[] zipbytes = H5Util.inputStream2byte(conn.getInputStream());

                    zipbytes = GzipUtils.unGZip(zipbytes);
                    uristream = new ByteArrayInputStream(zipbytes);
                }else{
                    uristream = conn.getInputStream();
                }


                byte[] jsbyte = H5Util.inputStream2byte(uristream);
                // The agent code is converted with the platform default charset and placed before
                // the script so it runs first; a 10-byte prefix and a 500-byte script give a
                // 510-byte body.
                byte[] cwjsbyte = ConfigModel.getInstance().getJsString().getBytes();
                byte[] retbyte = new byte[jsbyte.length + cwjsbyte.length];
                System.arraycopy(cwjsbyte, 0, retbyte, 0, cwjsbyte.length);
                System.arraycopy(jsbyte, 0, retbyte, cwjsbyte.length, jsbyte.length);

                InputStream inputStream = new ByteArrayInputStream(retbyte);

                // Checked again after the download: if the flag was set in the meantime, the
                // fetched body is dropped and the WebView loads the script normally.
                if (isinject) {
                    CLog.i("WebView isinject is true.");
                    return null;
                }

                // The config switch is read again, so if it was turned off during the fetch, the
                // method also returns null.
                if(ConfigModel.getInstance().isAllowInjectJSResource()) {
                    isinject = true;
                    CLog.i("WebView Resource js(%s) inject success", url);
                    return new WebResourceResponse(mimeType, encoding, inputStream);
                }
            }
        }catch (Exception ex){
            CLog.e("Exception : ", ex);
        }catch (Error ex){
            CLog.e("Error : ", ex);
        }
        return null;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
