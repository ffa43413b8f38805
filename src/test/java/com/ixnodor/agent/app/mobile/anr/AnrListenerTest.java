/*
 * Drives the ANR watchdog under Robolectric. A shadow ActivityManager reports this process as
 * NOT_RESPONDING, and the test holds the main thread by sleeping on it while polling. It then
 * expects one anr_infos record with a start time at least 5000 ms after the hold began, the
 * callback's extra data, and a short_desc that begins with the reported package followed by <br>.
 * A session_infos row must follow. tearDown clears the static callback so later tests run without
 * it.
 */
package com.ixnodor.agent.app.mobile.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.os.Looper;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.MEvent;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrListenerTest.ShadowErrorState.class)
public class AnrListenerTest {

    /** The system's error report for this process, which Robolectric does not give. */
    @Implements(ActivityManager.class)
    public static class ShadowErrorState extends ShadowActivityManager {
        @Implementation
        protected List<ProcessErrorStateInfo> getProcessesInErrorState() {
            ProcessErrorStateInfo info = new ProcessErrorStateInfo();
            info.condition = ProcessErrorStateInfo.NOT_RESPONDING;
            // The pid is this process's, so the report matches the app under test.
            info.pid = android.os.Process.myPid();
            info.shortMsg = "ANR in com.melsarel.app55ace (main)";
            info.longMsg = "Input dispatching timed out\nReason: waited 5000ms";
            return Collections.singletonList(info);
        }
    }

    @After
    public void tearDown() {
        AnrListener.setAnrHandleCallback(null);
    }

    @Test
    public void mainThreadHeldPastFiveSecondsStoresOneAnr() throws Exception {
        AnrListener.setAnrHandleCallback(() -> Collections.singletonMap("screen", "home"));
        // Runs the watchdog's pending tick; its next tick then waits as long as this test holds
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.currentTimeMillis();
        List<MEvent> rows = Collections.emptyList();
        // Polls every 200 ms for up to 20 s; the main thread stays held the whole time, which is
        // what the watchdog sees.
        while (rows.isEmpty() && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(200);
            // Parked ANR records are written only by an ordinary insert, so each pass adds a flush
            // row first.
            DataManager.getDatasource().insertOrParkCrashAnr("{}", "flush", 0);
            rows = DataManager.getDatasource().getEventsByType("anr_infos");
        }
        assertEquals(1, rows.size());
        JSONObject anr = new JSONObject(rows.get(0).getEvent());
        // st lies at least 5000 ms after the hold began, so the record was not made before the
        // main thread had been blocked that long.
        assertTrue(anr.getLong("st") - start >= 5000);
        assertEquals("home", anr.getJSONObject("extra_info").getString("screen"));
        assertTrue(anr.getString("short_desc").startsWith("ANR in com.melsarel.app55ace <br>"));
        // the session is finished on the watchdog's thread just after the record is stored
        for (int i = 0; i < 50 && DataManager.getDatasource().getEventsByType("session_infos").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, DataManager.getDatasource().getEventsByType("session_infos").size());
    }
}
