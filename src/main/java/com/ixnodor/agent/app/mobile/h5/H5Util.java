package com.ixnodor.agent.app.mobile.h5;

import com.ixnodor.agent.app.mobile.bean.MWebViewResourceBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * H5 state shared by the WebView client and the JS bridge, and the javascript: URLs that inject
 * the probe (Event4Android.js) and start its monitors.
 */
public class H5Util {
    public static String web_url = "";
    public static boolean isExitH5Page = false;
    /** page_id -> the page's resource record, kept until the page is sent. */
    public static ConcurrentHashMap<String, MWebViewResourceBean> concurrentHashMap = new ConcurrentHashMap<>();

    /**
     * A javascript: URL that appends a script element holding js to document.head or
     * document.body (position "head" or "body").
     */
    public static String getJSCodeString(String position, String js) {
        // JSONObject.quote turns js into a quoted, escaped JS string literal, so quotes or
        // newlines in the script cannot end the statement. position is inserted as is.
        return "javascript:(function(){var s=document.createElement('script');s.text="
                + JSONObject.quote(js) + ";document." + position + ".appendChild(s);})();";
    }

    /**
     * Starts the probe's page monitor; when the probe is not loaded yet it starts the monitor
     * itself once it is.
     */
    public static String getJSPageMonitor() {
        return "javascript:window.ixnodor_page_monitor=1;"
                + "if(window.ixnodorPageMonitor){window.ixnodorPageMonitor();}";
    }

    /**
     * Starts the probe's click monitor, like getJSPageMonitor.
     */
    public static String getJSEventMonitor() {
        return "javascript:window.ixnodor_event_monitor=1;"
                + "if(window.ixnodorEventMonitor){window.ixnodorEventMonitor();}";
    }

    public static byte[] inputStream2byte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads into memory until the end of the stream. An empty stream gives an empty array.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // in is closed only after a full read. If read throws, the exception leaves before close
        // is reached.
        in.close();
        return out.toByteArray();
    }
}
