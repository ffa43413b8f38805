/*
 * Robolectric test that takes MainActivity through create, start and resume, then checks the
 * current view, activity context and foreground count kept in static state by ViewManager and
 * ViewProcessor. It then pauses and stops the activity and polls the event datasource, because the
 * records are written off the test thread. The counts it expects hold only when MainActivity is
 * the first view shown in the process.
 */
package com.ixnodor.agent.app.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnodor.agent.app.config.SPQuitView;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.EventsDatasource;
import com.ixnodor.agent.app.db.MEvent;
import com.ixnodor.agent.app.mobile.app.AppProcessor;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.melsarel.app55ace.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewProcessorTest {
    private static final String MAIN = MainActivity.class.getName();

    /** The first view ends the launch; leaving it stores its view, the launch and the session. */
    @Test
    public void leavingMainActivityStoresViewAndStartup() throws Exception {
        // setup() runs create, start and resume, so by the next line the first view is current and
        // counted as foreground.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, ViewManager.getAppIsLaunch());
        assertEquals(MAIN, ViewManager.getCurrViewName());
        assertEquals(controller.get(), ViewProcessor.getActivityContext());
        assertEquals(1, ViewProcessor.getForeground());
        assertFalse(H5Util.isExitH5Page);
        String viewId = ViewManager.getCurrViewId();

        // The next start of a killed process closes the view still kept open, flag "N".
        SPQuitView.getInstance(RuntimeEnvironment.getApplication()).closeQuitView();
        // Pause then stop leaves the only shown activity, so the foreground count falls from 1 to
        // 0 and the H5 exit flag is set.
        controller.pause().stop();
        assertEquals(0, ViewProcessor.getForeground());
        assertTrue(H5Util.isExitH5Page);

        EventsDatasource ds = DataManager.getDatasource();
        // Polls up to 50 times at 100 ms, about 5 seconds, for 4 events: 2 view records, 1 startup
        // record and 1 session record.
        for (int i = 0; i < 50 && ds.getEventsCount() < 4; i++) {
            Thread.sleep(100);
        }
        List<MEvent> views = ds.getEventsByType("view_infos");
        assertEquals(2, views.size());
        // Both bodies are joined so the checks pass whichever order the datasource returns the two
        // view records in.
        String both = views.get(0).getEvent() + views.get(1).getEvent();
        assertTrue(both, both.contains("\"view_id\":\"" + viewId + "\",\"view_name\":\"" + MAIN + "\""));
        // One view record is the view closed with flag "N" and duration 0; the other, with flag
        // "Y", is the view just left.
        assertTrue(both, both.contains("\"duration\":0,\"flag\":\"N\"}"));
        assertTrue(both, both.contains("\"flag\":\"Y\"}"));
        List<MEvent> startups = ds.getEventsByType("startup_infos");
        assertEquals(1, startups.size());
        // The startup record must carry the start id currently held by AppProcessor.
        assertTrue(startups.get(0).getEvent().contains("\"start_id\":\"" + AppProcessor.getStartId() + "\""));
        assertTrue(startups.get(0).getEvent().endsWith("\"flag\":0}"));
        assertEquals(1, ds.getEventsByType("session_infos").size());
    }
}
