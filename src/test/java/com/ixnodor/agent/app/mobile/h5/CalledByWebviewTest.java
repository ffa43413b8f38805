/*
 * Feeds JSON messages shaped like the page probe's straight into a CalledByWebview bridge and
 * checks the records that result. The bridge is registered on a WebView inside the app's
 * MainActivity and fetched back from Robolectric's shadow, so the test holds the object the page
 * would call. Per-page state lives in H5Util.concurrentHashMap keyed by page_id, which setUp and
 * tearDown clear. Stored records are read back by polling for up to 5 s. Clicks become event_infos
 * records and XHRs ajax_infos records. A page's timing, resources and errors merge into one
 * webview_infos record, sent when the page reports its exit or when getPageId moves on to a new
 * page.
 */
package com.ixnodor.agent.app.mobile.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.mobile.view.ViewManager;
import com.ixnodor.agent.app.db.MEvent;
import com.ixnodor.agent.app.mobile.bean.MWebViewResourceBean;
import com.melsarel.app55ace.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalledByWebviewTest {
    /**
     * Base epoch-millisecond time; every page time below is an offset from it.
     */
    private static final long T = 1700000000000L;
    private static final String URL = "http://127.0.0.1:8080/index.html";
    private CalledByWebview bridge;

    @Before
    public void setUp() {
        H5Util.concurrentHashMap.clear();
        // the page is shown in the app's activity, as the app shows it
        WebView webView = new WebView(Robolectric.buildActivity(MainActivity.class).setup().get());
        webView.addJavascriptInterface(new CalledByWebview(), "ixnodor");
        // The shadow hands back the exact object registered above.
        bridge = (CalledByWebview) shadowOf(webView).getJavascriptInterface("ixnodor");
    }

    @After
    public void tearDown() {
        // pageRules turns H5 collection off on the shared ConfigModel; this turns it back on for
        // later tests.
        ConfigModel.getInstance().setOpenH5(true);
        H5Util.concurrentHashMap.clear();
    }

    /** Waits up to 5 s for n stored records of the type. */
    private static List<JSONObject> records(String type, int n) throws Exception {
        // Returns whatever is stored when time runs out, so callers still assert the exact count;
        // with n of 0 it returns at once.
        long end = System.currentTimeMillis() + 5000;
        List<MEvent> rows = DataManager.getDatasource().getEventsByType(type);
        while (rows.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            rows = DataManager.getDatasource().getEventsByType(type);
        }
        List<JSONObject> out = new ArrayList<>();
        for (MEvent row : rows) {
            out.add(new JSONObject(row.getEvent()));
        }
        return out;
    }

    /**
     * Polls the page's bean for up to 5 s until its text form contains text; on timeout it returns
     * quietly and the later assertions fail instead.
     */
    private static void until(String pageId, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            MWebViewResourceBean bean = H5Util.concurrentHashMap.get(pageId);
            if (bean != null && bean.toString().contains(text)) return;
            Thread.sleep(20);
        }
    }

    /** A page message as the probe sends it; payload holds the rest of its fields. */
    private static String page(String pageId, String url, String payload) {
        return "{\"type\":\"ixnodor_monitor\",\"payload\":{\"url\":\"" + url + "\",\"page_id\":\"" + pageId
                + "\"," + payload + "}}";
    }

    /** A click becomes an event_infos record, an XHR an ajax_infos record. */
    @Test
    public void clickAndXhrStored() throws Exception {
        // This message has no type field, yet a click is stored; linkText Buy gives action_title
        // Buy and event_tag web_Buy.
        bridge.send("{\"payload\":{\"linkText\":\"Buy\",\"linkUrl\":\"http://127.0.0.1:8080/buy\","
                + "\"page_id\":\"p1\",\"url\":\"" + URL + "\"}}");
        JSONObject click = records("event_infos", 1).get(0);
        assertEquals("Buy", click.getString("action_title"));
        assertEquals("web_Buy", click.getString("event_tag"));
        assertEquals("http://127.0.0.1:8080/buy", click.getString("link_url"));
        assertEquals(URL, click.getString("web_url"));
        // The click's id also becomes ViewManager's current event id.
        assertEquals(click.getString("event_id"), ViewManager.getCurrEventId());

        String ajax = "\"payload\":{\"url\":\"" + URL + "\",\"domain\":\"127.0.0.1\",\"port\":\"8080\",\"uri\":\"/api\","
                + "\"page_id\":\"p1\",\"events\":[{\"req_url\":\"http://127.0.0.1:8080/api\",\"req_metnod\":\"POST\","
                + "\"eve_type\":\"load\",\"rep_code\":200,\"send_time\":" + T + "}]}}";
        // A message with another type is ignored, so only the second call makes a row.
        bridge.ajaxsend("{\"type\":\"other\"," + ajax);
        bridge.ajaxsend("{\"type\":\"ixnodor_monitor_ajax\"," + ajax);
        List<JSONObject> xhr = records("ajax_infos", 1);
        assertEquals(1, xhr.size());
        assertEquals("POST", xhr.get(0).getString("req_method"));
        assertEquals("127.0.0.1:8080", xhr.get(0).getString("domain"));
        assertEquals(T, xhr.get(0).getLong("send_time"));
    }

    /** Timing, resources and errors of one page make one webview_infos record on exit. */
    @Test
    public void pageSentOnceOnExit() throws Exception {
        bridge.ressend(page("p1", URL, "\"enterTime\":" + T + ",\"navigationTiming\":{\"navigationStart\":" + T
                + ",\"responseStart\":" + (T + 50) + ",\"resopnseEnd\":" + (T + 60) + ",\"domComplete\":" + (T + 300)
                + "},\"resourceTiming\":[{\"name\":\"http://127.0.0.1:8080/app.js\",\"duration\":20,\"resquestStart\":5},"
                + "{\"name\":\"http://127.0.0.1:8080/slow.js\",\"duration\":-1},{\"name\":\"\",\"duration\":1},"
                + "{\"name\":\"file:///android_asset/Event4Android.js\",\"duration\":3}]"));
        // Waits for the resources to be merged before the error message arrives, so both land in
        // the same page bean.
        until("p1", "app.js");
        bridge.errsend(page("p1", URL, "\"error_list\":[{\"msg\":\"boom\",\"line\":3}]"));
        until("p1", "boom");
        // The exitTime message makes the bridge send the page and drop it from the map.
        bridge.ressend(page("p1", URL, "\"exitTime\":" + (T + 5000)));

        JSONObject rec = records("webview_infos", 1).get(0);
        assertFalse(H5Util.concurrentHashMap.containsKey("p1"));
        // js_duration is exitTime minus enterTime: (T + 5000) − T = 5000.
        assertEquals(5000, rec.getLong("js_duration"));
        // responseEnd is read from the resopnseEnd key, T + 60.
        assertEquals(T + 60, rec.getLong("responseEnd"));
        assertEquals(1, rec.getJSONArray("resource_list").length());
        // requestStart is read from the resquestStart key.
        assertEquals(5, rec.getJSONArray("resource_list").getJSONObject(0).getLong("requestStart"));
        assertEquals("boom", rec.getJSONArray("error_list").getJSONObject(0).getString("msg"));
    }

    @Test
    public void pageRules() throws Exception {
        // responseEnd from the first later dom time, domContentLoadedEventEnd from domComplete
        String nav = "\"navigationTiming\":{\"navigationStart\":" + T + ",\"responseStart\":" + (T + 50)
                + ",\"domLoading\":" + (T + 40) + ",\"domInteractive\":" + (T + 120) + ",\"domComplete\":" + (T + 300) + "}";
        String id = bridge.getPageId(0);
        bridge.handleResource(page(id, URL, nav));
        MWebViewResourceBean bean = H5Util.concurrentHashMap.get(id);
        // With no resopnseEnd, domLoading T + 40 comes before responseStart T + 50, so the next
        // dom time, domInteractive T + 120, is taken.
        assertEquals(T + 120, bean.getResponseEnd());
        assertEquals(T + 300, bean.getDomContentLoadedEventEnd());
        // sc_time is domComplete minus navigationStart: (T + 300) − T = 300.
        assertEquals(300, bean.getSc_time());

        // blank urls, other types and collection off are ignored
        bridge.handleResource(page("p2", "about:blank", nav));
        bridge.handleResource(page("p3", URL, nav).replace("ixnodor_monitor", "other"));
        ConfigModel.getInstance().setOpenH5(false);
        bridge.ressend(page("p4", URL, nav));
        bridge.send("{\"payload\":{\"linkText\":\"Buy\"}}");
        // Only the first page is held: p2, p3, p4 and the click added nothing.
        assertEquals(1, H5Util.concurrentHashMap.size());

        // a new page id sends the previous page
        ConfigModel.getInstance().setOpenH5(true);
        // getPageId(1) sends the held page and empties the map before returning a new id.
        assertNotEquals(id, bridge.getPageId(1));
        assertTrue(H5Util.concurrentHashMap.isEmpty());
        JSONObject sent = records("webview_infos", 1).get(0);
        assertEquals(id, sent.getString("page_id"));
        // the next page's first message has no navigation timing: it gets a request id of its own
        String next = bridge.getPageId(0);
        bridge.handleResource(page(next, URL, "\"error_list\":[{\"msg\":\"boom\"}]"));
        assertNotEquals(sent.getString("request_id"),
                new JSONObject(H5Util.concurrentHashMap.get(next).toString()).getString("request_id"));
        // With n of 0 this returns at once: the click sent while H5 collection was off stored
        // nothing.
        assertTrue(records("event_infos", 0).isEmpty());
    }
}
