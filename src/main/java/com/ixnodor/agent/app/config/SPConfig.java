/*
 * Keeps the SDK's runtime settings in one private SharedPreferences file and moves them between
 * that file and the ConfigModel singleton. parse reads every stored flag, interval, domain list,
 * H5 injection setting and CDN keyword map into ConfigModel, filling in defaults for keys that
 * were never written. The save methods go the other way: saveToSP writes most of ConfigModel,
 * while saveCdnToSP, saveGlobalSwitchToSP, cleanH5SP and saveDomainAndAppKey each touch only their
 * own keys. Booleans are stored as ints 1/0, and lists are stored as delimited strings that the
 * parse side splits again.
 */
package com.ixnodor.agent.app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPConfig implements IConfig {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built object.
     */
    private static volatile SPConfig instance = null;
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive for the life of the process.
     */
    private Context mContext;
    private SharedPreferences sp = null;//SharedPreferences

    /**
     * Initialize
     */
    private SPConfig(Context context) {
        // The context given to the first getInstance call is the only one used; contexts passed on
        // later calls are ignored.
        this.mContext = context.getApplicationContext();
        initSP(mContext);
    }

    /**
     * Get instance
     */
    public static SPConfig getInstance(Context context) {
        // The first null check skips the lock once the instance exists, and the second check
        // inside the lock stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (SPConfig.class) {
                if (instance == null) {
                    instance = new SPConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Parse SharedPreferences to data model
     */
    @Override
    public boolean parse(Object obj) {
        // The argument is ignored; the result comes only from the preferences file, and
        // parseFromSP returns true on every path, including after an exception.
        return parseFromSP();
    }

    private void initSP(Context context) {
        // Lazy and idempotent, so every public method can call it first without reopening the
        // file.
        if (sp == null) {
            sp = context.getSharedPreferences("com.ixnodor.sdk.mobile.sdk_config", Context.MODE_PRIVATE);
        }
    }

    private boolean parseFromSP() {
        try {
            // Every value below is written into ConfigModel as soon as it is read, so if an
            // exception is thrown part way through, the settings already applied stay and the rest
            // keep their previous values.
            initSP(mContext);
            //webview monitor
            ConfigModel.getInstance().setOpenH5(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_webview", 1)));
            //crash monitor
            ConfigModel.getInstance().setOpenCrash(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_crash", 1)));
            //anr monitor
            ConfigModel.getInstance().setOpenAnr(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_anr", 1)));
            //socket monitor
            ConfigModel.getInstance().setOpenSocket(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_socket", 0)));
            //curl monitor
            ConfigModel.getInstance().setOpenCurl(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_curl", 0)));
            //live monitor
            ConfigModel.getInstance().setOpenLive(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_live", 0)));
            //post params
            ConfigModel.getInstance().setOpenPostParams(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_params", 0)));
            //free send policy
            ConfigModel.getInstance().setFreeSendPolicy(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_freesend", 0)));
            //wifi send policy
            ConfigModel.getInstance().setWifiSendPolicy(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_wifisend", 0)));
            //sdk expired
            ConfigModel.getInstance().setSdkExpired(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_license", 0)));
            //interactive monitor
            ConfigModel.getInstance().setOpenInteractive(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_interactive", 0)));
            //thread monitor
            ConfigModel.getInstance().setOpenThread(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_thread", 0)));
            //bitmap monitor
            ConfigModel.getInstance().setOpenBitmap(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_bitmap", 0)));
            //json monitor
            ConfigModel.getInstance().setOpenJson(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_json", 0)));
            //sqlite monitor
            ConfigModel.getInstance().setOpenSqlite(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_sqlite", 0)));
            //global monitor
            ConfigModel.getInstance().setOpenAll(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_all", 1)));
            //http monitor
            ConfigModel.getInstance().setOpenHttp(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_http", 1)));
            //cdn monitor
            ConfigModel.getInstance().setOpenCdn(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_cdn", 1)));
            //view monitor
            ConfigModel.getInstance().setOpenView(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_view", 1)));
            //fps
            ConfigModel.getInstance().setOpenFps(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_fps", 0)));
            //send period
            ConfigModel.getInstance().setDataSendInterval(sp.getLong("com.ixnodor.sdk.mobile.sdk_config_interval", 60000L));
            //data life
            ConfigModel.getInstance().setDataPeriod(sp.getLong("com.ixnodor.sdk.mobile.sdk_config_timeliness", 3600000L));
            //white list of header during http request
            String whiteDomain = sp.getString("com.ixnodor.sdk.mobile.sdk_config_whitedomainlist", "");
            // Cleared in place before refilling, so domains from an earlier parse do not carry
            // over. Entries are split on the literal "<br>" and trimmed, and blank pieces are
            // skipped: "a.com<br> b.com <br>" gives keys "a.com" and "b.com".
            ConfigModel.getInstance().getHttpDomainMap().clear();
            if (whiteDomain != null && !whiteDomain.isEmpty()) {
                String[] arrs = whiteDomain.split("<br>");
                if (arrs != null && arrs.length > 0) {
                    for (int i = 0; i < arrs.length; i++) {
                        String item = arrs[i].trim();
                        if (!item.equals("")) {
                            ConfigModel.getInstance().getHttpDomainMap().put(item, item);
                        }
                    }
                }
            }
            // The header flag follows the list: it is true only when at least one non-blank domain
            // was parsed, so an empty or missing list turns it off.
            if (ConfigModel.getInstance().getHttpDomainMap() != null && ConfigModel.getInstance().getHttpDomainMap().size() > 0) {
                ConfigModel.getInstance().setAddHttpHeader(true);
            } else {
                ConfigModel.getInstance().setAddHttpHeader(false);
            }
            //White list of domain name processed specifically during http request
            String assignDomain = sp.getString("com.ixnodor.sdk.mobile.sdk_config_assignlist", "");
            // Unlike the white list, this map is rebuilt as a new HashMap and swapped in whole
            // with the setter at the end, so readers of ConfigModel see either the old map or the
            // finished new one, never one half filled.
            ConfigModel.getInstance().getHttpAssignDomainMap().clear();
            HashMap<String, String> httpAssignDomainMap = new HashMap<>();
            if (assignDomain != null && !assignDomain.isEmpty()) {
                String[] arrs = assignDomain.split("<br>");
                if (arrs != null && arrs.length > 0) {
                    for (int i = 0; i < arrs.length; i++) {
                        String item = arrs[i].trim();
                        if (!item.equals("")) {
                            httpAssignDomainMap.put(item, item);
                        }
                    }
                }
            }
            ConfigModel.getInstance().setHttpAssignDomainMap(httpAssignDomainMap);
            //h5 parameter
            String jsCodeType = sp.getString("com.ixnodor.sdk.mobile.sdk_config_jscodetype", null);
            // These three keys default to null, so a key that is absent (for example after
            // cleanH5SP) leaves ConfigModel's current value in place instead of overwriting it.
            String jsInjectMode = sp.getString("com.ixnodor.sdk.mobile.sdk_config_jsinjectmode", null);
            String jsInjectPosition = sp.getString("com.ixnodor.sdk.mobile.sdk_config_jsinjectposition", null);

            //crash parameter
            if (sp.contains("com.ixnodor.sdk.mobile.sdk_config_crash_before_quit")) {
                // Read only when the key exists, so ConfigModel keeps its own default until
                // saveToSP has written this flag at least once.
                ConfigModel.getInstance().setCrashBeforeQuitApp(checkToBoolean(sp.getInt("com.ixnodor.sdk.mobile.sdk_config_crash_before_quit", 0)));
            }

            //set h5 parameter
            if (jsCodeType != null) {
                ConfigModel.getInstance().setJsCodeType(jsCodeType);
            }

            if (jsInjectMode != null) {
                ConfigModel.getInstance().setJsInjectMode(jsInjectMode);
            }

            if (jsInjectPosition != null) {
                ConfigModel.getInstance().setJsInjectPosition(jsInjectPosition);
            }

            //load cdn mapping list
            String cdnkeyword = sp.getString("com.ixnodor.sdk.mobile.sdk_config_cdn_keywords", null);
            if (cdnkeyword != null) {
                // A new map is set only when the key exists; if it was never saved, ConfigModel
                // keeps its current keyword map.
                ConcurrentHashMap<String, String> keywordMaps = new ConcurrentHashMap<>();
                // The stored format is "keyword,name&keyword,name&", as written by saveCdnToSP.
                // String.split drops trailing empty strings, so the final "&" adds no element.
                // Parts without a comma are skipped, and any fields after the second are ignored;
                // an empty name after the comma is kept as "".
                String[] cdnarrs = cdnkeyword.split("&");
                for (int i = 0; i < cdnarrs.length; i++) {
                    String cdnarr = cdnarrs[i];
                    if (cdnarr.contains(",")) {
                        // The -1 limit keeps a trailing empty field, so "img," still yields two
                        // elements and index 1 is the empty name instead of going out of bounds.
                        String[] keywordarr = cdnarr.split(",", -1);
                        String keyword = keywordarr[0];
                        String cdnname = keywordarr[1];
                        keywordMaps.put(keyword, cdnname);
                    }
                }

                ConfigModel.getInstance().setKeywordCdnNameMaps(keywordMaps);
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so callers cannot tell a failed parse from a good
            // one by the return value.
            CLog.e("Parse SharedPreference Exception = ", ex);
        }
        return true;
    }

    /**
     * save to SP
     */
    public boolean saveToSP() {
        try {
            initSP(mContext);
            // All puts go into one editor and are applied together by the commit at the end; an
            // exception before commit leaves the file unchanged.
            SharedPreferences.Editor editor = sp.edit();
            //save data switch
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_webview", (checkToInt(ConfigModel.getInstance().isOpenH5())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_crash", (checkToInt(ConfigModel.getInstance().isOpenCrash())));
            // This is the only place the crash-before-quit key is written, which is what makes the
            // contains check in parseFromSP succeed on later parses.
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_crash_before_quit", (checkToInt(ConfigModel.getInstance().isCrashBeforeQuitApp())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_anr", (checkToInt(ConfigModel.getInstance().isOpenAnr())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_socket", (checkToInt(ConfigModel.getInstance().isOpenSocket())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_params", (checkToInt(ConfigModel.getInstance().isOpenPostParams())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_curl", (checkToInt(ConfigModel.getInstance().isOpenCurl())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_live", (checkToInt(ConfigModel.getInstance().isOpenLive())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_freesend", (checkToInt(ConfigModel.getInstance().isFreeSendPolicy())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_wifisend", (checkToInt(ConfigModel.getInstance().isWifiSendPolicy())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_license", (checkToInt(ConfigModel.getInstance().isSdkExpired())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_interactive", (checkToInt(ConfigModel.getInstance().isOpenInteractive())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_thread", (checkToInt(ConfigModel.getInstance().isOpenThread())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_bitmap", (checkToInt(ConfigModel.getInstance().isOpenBitmap())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_json", (checkToInt(ConfigModel.getInstance().isOpenJson())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_sqlite", (checkToInt(ConfigModel.getInstance().isOpenSqlite())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_view", (checkToInt(ConfigModel.getInstance().isOpenView())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_http", (checkToInt(ConfigModel.getInstance().isOpenHttp())));
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_cdn", (checkToInt(ConfigModel.getInstance().isOpenCdn())));
            // The global switch is not written here; it has its own method, saveGlobalSwitchToSP.
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_fps", (checkToInt(ConfigModel.getInstance().isOpenFps())));
            //save data param
            editor.putLong("com.ixnodor.sdk.mobile.sdk_config_interval", (ConfigModel.getInstance().getDataSendInterval()));
            editor.putLong("com.ixnodor.sdk.mobile.sdk_config_timeliness", (ConfigModel.getInstance().getDataPeriod()));
            //save white domain list
            StringBuilder sb = new StringBuilder();
            // Each non-empty domain is followed by "<br>", so {"a.com","b.com"} becomes
            // "a.com<br>b.com<br>" in map key order; the trailing separator gives no extra entry
            // when parsed back.
            if (ConfigModel.getInstance().getHttpDomainMap() != null && ConfigModel.getInstance().getHttpDomainMap().size() > 0) {
                for (String domain : ConfigModel.getInstance().getHttpDomainMap().keySet()) {
                    if (!domain.equals("")) {
                        sb.append(domain + "<br>");
                    }
                }
            }
            // An empty map is stored as "", which parseFromSP treats as no domains and so turns
            // the header flag off.
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_whitedomainlist", (sb.toString()));
            //save assign list
            StringBuilder sbAssign = new StringBuilder();
            if (ConfigModel.getInstance().getHttpAssignDomainMap() != null && ConfigModel.getInstance().getHttpAssignDomainMap().size() > 0) {
                for (String domain : ConfigModel.getInstance().getHttpAssignDomainMap().keySet()) {
                    if (!domain.equals("")) {
                        sbAssign.append(domain + "<br>");
                    }
                }
            }
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_assignlist", (sbAssign.toString()));
            //save h5 param
            int jsCodeType = ConfigModel.getInstance().getJsCodeType();
            int jsInjectMode = ConfigModel.getInstance().getJsInjectMode();
            int jsInjectPosition = ConfigModel.getInstance().getJsInjectPosition();
            // The integer codes are saved as strings: code type 2 becomes "local" and any other
            // value "auto"; inject mode 1 becomes "auto", 3 "code" and anything else "link";
            // position 2 becomes "body" and anything else "head". For example (1, 3, 2) is saved
            // as "auto", "code", "body".
            String codeType =  jsCodeType==2?"local":"auto";
            String injectMode = "link";
            if(jsInjectMode==1){
                injectMode = "auto";
            }else if(jsInjectMode==3){
                injectMode = "code";
            }
            String position =  jsInjectPosition==2?"body":"head";
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_jscodetype", (codeType));
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_jsinjectmode", (injectMode));
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_jsinjectposition", (position));

            // commit writes synchronously on the calling thread and its boolean result is not
            // checked, so this method returns true even if the disk write fails.
            editor.commit();
        } catch (Exception ex) {
            CLog.e("Save SharedPreference Exception = ", ex);
        }
        // Like the other save methods except saveDomainAndAppKey, this reports true even when an
        // exception was caught.
        return true;
    }

    /**
     * save cdn mapping list to SP
     */
    public boolean saveCdnToSP() {
        try {
            initSP(mContext);
            SharedPreferences.Editor editor = sp.edit();
            //save cdn mapping list
            StringBuilder sbuilder = new StringBuilder();
            // Each entry is written as keyword, a comma, the name, then "&": {"img" -> "cdnA",
            // "js" -> "cdnB"} gives "img,cdnA&js,cdnB&", the format the split in parseFromSP
            // expects.
            Iterator iterator = ConfigModel.getInstance().getKeywordCdnNameMaps().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String keyword = entry.getKey().toString();
                String cdnName = entry.getValue().toString();
                if (cdnName != null) {
                    sbuilder.append(keyword).append(",").append(cdnName).append("&");
                }
            }
            // The whole stored string is replaced, so keywords that are no longer in the map are
            // dropped from the file.
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_cdn_keywords", (sbuilder.toString()));
            editor.commit();
        } catch (Exception ex) {
            CLog.e("Save CDN SharedPreference Exception = ", ex);
        }
        return true;
    }

    /**
     * save global switch to SP
     */
    public boolean saveGlobalSwitchToSP(int globalSwitch) {
        try {
            initSP(mContext);
            SharedPreferences.Editor editor = sp.edit();
            //save global param
            editor.putInt("com.ixnodor.sdk.mobile.sdk_config_all", (globalSwitch));
            editor.commit();
        } catch (Exception ex) {
            CLog.e("Save CDN SharedPreference Exception = ", ex);
        }
        return true;
    }

    /**
     * clean h5 param
     */
    public boolean cleanH5SP() {
        try {
            initSP(mContext);
            SharedPreferences.Editor editor = sp.edit();
            // Removing these keys makes the next parse leave ConfigModel's H5 settings untouched,
            // though a later saveToSP writes all three back.
            editor.remove("com.ixnodor.sdk.mobile.sdk_config_jscodetype");
            editor.remove("com.ixnodor.sdk.mobile.sdk_config_jsinjectmode");
            editor.remove("com.ixnodor.sdk.mobile.sdk_config_jsinjectposition");
            editor.commit();
        } catch (Exception ex) {
            CLog.e("cleanH5SP Exception = ", ex);
        }
        return true;
    }

    /**
     * save domain and appkey
     */
    public boolean saveDomainAndAppKey(String domain, String appkey) {
        try {
            initSP(mContext);
            SharedPreferences.Editor editor = sp.edit();
            // Both keys are written in one commit, so parseDomainAndAppKey never sees a new domain
            // paired with an old app key from this method.
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_domain", domain);
            editor.putString("com.ixnodor.sdk.mobile.sdk_config_appkey", appkey);
            editor.commit();
            CLog.i("reset domain[%s], appkey[%s] success.", domain, appkey);
        } catch (Exception ex) {
            CLog.e("reset domain and appkey Exception = ", ex);
            // The only save method that reports failure through its return value.
            return false;
        }
        return true;
    }

    /**
     * parse SharedPreferences of domain and appkey
     */
    public void parseDomainAndAppKey() {
        try {
            initSP(mContext);
            String domain = sp.getString("com.ixnodor.sdk.mobile.sdk_config_domain", null);
            String appkey = sp.getString("com.ixnodor.sdk.mobile.sdk_config_appkey", null);
            // Both values must be non-empty by StringUtil.isEmpty; if either is missing, neither
            // is applied, so ConfigModel never holds a domain from the file mixed with an app key
            // from elsewhere.
            if (StringUtil.isEmpty(domain) || StringUtil.isEmpty(appkey)) {
                CLog.w("domain or appkey is null.");
                return;
            }
            ConfigModel.getInstance().setDataDomain(domain);
            ConfigModel.getInstance().setAppKey(appkey);
            CLog.i("reset domain = [%s], reset appkey = [%s]", domain, appkey);
        } catch (Exception ex) {
            CLog.e("parseDomainAndAppKey Exception = ", ex);
        }
    }

    /**
     * check to Boolean
     */
    private boolean checkToBoolean(int val) {
        // Only exactly 1 maps to true; 0, negative numbers and values such as 2 all become false.
        return val == 1 ? true : false;
    }

    /**
     * check to Int
     */
    private int checkToInt(boolean bl) {
        // The inverse of checkToBoolean for the values it produces: true becomes 1, false becomes
        // 0.
        return bl == true ? 1 : 0;
    }
}
