/*
 * Exercises DataManager's upload path against local servers. Rows stored through EventsDatasource
 * are picked up once the main looper is advanced past the send interval, posted as one JSON body
 * to a Collector, and then deleted. Afterwards upload must return false and keep the row when the
 * collector is stopped, when a server answers 500, and when the licence is marked expired. The
 * ConfigModel singleton's data domain is pointed at each server in turn, and tearDown clears the
 * expired flag.
 */
package com.ixnodor.agent.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.db.EventsDatasource;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.collector.Collector;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private final ConfigModel cm = ConfigModel.getInstance();

    /** The scheduled upload sends the stored rows and deletes them; a failing server or an expired licence keeps them. */
    @Test
    public void uploadSendsAndDeletesOnlyWhenAccepted() throws Exception {
        EventsDatasource ds = DataManager.getDatasource();
        long now = IxnodorTimer.getIxnodorTimeMilli();
        ds.insertOrParkCrashAnr("{\"view_id\":\"v1\"}", "view_infos", now);
        ds.insertOrParkCrashAnr("{\"fragment\":\"f1\"}", "nest_fragment_tracking", now);
        // This row is older than the data period by 1000 ms: the body's view_infos list must hold
        // only v1, yet the count still reaches 0, so it is deleted without being sent.
        ds.insertOrParkCrashAnr("{\"view_id\":\"old\"}", "view_infos", now - cm.getDataPeriod() - 1000);
        Collector collector = new Collector(0);
        collector.start();
        cm.setDataDomain(collector.getUrl());

        // Moves Robolectric's main-looper clock one second past the send interval so the scheduled
        // upload fires; the loop below then waits up to 100 × 100 ms for the rows to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cm.getDataSendInterval() + 1000));
        for (int i = 0; i < 100 && ds.getEventsCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, ds.getEventsCount());
        assertEquals(1, collector.getBodies().size());
        String body = collector.getBodies().get(0);
        assertTrue(body, body.contains("\"view_infos\":[{\"view_id\":\"v1\"}]"));
        assertTrue(body, body.contains("\"nest_fragment_tracking\":[{\"fragment\":\"f1\"}]"));
        assertTrue(body, body.contains("\"version\":\"1.0.27\""));
        collector.stop();

        ds.insertOrParkCrashAnr("{\"view_id\":\"v2\"}", "view_infos", now);
        // The collector is stopped, so nothing answers at this address.
        cm.setDataDomain(collector.getUrl());
        assertFalse(DataManager.upload());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends no body, so the upload sees only the 500 status.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        cm.setDataDomain("http://127.0.0.1:" + server.getAddress().getPort());
        assertFalse(DataManager.upload());
        server.stop(0);
        // v2 is still stored after both failed uploads.
        assertEquals(1, ds.getEventsCount());

        collector.start();
        cm.setDataDomain(collector.getUrl());
        cm.setSdkExpired(true);
        assertFalse(DataManager.upload());
        // Still one body: with the licence expired the upload sends nothing, though the collector
        // is running.
        assertEquals(1, collector.getBodies().size());
        collector.stop();
    }

    /**
     * Runs even when an assertion fails, so the shared singleton does not stay expired for other
     * tests.
     */
    @After
    public void tearDown() {
        cm.setSdkExpired(false);
    }
}
