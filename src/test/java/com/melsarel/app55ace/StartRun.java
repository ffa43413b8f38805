package com.melsarel.app55ace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.config.SPConfig;
import com.ixnodor.collector.Collector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as its manifest says (MyApplication starts the agent), shows MainActivity, lets the
 * user leave it and the upload interval pass, and prints what the collector stand-in received.
 * Run: mvn -B test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Collector collector = new Collector(0);
        collector.start();
        SPConfig.getInstance(app).saveDomainAndAppKey(collector.getUrl(), "YOUR_CWSDK_APP_KEY");
        SPConfig.getInstance(app).parseDomainAndAppKey();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // section parts

        controller.pause().stop();
        // The records of the left view and session are stored off the main thread: let them land.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(ConfigModel.getInstance().getDataSendInterval() + 1000));
        for (int i = 0; i < 100 && collector.getBodies().isEmpty(); i++) {
            Thread.sleep(100);
        }
        for (String body : collector.getBodies()) {
            System.out.println("START RUN envelope: " + body);
        }
        collector.stop();
    }
}
