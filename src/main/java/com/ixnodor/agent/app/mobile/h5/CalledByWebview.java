/*
 * Receives monitoring messages that JavaScript in a WebView posts through the JavascriptInterface
 * methods, and turns them into native beans stored with DataManager.insert. Every handler first
 * runs replaceData, then parses the JSON and copies payload fields into a bean. Most JS timestamps
 * pass through IxnodorTimer on the way. Click and ajax messages are handled on the calling thread.
 * Resource and error messages go to ThreadPoolUtil and share one path, handleResource. That path
 * merges all data for a page into a bean kept in H5Util.concurrentHashMap under its page_id. The
 * bean is inserted and removed once the page ends: an exitTime in a message, the
 * H5Util.isExitH5Page flag, or getPageId(1) replacing the static page id.
 */
package com.ixnodor.agent.app.mobile.h5;

import android.webkit.JavascriptInterface;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.MEventBean;
import com.ixnodor.agent.app.mobile.bean.MH5ErrorBean;
import com.ixnodor.agent.app.mobile.bean.MH5ResourceTimingBean;
import com.ixnodor.agent.app.mobile.bean.MWebViewAjaxBean;
import com.ixnodor.agent.app.mobile.bean.MWebViewResourceBean;
import com.ixnodor.agent.app.mobile.view.ViewManager;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;
import com.ixnodor.agent.app.util.ThreadPoolUtil;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalledByWebview {

    /**
     * Static, so every instance and every WebView using this class shares one id. Only
     * getPageId(1) replaces it.
     */
    public static String page_id = UUID.randomUUID().toString();
    /**
     * Copied into target_name of ajax and resource beans. The no-argument constructor captures
     * whatever view ViewManager reports as current when the object is created.
     */
    public String className = "";
    /**
     * Scratch value for handleResource, which resets it at the start of each call and may set it
     * while reading navigation timing. It then becomes the request id of a bean created in that
     * call.
     */
    public String requestid = null;

    public CalledByWebview(){
        className = ViewManager.getCurrViewName();
    }

    public CalledByWebview(String className) {
        this.className = className;
    }

    @JavascriptInterface
    public String getPageId(int num){
        CLog.w("WebView getPageId reset = %s", num);
        if (num == 1){
            // The flush must run before the id is replaced, because the map is keyed by the old
            // id. Reversing the order would leave that page's bean in the map, never inserted.
            prePageEnd(page_id);
            page_id = UUID.randomUUID().toString();
        }
        return page_id;
    }

    /**
     * Does nothing when no bean exists for the id. Otherwise the duration is now minus the bean's
     * timestamp: a timestamp of 1000 and a current time of 4500 give 3500. The removal stops a
     * later handleResource call from inserting the same bean again.
     */
    private void prePageEnd(String pageId){
        MWebViewResourceBean mre = H5Util.concurrentHashMap.get(pageId);
        if (mre != null){
            long duration = IxnodorTimer.getIxnodorTimeMilli() - mre.getTimestamp();
            mre.setJs_duration(duration);
            DataManager.insert(mre);
            H5Util.concurrentHashMap.remove(pageId);
        }
    }

    /**
     * Click messages are parsed synchronously on the thread that calls the bridge, unlike ressend
     * and errsend.
     */
    @JavascriptInterface
    public void send(String msg) {
        // 判断是否开启采集
        if (!ConfigModel.getInstance().isCollect(3)) return;

        CLog.i("WebView onClick --------- JS Callback Data:" + msg);

        handleonClick(msg);

    }

    @JavascriptInterface
    public void ajaxsend(String msg) {

        // 判断是否开启采集
        if (!ConfigModel.getInstance().isCollect(3)) return;

        CLog.i("WebView Ajax ---------- JS Callback Data:" + msg);

        handleAjax(msg);

    }

    /**
     * ressend and errsend are identical. handleResource tells the data apart by which payload
     * sections are present, not by which method was called.
     */
    @JavascriptInterface
    public void ressend(String msg) {

        // 判断是否开启采集
        if (!ConfigModel.getInstance().isCollect(3)) return;

        CLog.i("WebView Resource -------- JS Callback Data : " + msg);
        jsexecute(msg);

    }

    @JavascriptInterface
    public void errsend(String msg) {

        // 判断是否开启采集
        if (!ConfigModel.getInstance().isCollect(3)) return;

        CLog.i("WebView Error ----------- JS Callback Data : " + msg);
        jsexecute(msg);

    }

    // 执行
    private void jsexecute(String msg) {
        // The work is moved off the bridge thread. The Runnable only captures msg, and all shared
        // state is read when it runs.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handleResource(msg);
            }
        };
        ThreadPoolUtil.addThreadPoolTask(r);
    }

    /**
     * Expects an object with a "payload" object. Unlike the ajax and resource handlers, there is
     * no "type" check here. Any parse failure drops the whole click and is logged by the outer
     * catch.
     */
    public void handleonClick(String msg) {
        try {
            String title = null;
            String eventtag = "web_click";

            msg = replaceData(msg);

            // 解析
            JSONTokener jsonParser = new JSONTokener(msg);

            // If the message is a JSON array or a plain value, the cast throws ClassCastException.
            // The outer catch handles it, and no event is inserted.
            JSONObject message = (JSONObject) jsonParser.nextValue();
            JSONObject payload = message.getJSONObject("payload");

            String linkText = null;
            String linkUrl = null;
            String page_id = null;
            String url = null;
            // optString with one argument returns an empty string for a missing key. These
            // variables therefore stay non-null unless the catch below runs.
            try {
                linkText = payload.optString("linkText");
                linkUrl = payload.optString("linkUrl");
                page_id = payload.optString("page_id");
                url = payload.optString("url");
            } catch (Exception e) {
                CLog.e("handleonClick Exception : ", e);
            }

            // Newlines become spaces so the text stays on one line in the stored title and tag.
            if (linkText != null)
                linkText = linkText.replace('\n', ' ');

            if (linkUrl != null)
                linkUrl = linkUrl.replace('\n', ' ');

            MEventBean me = new MEventBean();

            me.setEvent_type("web_click");

            me.setTimestamp(IxnodorTimer.getIxnodorTimeMilli());

            me.setAction_name("web_click");

            // With linkText "Home", title becomes "Home" and eventtag becomes "web_Home".
            title = linkText == null ? "web_click" : linkText;

            eventtag = linkText == null ? eventtag : ("web_" + linkText);

            // When event titles are not collected, both values are replaced with the fixed text
            // "web_onclick", so no page text is stored.
            if (!ConfigModel.getInstance().isCollectEventTitle()) {
                title = "web_onclick";
                eventtag = "web_onclick";
            }
            me.setAction_title(title);
            me.setEvent_tag(eventtag);

            me.setSender_name("");
            me.setSuperview_name("");
            // 查询当前 ClassName
            me.setTarget_name(ViewManager.getCurrViewName());
            // The literal "N" stands in when no link url was read.
            me.setLink_url(linkUrl == null ? "N" : linkUrl);

            // The same id is registered with ViewManager as the current event, together with its
            // tag, and is stored on the bean. Both refer to this one click.
            String event_id = StringUtil.getUniqueID();

            me.setEvent_id(event_id);
            me.setWeb_url(url);
            me.setPage_id(page_id);

            ViewManager.setCurrEventInfo(event_id, eventtag);

            DataManager.insert(me);

        } catch (Exception e) {
            CLog.e("WebView onClick Error : ", e);
        }
    }

    /**
     * Only messages whose type is exactly "ixnodor_monitor_ajax" are processed. A missing or
     * null type, or any other value, is ignored quietly. A failure in one event is logged and the
     * loop moves on to the next one.
     */
    public void handleAjax(String msg) {
        try {

            msg = replaceData(msg);

            JSONObject ajaxjson = new JSONObject(msg);
            // isNull is true both when the key is missing and when its value is JSON null, so
            // either case returns before any parsing.
            if (ajaxjson.isNull("type")) {
                return;
            } else {
                // The fallback is null, so a type that cannot be read also ends the call.
                String type = ajaxjson.optString("type", null);
                if (type == null) {
                    return;
                } else if (!type.equals("ixnodor_monitor_ajax")) {
                    return;
                }
            }
            JSONObject payload = ajaxjson.getJSONObject("payload");
            String url = payload.optString("url", "");
            String uri = payload.optString("uri", "");
            String page_id = payload.optString("page_id", "");
            // Without an events array nothing is inserted. A non-array value makes getJSONArray
            // throw, and the outer catch logs it.
            if (payload.isNull("events")) return;

            JSONArray eventsArr = payload.getJSONArray("events");

            if (eventsArr.length() > 0) {
                for (int i = 0; i < eventsArr.length(); i++) {
                    try {
                        JSONObject event = eventsArr.getJSONObject(i);

                        // Domain and port come from the payload, not from the event, so every
                        // event in one message gets the same values.
                        String domain = payload.optString("domain", "");
                        String port = payload.optString("port", "");

                        if ("".equals(domain) && !"".equals(url)) {
                            domain = url;
                        }

                        domain = domain + ":" + port;

                        //Event4Android.js返回给Native的事件
                        MWebViewAjaxBean wae = new MWebViewAjaxBean();
                        wae.setTrace_id(event.optString("trace_id", ""));
                        // Each event gets a fresh request id. The id is unrelated to the requestid
                        // field, which only handleResource uses.
                        wae.setRequest_id(StringUtil.getUniqueID());
                        wae.setTarget_name(className);
                        wae.setLink_url(url);
                        wae.setDomain(domain);
                        wae.setPort(port);
                        wae.setUri(uri);
                        wae.setTimestamp(IxnodorTimer.getIxnodorTimeMilli());
                        wae.setTimeout(IxnodorTimer.getIxnodorTimeMilli());
                        wae.setEve_type(event.optString("eve_type", ""));
                        wae.setReq_url(event.optString("req_url", ""));
                        wae.setReq_method(event.optString("req_metnod", ""));
                        wae.setIs_asyn(event.optBoolean("is_asyn", false));
                        // JS timestamps pass through getIxnodorTimeMilli(long) so they are on
                        // the same clock as native timestamps.
                        wae.setReq_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("req_time", 0)));
                        wae.setReq_size(event.optLong("req_size", 0));

                        // Every timing field defaults to 0 when the key is missing, and the value
                        // is then converted through the same clock adjustment as req_time.
                        wae.setFirstbyte_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("firstbyte_time", 0)));
                        wae.setLastbyte_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("lastbyte_time", 0)));
                        wae.setCb_start_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("cb_start_time", 0)));
                        wae.setCb_end_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("cb_end_time", 0)));
                        wae.setRes_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("res_time", 0)));

                        wae.setNew_xhr_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("new_xhr_time", 0)));
                        wae.setOpen_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("open_time", 0)));
                        wae.setSend_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("send_time", 0)));
                        wae.setOnreadystatechange_time(IxnodorTimer.getIxnodorTimeMilli(event.optLong("onreadystatechange_time", 0)));

                        wae.setRep_code(event.optInt("rep_code", 0));
                        wae.setCode_text(event.optString("code_text", ""));
                        wae.setRep_size(event.optLong("rep_size", 0));
                        wae.setTimeout(event.optLong("timeout", 0));
                        wae.setIs_err(event.optInt("is_err", 0));
                        // Every event in the message gets the payload's page_id, or an empty
                        // string if the payload has none.
                        wae.setPage_id(page_id);

                        // Each event is inserted on its own. If a later event throws, the earlier
                        // ones stay inserted and the loop continues.
                        DataManager.insert(wae);
                    } catch (Exception e) {
                        CLog.e("WebView Ajax Parse Events Error : ", e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("WebView Ajax Parse Error : ", e);
        }
    }

    /**
     * Merges navigation timing, resource timing and errors for one page_id into a single
     * MWebViewResourceBean held in H5Util.concurrentHashMap. The bean is sent once the page exits.
     * Only type "ixnodor_monitor" is accepted. Blank urls ("", "blank", "about:blank") are
     * ignored, as is any message whose domain cannot be found.
     */
    public void handleResource(String msg) {
        try {
            // Each message starts without a request id, so no page takes an earlier page's id.
            requestid = null;

            msg = replaceData(msg);

            JSONObject resjson = new JSONObject(msg);
            if (resjson.isNull("type")) {
                return;
            } else {
                String type = resjson.optString("type", null);
                if (type == null) {
                    return;
                } else if (!type.equals("ixnodor_monitor")) {
                    return;
                }
            }

            // getJSONObject throws when there is no payload object, and the outer catch then ends
            // the call.
            JSONObject payload = resjson.getJSONObject("payload");

            // page  URL
            String url = payload.optString("url", "");
            // cd部分 退出时间
            long exitTime = payload.optLong("exitTime", 0);
            // cd部分  进入时间(NativeTimestamp）
            long enterTime = payload.optLong("enterTime", 0);

            String domain = payload.optString("domain", "");
            String port = payload.optString("port", "");
            String uri = payload.optString("uri", "");

            //Trace
            String trace_id = payload.optString("trace_id", "");

            //page ID
            String page_id = payload.optString("page_id", "");

            // Blank pages return before the map is touched. An exitTime in such a message is
            // therefore never processed.
            if (url.equals("about:blank") || url.equals("") || url.equals("blank"))
                return;

            if (domain.equals("")) {
                if (url.equals("")) {
                    return;
                }
                // A domain is only derived when the payload has none. If parsing yields an empty
                // string, the check below drops the message.
                domain = StringUtil.parseUrlDomain(url);
            }

            if (domain.equals("")) return;

            boolean isExist = false;
            // The map key is the payload's page_id, which is an empty string when it is missing.
            // All such messages share that one entry.
            MWebViewResourceBean mre = H5Util.concurrentHashMap.get(page_id);
            // The counters record what this message added. Only a nonzero count causes the bean to
            // be stored or given its header fields.
            int nav_index = 0;
            int res_index = 0;
            int error_index = 0;

            //mre不存在则创建
            if (mre == null) {
                mre = new MWebViewResourceBean();
            } else {
                //已存在
                isExist = true;
            }

            // navigationTiming S---
            if (!payload.isNull("navigationTiming")) {
                try {
                    JSONObject nav = payload.getJSONObject("navigationTiming");
                    // An empty navigationTiming object is skipped, and nav_index stays 0.
                    if (nav.length() > 0) {
                        // Each value is converted with the same clock adjustment used for JS
                        // timestamps. A later message with navigation timing for the same page
                        // overwrites these values.
                        mre.setPageTime(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("pageTime", 0)));
                        mre.setNavigationStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("navigationStart", 0)));
                        mre.setRedirectStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("redirectStart", 0)));
                        mre.setRedirectEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("redirectEnd", 0)));
                        mre.setFetchStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("fetchStart", 0)));
                        mre.setDomainLookupStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domainLookupStart", 0)));
                        mre.setDomainLookupEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domainLookupEnd", 0)));
                        mre.setConnectStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("connectStart", 0)));
                        mre.setConnectEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("connectEnd", 0)));
                        mre.setSecureConnectionStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("secureConnectionStart", 0)));
                        mre.setRequestStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("requestStart", 0)));
                        mre.setResponseStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("responseStart", 0)));
                        mre.setResponseEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("resopnseEnd", 0))); //这里注意在js为resopnseEnd
                        mre.setUnloadEventStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("unloadEventStart", 0)));
                        mre.setUnloadEventEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("unloadEventEnd", 0)));
                        mre.setDomLoading(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domLoading", 0)));
                        mre.setDomInteractive(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domInteractive", 0)));
                        mre.setDomContentLoadedEventStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domContentLoadedEventStart", 0)));
                        mre.setDomContentLoadedEventEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domContentLoadedEventEnd", 0)));
                        mre.setDomComplete(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("domComplete", 0)));
                        mre.setLoadEventStart(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("loadEventStart", 0)));
                        mre.setLoadEventEnd(IxnodorTimer.getIxnodorTimeMilli(nav.optLong("loadEventEnd", 0)));

                        // 若JS没返回ResponseEnd，我们认为脚本加载完成,在耗时时间图上要展示的也是脚本加载耗时。
                        if (mre.getResponseEnd() == 0) {
                            if (mre.getResponseStart() != 0) {
                                if (mre.getDomLoading() > mre.getResponseStart()) {
                                    mre.setResponseEnd(mre.getDomLoading());
                                } else if (mre.getDomInteractive() > mre.getResponseStart()) {
                                    mre.setResponseEnd(mre.getDomInteractive());
                                } else if (mre.getDomContentLoadedEventStart() > mre.getResponseStart()) {
                                    mre.setResponseEnd(mre.getDomContentLoadedEventStart());
                                } else if (mre.getDomContentLoadedEventEnd() > mre.getResponseStart()) {
                                    mre.setResponseEnd(mre.getDomContentLoadedEventEnd());
                                } else if (mre.getDomComplete() > mre.getResponseStart()) {
                                    mre.setResponseEnd(mre.getDomComplete());
                                }
                            }
                        }

                        // This falls back to domComplete, which may itself be 0.
                        if (mre.getDomContentLoadedEventEnd() == 0) {
                            mre.setDomContentLoadedEventEnd(mre.getDomComplete());
                        }

                        // 用户感知时间
                        long sc_time = IxnodorTimer.getIxnodorTimeMilli(payload.optLong("sc_time", 0)) - mre.getNavigationStart();
                        mre.setSc_time(sc_time);
                        if (mre.getSc_time() <= 0) {
                            // 计算方式
                            mre.setSc_time(mre.getDomContentLoadedEventEnd() - mre.getNavigationStart());
                        }
                        // Screen sizes are only stored when navigation timing is present, because
                        // they sit inside this block.
                        mre.setSc_width(payload.optLong("sc_width", 0));
                        mre.setSc_height(payload.optLong("sc_height", 0));

                        mre.setPage_id(page_id);

                        // This id becomes the request id of a new bean below. It is only set when
                        // this message has navigation timing.
                        requestid = StringUtil.getUniqueID();
                        // At most 1 per message, since a message carries only one navigationTiming
                        // object.
                        nav_index++;
                    }
                } catch (Exception e) {
                    CLog.e("WebView Resource Parse NavigationTiming Error = ", e);
                }
            }
            // navigationTiming E---

            // resourceTiming S---
            if (!payload.isNull("resourceTiming")) {
                try {
                    // Unlike navigation timing, these resource values are stored exactly as JS
                    // sent them, with no IxnodorTimer conversion.
                    JSONArray resarr = payload.getJSONArray("resourceTiming");
                    if (resarr.length() > 0) {
                        for (int i = 0; i < resarr.length(); i++) {
                            try {
                                JSONObject res = resarr.getJSONObject(i);

                                MH5ResourceTimingBean me = new MH5ResourceTimingBean();
                                me.setConnectStart(res.optLong("connectStart", 0));
                                me.setConnectEnd(res.optLong("connectEnd", 0));
                                me.setDomainLookupStart(res.optLong("domainLookupStart", 0));
                                me.setDomainLookupEnd(res.optLong("domainLookupEnd", 0));
                                me.setDuration(res.optLong("duration", 0));

                                // jank 保护
                                if (me.getDuration() < 0)
                                    continue;

                                me.setEntryType(res.optString("entryType", ""));
                                me.setFetchStart(res.optLong("fetchStart", 0));

                                // Missing DNS times collapse onto fetchStart: a start of 0 takes
                                // fetchStart, and an end of 0 then takes that start.
                                if (me.getDomainLookupStart() == 0) {
                                    me.setDomainLookupStart(me.getFetchStart());
                                }
                                if (me.getDomainLookupEnd() == 0) {
                                    me.setDomainLookupEnd(me.getDomainLookupStart());
                                }

                                me.setInitiatorType(res.optString("initiatorType", ""));
                                me.setName(res.optString("name", ""));

                                // Entries without a name, and the Event4Android.js script itself,
                                // are skipped and not counted.
                                if (checkName(me.getName())) {
                                    continue;
                                }

                                me.setRedirectStart(res.optLong("redirectStart", 0));
                                me.setRedirectEnd(res.optLong("redirectEnd", 0));
                                me.setRequestStart(res.optLong("resquestStart", 0));
                                me.setResponseStart(res.optLong("responseStart", 0));
                                me.setResponseEnd(res.optLong("responseEnd", 0));
                                me.setSecureConnectionStart(res.optLong("secureConnectionStart", 0));
                                me.setStartTime(res.optLong("startTime", 0));
                                // Zeros cascade forward. With startTime 12 and the other three at
                                // 0, requestStart, responseStart and responseEnd all become 12.
                                if (me.getRequestStart() == 0) {
                                    me.setRequestStart(me.getStartTime());
                                }
                                if (me.getResponseStart() == 0) {
                                    me.setResponseStart(me.getRequestStart());
                                }
                                if (me.getResponseEnd() == 0) {
                                    me.setResponseEnd(me.getResponseStart());
                                }

                                // The entry is stored as its toString text, not as an object.
                                mre.addResourceItem(me.toString());

                                res_index++;
                            } catch (Exception e) {
                                CLog.e("WebView Resource Parse ResourceTiming Error : ", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // When the whole section fails, for example because resourceTiming is not an
                    // array, none of its entries count toward storing the bean.
                    res_index = 0;
                }
            }
            // resourceTiming E---
            // error_list S---

            if (!payload.isNull("error_list")) {
                // This section has no try of its own. If error_list is not an array, the exception
                // ends the whole call, and the bean is neither stored nor sent.
                JSONArray errorlist = payload.getJSONArray("error_list");
                if (errorlist.length() > 0) {
                    for (int i = 0; i < errorlist.length(); i++) {
                        try {
                            JSONObject err = errorlist.getJSONObject(i);

                            MH5ErrorBean mee = new MH5ErrorBean();

                            mee.setRequest_id(StringUtil.getUniqueID());

                            // 此处时间错误有些会特别大，则使用应用采集时间
                            long ltime = IxnodorTimer.getIxnodorTimeMilli(err.optLong("time", 0));
                            // 若为时间戳,则进行时间适配
                            mee.setTime(StringUtil.isTimestamp(ltime) ? ltime : IxnodorTimer.getIxnodorTimeMilli());
                            mee.setUrl(err.optString("url", ""));
                            mee.setMsg(err.optString("msg", ""));
                            mee.setLine(err.optLong("line", 0));
                            mee.setColumn(err.optLong("column", 0));
                            mee.setType(err.optString("type", ""));
                            mee.setStack(err.optString("stack", ""));

                            // As with resources, each error is kept as its toString text on the
                            // page bean.
                            mre.addErrorItem(mee.toString());

                            error_index++;
                        } catch (Exception e) {
                            CLog.e("WebView Parse Error info = ", e);
                        }
                    }
                }
            }
            // error_list E---

            if (nav_index > 0 || res_index > 0 || error_index > 0) {
                if (!isExist) {
                    // This reuses the id generated from navigation timing when this message had
                    // one.
                    mre.setRequest_id(requestid == null ? StringUtil.getUniqueID() : requestid);
                    // An enterTime of 0 means the current time becomes the page's start time. All
                    // js_duration values are measured from this timestamp.
                    mre.setTimestamp(enterTime == 0 ? IxnodorTimer.getIxnodorTimeMilli() : enterTime);
                    mre.setTarget_name(className);
                    mre.setLink_url(url);
                    mre.setDomain(domain);
                    mre.setPort(port);
                    mre.setUri(uri);
                    mre.setTrace_id(trace_id);
                    mre.setData_type(1);
                    mre.setPage_id(page_id);
                    httpData(url,mre.getNavigationStart(), mre.getPageTime());
                }

                // 若页面已退出，数据不放入Map 中
                if (!H5Util.isExitH5Page) {
                    H5Util.concurrentHashMap.put(page_id, mre);
                }
            }

            // 计算退出时间
            if (exitTime > 0) {
                // With a timestamp of 5000 and an exitTime of 9000, the duration is 4000 and the
                // bean is inserted and removed. A duration of 0 or less sends nothing and leaves
                // any stored bean in the map.
                long duration = exitTime - mre.getTimestamp();
                if (duration > 0) {
                    mre.setJs_duration(duration);
                    DataManager.insert(mre);
                    //将页面从MAp 中移除，数据已发送。
                    H5Util.concurrentHashMap.remove(page_id);
                }
            } else {
                // 解决->单页面返回页面加载，只有在退出全局时才将数据发送出去。
                if (H5Util.isExitH5Page && (isExist || nav_index > 0)) {
                    long duration = IxnodorTimer.getIxnodorTimeMilli() - mre.getTimestamp();
                    mre.setJs_duration(duration);
                    DataManager.insert(mre);
                    //将页面从MAp 中移除，数据已发送。
                    H5Util.concurrentHashMap.remove(page_id);
                }
            }
        } catch (Exception e) {
            CLog.e("WebView Resource Parse Error : ", e);
        }
    }

    private void httpData(String url,long started,long end){
        
    }

    private String replaceData(String msg){
        // This replaces the two-character text backslash-n, which is how JSON escapes a newline,
        // so a string "a\nb" parses as "a<br>b". Null becomes an empty string, which then fails to
        // parse and is caught by the caller.
        if (msg != null){
            msg = msg.replace("\\n", "<br>");
        }else{
            msg = "";
        }
        return msg;
    }

    /**
     * Returns true when the resource entry should be skipped: a null or empty name, or a name
     * ending in Event4Android.js.
     */
    private boolean checkName(String name) {
        if (name == null) return true;
        if (name.equals("")) return true;
        if (name.endsWith("Event4Android.js")) return true;
        return false;

    }
}
