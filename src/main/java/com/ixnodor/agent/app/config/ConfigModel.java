/*
 * Holds the SDK's runtime settings in one eagerly built singleton. Its volatile fields are written
 * when settings are parsed and read by the collecting and upload code on other threads.
 * isCollecting and isCollect combine the licence flag, the global switch and one per-type switch.
 * The domain maps decide which requests get headers and which are left alone, and the JS fields
 * choose what script text is injected into H5 pages and where. Most members are plain accessors
 * with no checks.
 */
package com.ixnodor.agent.app.config;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings in memory: the data switches, upload timing, HTTP domain lists, H5 injection
 * and CDN keywords that SPConfig reads and saves, plus the app key and data domain.
 */
public class ConfigModel {
    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ConfigModel instance = new ConfigModel();
    private static final String JS_ASSET = "Event4Android.js";
    private static final String JS_ASSET_URL = "file:///android_asset/" + JS_ASSET;
    /**
     * Every switch is volatile, so a change made while parsing settings is seen by threads that
     * are already collecting. These defaults apply until settings are parsed.
     */
    private volatile boolean openH5 = true;
    private volatile boolean openCrash = true;
    private volatile boolean openAnr = true;
    private volatile boolean openSocket = false;
    private volatile boolean openCurl = false;
    private volatile boolean openLive = false;
    private volatile boolean openPostParams = false;
    private volatile boolean freeSendPolicy = false;
    private volatile boolean wifiSendPolicy = false;
    private volatile boolean sdkExpired = false;
    private volatile boolean openInteractive = false;
    private volatile boolean openThread = false;
    private volatile boolean openBitmap = false;
    private volatile boolean openJson = false;
    private volatile boolean openSqlite = false;
    /**
     * It has no getter and is read only through isCollecting, so turning it off stops every type
     * at once.
     */
    private volatile boolean openAll = true;
    private volatile boolean openHttp = true;
    private volatile boolean openCdn = true;
    private volatile boolean openView = true;
    private volatile boolean openFps = false;
    private volatile boolean crashBeforeQuitApp = false;
    private volatile boolean addHttpHeader = false;
    private volatile boolean collectEventTitle = true;
    /**
     * In milliseconds, so 60000 is one minute. DataManager reads it each time it schedules the
     * next upload, so a new value takes effect from the following round.
     */
    private volatile long dataSendInterval = 60000L;
    /**
     * In milliseconds, so 3600000 is one hour. Before each upload, rows older than now minus this
     * period are deleted; for example, at 10:00 the rows stored before 09:00 are dropped.
     */
    private volatile long dataPeriod = 3600000L;
    // 1 auto, 2 local
    private volatile int jsCodeType = 1;
    // 1 auto, 2 link, 3 code; starts in 3, as a page loaded over http(s) may not load a file: script
    private volatile int jsInjectMode = 3;
    // 1 head, 2 body
    private volatile int jsInjectPosition = 1;
    private volatile String jsString;
    private volatile String appKey;
    private volatile String dataDomain;
    /**
     * Final and concurrent because callers get this map from getHttpDomainMap and change it in
     * place while isAddHeader may be reading it.
     */
    private final Map<String, String> httpDomainMap = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole through setHttpAssignDomainMap, and volatile so that readers see the new
     * map.
     */
    private volatile Map<String, String> httpAssignDomainMap = new HashMap<>();
    /**
     * Replaced as a whole through its setter, like the assign map.
     */
    private volatile ConcurrentHashMap<String, String> keywordCdnNameMaps = new ConcurrentHashMap<>();

    private ConfigModel() {
    }

    public static ConfigModel getInstance() {
        return instance;
    }

    /**
     * False once the licence has expired or the global switch is off: then nothing is collected
     * or sent.
     */
    public boolean isCollecting() {
        return !sdkExpired && openAll;
    }

    /**
     * Whether data of one type is collected: 1 crash, 2 ANR, 3 H5, 4 HTTP, 8 socket, 10 POST body.
     */
    public boolean isCollect(int type) {
        // For example, with the licence expired isCollect(1) is false even though openCrash
        // defaults to true.
        if (!isCollecting()) {
            return false;
        }
        // Codes not listed, such as 5 or 9, are never collected.
        switch (type) {
            case 1:
                return openCrash;
            case 2:
                return openAnr;
            case 3:
                return openH5;
            case 4:
                return openHttp;
            case 8:
                return openSocket;
            case 10:
                return openPostParams;
            default:
                return false;
        }
    }

