/*
 * Points CLog at a log folder inside a temporary directory, logs one formatted message, and polls
 * up to 100 × 50 ms for that day's file to contain it. The file name comes from
 * millisToStringFilename with the yyyy-MM-dd pattern.
 */
package com.ixnodor.agent.app.log;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFileLog() throws Exception {
        File dir = new File(tmp.getRoot(), "log");
        CLog.initLogger(new CLogConfig(false, true, dir.getPath()));
        CLog.i("hello %s", "file");
        File day = new File(dir, CFileThread.millisToStringFilename(System.currentTimeMillis(), "yyyy-MM-dd") + ".txt");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("hello file"); i++) {
            Thread.sleep(50);
            text = day.exists() ? new String(Files.readAllBytes(day.toPath()), "UTF-8") : "";
        }
        // The entry holds the level and tag, then CR LF, then "User Message:" with %s filled in.
        assertTrue(text, text.contains("[INFO][[IXNODOR]]: \r\nUser Message: hello file"));
    }
}
