/*
 * Tests two groups of CrashUtil helpers. The first test writes a sample native tombstone and
 * checks fileRead's per-section map, fileRead2's joined cStack and signal, printCStack's log
 * output and strTrim. The second builds throwables with chosen frame counts and method-name
 * lengths through withFrames. It checks the limits joinStackTrace keeps on frame count, total
 * length and over-long frames, reading the text the ExceBean's printer gathered. Both readers join
 * section lines with "||".
 */
package com.ixnodor.agent.app.mobile.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tombstoneIsReadAndPrinted() throws Exception {
        File tombstone = tmp.newFile("tombstone_00");
        Files.write(tombstone.toPath(), String.join("\n",
                "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***",
                "Build fingerprint: 'test/app:15/1:user'",
                "pid: 4242, tid: 4242, name: main  >>> com.melsarel.app55ace <<<",
                "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0",
                "",
                "backtrace:",
                "    #00 pc 0001a2b4  libnative.so (crash+12)",
                "    #01 pc 0001a300  libnative.so (main+8)",
                "build id:",
                "    libnative.so (BuildId: abc123)",
                "java stacktrace:",
                "    at com.melsarel.app55ace.MainActivity.onCreate(MainActivity.java:12)",
                "logcat:",
                "    E/native: about to crash").getBytes());
        String path = tombstone.getPath();

        Map<String, String> sections = CrashUtil.fileRead(path);
        // jThreadName is the word after "name:" on the pid line, ending at the spaces before
        // ">>>".
        assertEquals("main", sections.get("jThreadName"));
        // fileRead cuts the signal line before ", fault addr"; fileRead2's signal below keeps it
        // whole.
        assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)", sections.get("signal"));
        // Each line under a section header keeps its leading spaces and gets "||" after it, keyed
        // by the header text itself.
        assertEquals("    #00 pc 0001a2b4  libnative.so (crash+12)||    #01 pc 0001a300  libnative.so (main+8)||",
                sections.get("backtrace:"));
        assertEquals("    libnative.so (BuildId: abc123)||", sections.get("build id:"));
        assertEquals("    at com.melsarel.app55ace.MainActivity.onCreate(MainActivity.java:12)||",
                sections.get("java stacktrace:"));
        assertEquals("    E/native: about to crash||", sections.get("logcat:"));

        // cStack joins the header lines from Build fingerprint on with the backtrace and build id
        // sections, putting "&&" before each section header; the star line, blank line, java
        // stacktrace and logcat are left out.
        Map<String, String> joined = CrashUtil.fileRead2(path);
        assertEquals("Build fingerprint: 'test/app:15/1:user'||"
                + "pid: 4242, tid: 4242, name: main  >>> com.melsarel.app55ace <<<||"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0||"
                + "&&backtrace:||    #00 pc 0001a2b4  libnative.so (crash+12)||"
                + "    #01 pc 0001a300  libnative.so (main+8)||&&build id:||    libnative.so (BuildId: abc123)||",
                joined.get("cStack"));
        assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0", joined.get("signal"));

        ShadowLog.clear();
        CrashUtil.printCStack(path);
        // printCStack logs the backtrace section with CR LF line ends in place of "||".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(
                "backtrace:\r\n    #00 pc 0001a2b4  libnative.so (crash+12)\r\n")));

        // Only spaces are trimmed, at both ends; tabs stay.
        assertEquals("\tx\t", CrashUtil.strTrim("  \tx\t "));
        // An all-space string gives "".
        assertEquals("", CrashUtil.strTrim("   "));
    }

    /** A throwable with count frames "at C.mmm(C.java:i)", the method name methodLength long. */
    private static Throwable withFrames(String message, Throwable cause, int count, int methodLength) {
        // Frame i reads C.mmm(C.java:i) for a method length of 3, since its line number is its
        // index.
        Throwable t = new Throwable(message, cause);
        char[] method = new char[methodLength];
        Arrays.fill(method, 'm');
        StackTraceElement[] frames = new StackTraceElement[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new StackTraceElement("C", new String(method), "C.java", i);
        }
        t.setStackTrace(frames);
        return t;
    }

    @Test
    public void joinStackTraceLimits() {
        // At most 101 frames, and the walk ends there, without the cause.
        ExceBean ee = new ExceBean();
        // 150 frames with a cause, to see both the frame cap and that the cause is not reached.
        CrashUtil.joinStackTrace(withFrames("deep", new Throwable("cause"), 150, 3), ee);
        String text = ee.getPrinter().toString();
        // Each frame text holds "at C." once, 5 characters, so the removed length divided by 5
        // counts frames: 101 of the 150.
        assertEquals(101, (text.length() - text.replace("at C.", "").length()) / 5);
        assertFalse(text.contains("Caused by"));

        // Past 10240 characters no further frame or cause is written.
        ee = new ExceBean();
        // Each frame is about 167 characters ("at C." 5 + 150 + "(C.java:NN)" 11 + "||" 2), so 100
        // frames would pass 10240 well before the end.
        CrashUtil.joinStackTrace(withFrames("long", new Throwable("cause"), 100, 150), ee);
        int length = ee.getPrinter().length();
        // Writing stops after the frame that crosses 10240, so the overshoot is under one frame,
        // hence the 200 margin.
        assertTrue(length > 10240 && length < 10240 + 200);
        assertFalse(ee.getPrinter().toString().contains("Caused by"));

        // A frame over 200 characters ends its throwable's frames; the cause still follows.
        Throwable top = withFrames("top", withFrames("cause", null, 1, 3), 3, 3);
        StackTraceElement[] frames = top.getStackTrace();
        // Replaces the middle frame with one whose method name alone is 200 characters.
        frames[1] = withFrames("", null, 1, 200).getStackTrace()[0];
        top.setStackTrace(frames);
        ee = new ExceBean();
        CrashUtil.joinStackTrace(top, ee);
        // Only frame 0 is written: the long frame 1 stops the top's frames, so frame 2 is skipped
        // too, and the cause follows after "Caused by: ||".
        assertEquals("java.lang.Throwable: top||at C.mmm(C.java:0)||Caused by: ||"
                + "java.lang.Throwable: cause||at C.mmm(C.java:0)||", ee.getPrinter().toString());
    }
}