    /**
     * True when the url's host is in the assign list, whose requests are left alone.
     */
    public boolean isFilterAssignDomain(String url) {
        // The lookup is by the host that StringUtil.parseUrlDomain takes from the url; the map's
        // values are not used here.
        return httpAssignDomainMap.containsKey(StringUtil.parseUrlDomain(url));
    }

    /**
     * True when tracing headers go on requests to the url's host.
     */
    public boolean isAddHeader(String url) {
        // Both conditions must hold: with addHttpHeader false, no host gets headers, even one
        // listed in httpDomainMap.
        return addHttpHeader && httpDomainMap.containsKey(StringUtil.parseUrlDomain(url));
    }

    public void setJsCodeType(String codeType) {
        // Only the exact string "local" selects 2; null or any other value falls back to 1.
        jsCodeType = "local".equals(codeType) ? 2 : 1;
    }

    public void setJsInjectMode(String injectMode) {
        // Any value other than "auto" or "code", null included, selects 2 (link), which differs
        // from the field's starting value of 3.
        if ("auto".equals(injectMode)) {
            jsInjectMode = 1;
        } else if ("code".equals(injectMode)) {
            jsInjectMode = 3;
        } else {
            jsInjectMode = 2;
        }
    }

    public void setJsInjectPosition(String position) {
        // Only "body" selects 2; every other value, null included, gives head.
        jsInjectPosition = "body".equals(position) ? 2 : 1;
    }

    public int getJsCodeType() {
        return jsCodeType;
    }

    public int getJsInjectMode() {
        return jsInjectMode;
    }

    public int getJsInjectPosition() {
        return jsInjectPosition;
    }

    /**
     * Maps 2 back to "body" and any other value to "head", mirroring setJsInjectPosition.
     */
    public String getJSInjectPositionStr() {
        return jsInjectPosition == 2 ? "body" : "head";
    }

    /**
     * In inject mode "auto" the probe goes in front of the first script resource the page loads.
     */
    public boolean isAllowInjectJSResource() {
        return jsInjectMode == 1;
    }

    /**
     * What is injected into an H5 page: the probe Event4Android.js from the app's assets (read
     * once), or in inject mode "link" a short script that loads it from the assets.
     */
    public String getJsString() {
        if (jsInjectMode == 2) {
            return "(function(){var s=document.createElement('script');s.src='" + JS_ASSET_URL + "';"
                    + "document.head.appendChild(s);})();";
        }
        // Needs the context that CWSDK.start stores. If this is called earlier, the null context
        // throws inside this try and the empty result below is kept.
        if (jsString == null) {
            try {
                jsString = new String(H5Util.inputStream2byte(
                        CWSDK.getAppContext().getAssets().open(JS_ASSET)), "UTF-8");
            } catch (Exception e) {
                CLog.e("read " + JS_ASSET + " Exception : ", e);
                // Cached like a successful read, so the asset is not read again and later calls
                // return this empty text for the rest of the process.
                jsString = "";
            }
        }
        return jsString;
    }

    public boolean isCollectEventTitle() {
        return collectEventTitle;
    }

    public void setAddHttpHeader(boolean addHttpHeader) {
        this.addHttpHeader = addHttpHeader;
    }

    public long getDataSendInterval() {
        return dataSendInterval;
    }

    public void setDataSendInterval(long dataSendInterval) {
        this.dataSendInterval = dataSendInterval;
    }

    public long getDataPeriod() {
        return dataPeriod;
    }

