package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.util.StringUtil;

import java.net.HttpURLConnection;

/**
 * Request headers the agent puts on a connection before it is sent.
 */
public class HttpHeaderUtil {

    /**
     * The request-info value under the agent's tracing header, for hosts in the header whitelist
     * only (as HttpClientProcessor adds it).
     */
    public static void setHttpRequestHeaders(HttpURLConnection conn, String url, String ixnodorInfo, HttpTransaction tx) {
        try {
            // The header goes only to hosts the config whitelists; tx records that it was sent.
            if (ConfigModel.getInstance().isAddHeader(url)) {
                conn.setRequestProperty("IXNODOR_REQUEST_INFO", ixnodorInfo);
                tx.setAddHeader(true);
            }
        } catch (Exception e) {
            CLog.e("setHttpRequestHeaders failed", e);
        }
    }

    /**
     * The system's user agent (http.agent) when the caller set none.
     */
    public static void setHeaderUserAgent(HttpURLConnection conn) {
        try {
            String agent = System.getProperty("http.agent");
            // A User-Agent the caller already set is left alone; getRequestProperty gives null
            // when none is set.
            if (!StringUtil.isEmpty(agent) && conn.getRequestProperty("User-Agent") == null) {
                conn.setRequestProperty("User-Agent", agent);
            }
        } catch (Exception e) {
            CLog.e("setHeaderUserAgent failed", e);
        }
    }
}
