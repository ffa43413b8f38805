/*
 * Checks that crash_infos and anr_infos payloads given to insertOrParkCrashAnr are parked in the
 * crash_anr preferences instead of stored. They are written as typed rows by the next ordinary
 * insert, exactly once, with the time read from the payload's timestamp or st field, not the time
 * passed in.
 */
package com.ixnodor.agent.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnodor.agent.app.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsDatasourceTest {

    /** Crash and ANR payloads wait for the next ordinary insert, then are stored once, typed, at their own time. */
    @Test
    public void parkedCrashStoredOnceAtItsOwnTime() {
        EventsDatasource ds = DataManager.getDatasource();
        ds.insertOrParkCrashAnr("{\"timestamp\":1600000000123}", "crash_infos", 5);
        ds.insertOrParkCrashAnr("{\"st\":1600000000456}", "anr_infos", 5);
        assertTrue(ds.getEventsByType("crash_infos").isEmpty());

        ds.insertOrParkCrashAnr("{}", "request_infos", 7);
        // A second ordinary insert must not write the parked records again.
        ds.insertOrParkCrashAnr("{}", "request_infos", 8);
        List<MEvent> crashes = ds.getEventsByType("crash_infos");
        assertEquals(1, crashes.size());
        assertEquals(1600000000123L, crashes.get(0).getTimestamp());
        List<MEvent> anrs = ds.getEventsByType("anr_infos");
        assertEquals(1, anrs.size());
        assertEquals(1600000000456L, anrs.get(0).getTimestamp());
        // Two request_infos rows plus one crash and one ANR.
        assertEquals(4, ds.getEventsCount());
        // only the emptied key list is left in the preferences
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ixnodor.sdk.mobile.crash_anr", 0).getAll().size());
    }
}
