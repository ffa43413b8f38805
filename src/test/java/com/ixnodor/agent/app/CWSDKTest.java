/*
 * Checks, under Robolectric, that the application built from the manifest has already started the
 * agent. The stored context must be the test application and the launch flag must be 1. The
 * session holder must have a non-empty id whose startup time equals AppProcessor's start time.
 * Finishing that session twice must leave exactly one session_infos row carrying the id.
 */
package com.ixnodor.agent.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.MEvent;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.mobile.view.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CWSDKTest {

    /** MyApplication, created from the manifest, has started the agent with a launch session. */
    @Test
    public void appStartsAgent() {
        assertEquals(RuntimeEnvironment.getApplication(), CWSDK.getAppContext());
        assertEquals(1, ViewManager.getAppIsLaunch());
        SessionProcessor session = SessionProcessor.getInstance();
        String id = session.getSessionId();
        assertFalse(id.isEmpty());
        assertEquals(AppProcessor.getStartTime(), session.getSessionStartup());

        // The second call must store nothing, or the count of 1 below fails.
        session.finishSession(true);
        session.finishSession(true);
        List<MEvent> rows = DataManager.getDatasource().getEventsByType("session_infos");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getEvent().contains("\"session_id\":\"" + id + "\""));
    }
}