    public void setDataPeriod(long dataPeriod) {
        this.dataPeriod = dataPeriod;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDataDomain() {
        return dataDomain;
    }

    public void setDataDomain(String dataDomain) {
        this.dataDomain = dataDomain;
    }

    /**
     * Returns the live map, so the changes a caller makes are what isAddHeader sees.
     */
    public Map<String, String> getHttpDomainMap() {
        return httpDomainMap;
    }

    public Map<String, String> getHttpAssignDomainMap() {
        return httpAssignDomainMap;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show up in
     * isFilterAssignDomain.
     */
    public void setHttpAssignDomainMap(Map<String, String> httpAssignDomainMap) {
        this.httpAssignDomainMap = httpAssignDomainMap;
    }

    public ConcurrentHashMap<String, String> getKeywordCdnNameMaps() {
        return keywordCdnNameMaps;
    }

    public void setKeywordCdnNameMaps(ConcurrentHashMap<String, String> keywordCdnNameMaps) {
        this.keywordCdnNameMaps = keywordCdnNameMaps;
    }

    public boolean isOpenH5() {
        return openH5;
    }

    public void setOpenH5(boolean openH5) {
        this.openH5 = openH5;
    }

    public boolean isOpenCrash() {
        return openCrash;
    }

    public void setOpenCrash(boolean openCrash) {
        this.openCrash = openCrash;
    }

    public boolean isOpenAnr() {
        return openAnr;
    }

    public void setOpenAnr(boolean openAnr) {
        this.openAnr = openAnr;
    }

    public boolean isOpenSocket() {
        return openSocket;
    }

    public void setOpenSocket(boolean openSocket) {
        this.openSocket = openSocket;
    }

    public boolean isOpenCurl() {
        return openCurl;
    }

    public void setOpenCurl(boolean openCurl) {
        this.openCurl = openCurl;
    }

    public boolean isOpenLive() {
        return openLive;
    }

    public void setOpenLive(boolean openLive) {
        this.openLive = openLive;
    }

    public boolean isOpenPostParams() {
        return openPostParams;
    }

    public void setOpenPostParams(boolean openPostParams) {
        this.openPostParams = openPostParams;
    }

    public boolean isFreeSendPolicy() {
        return freeSendPolicy;
    }

    public void setFreeSendPolicy(boolean freeSendPolicy) {
        this.freeSendPolicy = freeSendPolicy;
    }

    public boolean isWifiSendPolicy() {
        return wifiSendPolicy;
    }

    public void setWifiSendPolicy(boolean wifiSendPolicy) {
        this.wifiSendPolicy = wifiSendPolicy;
    }

    /**
     * When true, isCollecting is false, so nothing is collected and upload returns without
     * sending.
     */
    public boolean isSdkExpired() {
        return sdkExpired;
    }

    public void setSdkExpired(boolean sdkExpired) {
        this.sdkExpired = sdkExpired;
    }

    public boolean isOpenInteractive() {
        return openInteractive;
    }

    public void setOpenInteractive(boolean openInteractive) {
        this.openInteractive = openInteractive;
    }

    public boolean isOpenThread() {
        return openThread;
    }

    public void setOpenThread(boolean openThread) {
        this.openThread = openThread;
    }

    public boolean isOpenBitmap() {
        return openBitmap;
    }

    public void setOpenBitmap(boolean openBitmap) {
        this.openBitmap = openBitmap;
    }

    public boolean isOpenJson() {
        return openJson;
    }

    public void setOpenJson(boolean openJson) {
        this.openJson = openJson;
    }

    public boolean isOpenSqlite() {
        return openSqlite;
    }

    public void setOpenSqlite(boolean openSqlite) {
        this.openSqlite = openSqlite;
    }

    /**
     * The only way to change the global switch; false turns off every isCollect type and every
     * upload.
     */
    public void setOpenAll(boolean openAll) {
        this.openAll = openAll;
    }

    public boolean isOpenHttp() {
        return openHttp;
    }

    public void setOpenHttp(boolean openHttp) {
        this.openHttp = openHttp;
    }

    public boolean isOpenCdn() {
        return openCdn;
    }

    public void setOpenCdn(boolean openCdn) {
        this.openCdn = openCdn;
    }

    public boolean isOpenView() {
        return openView;
    }

    public void setOpenView(boolean openView) {
        this.openView = openView;
    }

    public boolean isOpenFps() {
        return openFps;
    }

    public void setOpenFps(boolean openFps) {
        this.openFps = openFps;
    }

    public boolean isCrashBeforeQuitApp() {
        return crashBeforeQuitApp;
    }

    public void setCrashBeforeQuitApp(boolean crashBeforeQuitApp) {
        this.crashBeforeQuitApp = crashBeforeQuitApp;
    }
}
