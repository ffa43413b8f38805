package tmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmokeTest {
    @Test
    public void packageName() throws Exception {
        assertEquals("com.melsarel.app55ace", RuntimeEnvironment.getApplication().getPackageName());
        java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Event4Android.js");
        String s = new String(in.readAllBytes());
        System.out.println("asset: " + s);
        assertEquals("1.0.27", RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.melsarel.app55ace", 0).versionName);
        com.ixnodor.collector.Collector c = new com.ixnodor.collector.Collector(0);
        c.start();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(c.getUrl() + "/x").openConnection();
        conn.setRequestMethod("POST"); conn.setDoOutput(true);
        conn.getOutputStream().write("{\"a\":1}".getBytes());
        assertEquals(200, conn.getResponseCode());
        assertEquals(1, c.getBodies().size());
        c.stop();
    }
}
