/*
 * Tests, end to end, the recording of uncaught Java crashes and of handled exceptions reported
 * through CustomException. A thread is made to throw, and the default handler stores a crash_infos
 * record. The stored helper makes an ordinary insert so parked records are written, then reads
 * them back. Checks cover the record's fields and the startup_infos record the crash closes. They
 * also cover passing the exception on to the handler that was installed before, and the crash
 * callback's two extra-data hooks. A crash with collection turned off by any of three switches
 * must store nothing but still finish the session. The ConfigModel singleton and CrashManager's
 * static callback are shared, so tearDown restores them; the switch test also calls it between
 * cases.
 */
package com.ixnodor.agent.app.mobile.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.MEvent;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {
    private final ConfigModel config = ConfigModel.getInstance();

    @After
    public void tearDown() {
        config.setOpenCrash(true);
        config.setOpenAll(true);
        config.setSdkExpired(false);
        CrashManager.setCrashHandleCallback(null);
    }

    /** Throws on a new thread and waits for it, so the default handlers have run. */
    private static void crashOnThread(RuntimeException ex) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw ex;
        });
        thread.start();
        // join returns only once the thread has ended, and the uncaught exception handler runs on
        // that thread before it ends.
        thread.join();
    }

    /** Crash records wait in preferences until the next ordinary insert, which this is. */
    private static List<MEvent> stored(String type) {
        // The flush row is the ordinary insert that writes parked records; its own type is
        // "flush", so the type query never counts it.
        DataManager.getDatasource().insertOrParkCrashAnr("{}", "flush", 0);
        return DataManager.getDatasource().getEventsByType(type);
    }

    @Test
    public void threadThatThrowsIsRecordedAndPassedOn() throws Exception {
        crashOnThread(new IllegalStateException("boom"));
        List<MEvent> rows = stored("crash_infos");
        assertEquals(1, rows.size());
        JSONObject crash = new JSONObject(rows.get(0).getEvent());
        assertEquals("java.lang.IllegalStateException", crash.getString("crash_name"));
        // The top frame is where the exception was constructed, in this test method, not in the
        // lambda that threw it.
        assertEquals(JavaCrashTest.class.getName(), crash.getString("class_name"));
        assertEquals("threadThatThrowsIsRecordedAndPassedOn", crash.getString("method_name"));
        assertTrue(crash.getString("track_details").startsWith("java.lang.IllegalStateException: boom||at "));
        assertEquals("1.0.27", crash.getString("crash_app_version"));
        // The row's timestamp equals the record's own timestamp field.
        assertEquals(crash.getLong("timestamp"), rows.get(0).getTimestamp());
        // The crash came during the launch, which it ends with flag 1.
        List<MEvent> startups = stored("startup_infos");
        assertEquals(1, startups.size());
        JSONObject startup = new JSONObject(startups.get(0).getEvent());
        // A shared start_id ties the crash to the launch it interrupted.
        assertEquals(crash.getString("start_id"), startup.getString("start_id"));
        assertEquals(1, startup.getInt("flag"));

        // The handler JavaCrash replaced still gets the crash.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            // The new JavaCrash picks up the handler set just above and must pass the crash on to
            // it after recording.
            new JavaCrash();
            RuntimeException again = new RuntimeException("again");
            crashOnThread(again);
            assertEquals(Collections.singletonList(again), passedOn);
        } finally {
            // Puts back the handler found before, so later tests keep the agent's handler.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        // Both crashes are stored, the first through the agent's installed handler, the second
        // through the JavaCrash made here.
        assertEquals(2, stored("crash_infos").size());
    }

    @Test
    public void crashCallbackExtraDataLandsInRecord() throws Exception {
        List<String> seen = new ArrayList<>();
        CrashManager.setCrashHandleCallback(new CWSDK.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int type, String name, String details) {
                seen.add(type + " " + name);
                return Collections.singletonMap("user", "u1");
            }

            @Override
            public String onCrashHandleStart2GetExtraDatas(int type, String name, String details) {
                return "cart=3";
            }
        });
        crashOnThread(new IllegalArgumentException("bad"));
        JSONObject crash = new JSONObject(stored("crash_infos").get(0).getEvent());
        // The callback runs once, with type 1 and the exception's class name for this uncaught
        // crash.
        assertEquals(Collections.singletonList("1 java.lang.IllegalArgumentException"), seen);
        assertEquals("u1", crash.getJSONObject("extra_message").getString("user"));
        assertEquals("cart=3", crash.getString("user_extra_message"));
    }

    @Test
    public void collectionOffRecordsNothingButFinishesSession() throws Exception {
        // Each switch is tried alone: tearDown turns all three back on before the next one is
        // changed.
        Runnable[] switchesOff = {() -> config.setOpenCrash(false), () -> config.setOpenAll(false),
                () -> config.setSdkExpired(true)};
        for (Runnable off : switchesOff) {
            tearDown();
            off.run();
            // Opens a session for the crash to finish; the session_infos count is taken before the
            // crash.
            SessionProcessor.getInstance().openSession();
            int sessions = stored("session_infos").size();
            crashOnThread(new IllegalStateException("off"));
            assertEquals(0, stored("crash_infos").size());
            // One more session row, though no crash row was stored.
            assertEquals(sessions + 1, stored("session_infos").size());
        }
    }

    @Test
    public void handledExceptionStoresCallerClassAndMethod() throws Exception {
        // Class and method come from the arguments, not the stack, so line_num stays empty;
        // crash_name is the first argument.
        CustomException.setCustomException("checkout", new IllegalStateException("handled"),
                "com.melsarel.app55ace.Cart", "pay");
        List<MEvent> rows = stored("crash_infos");
        assertEquals(1, rows.size());
        JSONObject crash = new JSONObject(rows.get(0).getEvent());
        assertEquals("com.melsarel.app55ace.Cart", crash.getString("class_name"));
        assertEquals("pay", crash.getString("method_name"));
        assertEquals("", crash.getString("line_num"));
        assertEquals("checkout", crash.getString("crash_name"));
    }
}
