/*
 * Watches the main thread through an ANRWatchDog and acts only when it reports a real ANR, not a
 * shorter block. In that case a background thread polls the ActivityManager until this process
 * shows up as NOT_RESPONDING. It then flattens the long message, every thread's stack and the
 * main-thread stack into strings that use "<br>" as the line break and have their double quotes
 * escaped. These go into an MAnrBean that is written to SQLite, after which the current view is
 * stopped, the saved quit-view preferences are cleared and the session is finished. The processid
 * field limits collection to one run per process ID.
 */
package com.ixnodor.agent.app.mobile.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.config.SPQuitView;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.MAnrBean;
import com.ixnodor.agent.app.mobile.h5.H5Util;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.mobile.view.ViewManager;
import com.ixnodor.agent.app.mobile.view.ViewProcessor;
import com.ixnodor.agent.app.util.CWUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnrListener {
    public static String ANR_TRACE_PATH = "";
    private static String ANR_PATH = "/data/anr/";
    /**
     * Prefix written before each thread's name in getAllThreadInfo, so that each thread section in
     * the all-threads text starts with it.
     */
    private static String START_PRE = "&&";
    /**
     * Every captured text uses this separator in place of newlines, and anrInfo splits anrthread
     * on it, so both sides must use the same value.
     */
    private static String LINE = "<br>";
    /**
     * Volatile because the setter can run on any thread while anrInfo reads the field on the
     * polling thread.
     */
    private static volatile CWSDK.AnrHandleCallback anrHandleCallback;

    ANRWatchDog anrWatchDog = new ANRWatchDog(3000, 5000);

    private ActivityManager mActivityManager = null;
    private Context mContext = null;
    //anr上一次所保存的进程id
    private int processid = -100;

    public AnrListener(Context context) {
        this.mContext = context;
        // getProcessErrorStateInfo depends on this manager, so the listener needs a Context before
        // start is called.
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static void setAnrHandleCallback(CWSDK.AnrHandleCallback anrCallback) {
        anrHandleCallback = anrCallback;
    }

    public void start() {
        // Of the two listener callbacks, the three-argument one drives collection and the
        // one-argument one only logs the blocking cause.
        anrWatchDog.setIgnoreDebugger(true).setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                try {
                    // If the error has no cause, getCause returns null and the resulting
                    // NullPointerException is caught and logged below.
                    CLog.e("block cause: " + Arrays.toString(error.getCause().getStackTrace()));
                } catch (Exception e) {
                    e.printStackTrace();
                    CLog.e("onAppNotResponding exception : " + e.toString());
                }
            }

            @Override
            public void onAppNotResponding(final boolean isAnr, final int cost, final ANRError error) {
                try {
                    String type;
                    if (isAnr) {
                        type = "anr";
                        CLog.i("found anr, start to process!");
                        CLog.i("block type = [%s] \nblock cost = [%s]ms", type, cost);
                    } else {
                        type = "block";
                        CLog.i("found block, start to process!");
                        CLog.i("block type = [%s]\nblock cost = [%s]ms", type, cost);
                    }
                    //仅在为ANR且本进程尚未处理过时才采集
                    if (!isAnr || processid == android.os.Process.myPid()) {
                        return;
                    }
                    // The pid is stored before the thread starts, so a second ANR report arriving
                    // while the first poll is still running is also skipped.
                    processid = android.os.Process.myPid();
                    // getAnrInfo returns false until the system lists this process as not
                    // responding. It is tried once at once and then every 500 ms for up to 90 s.
                    // For example, an entry that appears at 2.2 s is picked up on the fifth retry,
                    // at about 2.5 s. An interrupted sleep is ignored and polling continues.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            long end = System.currentTimeMillis();
                            boolean ret = getAnrInfo();
                            while (!ret && end - start <= 90 * 1000) {//90s内
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {

                                }
                                end = System.currentTimeMillis();
                                CLog.i("ANR Waiting!");
                                ret = getAnrInfo();
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    CLog.e("Exception = ", e);
                }
            }
        });
        anrWatchDog.start();
    }

    /**
     * Returns true when polling should stop, either because a record was built or because
     * collection is switched off. Returns false when no matching entry exists yet or its longMsg
     * is null.
     */
    private boolean getAnrInfo() {
        ActivityManager.ProcessErrorStateInfo errorInfo = getProcessErrorStateInfo();
        if (errorInfo != null) {
            // When isCollect(2) is false the session is still finished, and true ends the polling
            // without storing any record.
            if (!ConfigModel.getInstance().isCollect(2)) {
                CLog.i("ANR Monitor Switch closed.");
                SessionProcessor.getInstance().finishSession(true);
                return true;
            }
            if (errorInfo.longMsg != null) {
                CLog.i("Anr begin...");
                final String anrid = StringUtil.getUniqueID();
                CLog.e("ANR longMsg : \n" + errorInfo.longMsg);
                CLog.e("ANR shortMsg : " + errorInfo.shortMsg);
                CLog.e("UI Thread StackTrace : \n" + CWUtil.printStackTrace(Looper.getMainLooper().getThread().getStackTrace()));
                // Newlines become LINE first, and replaceString then escapes the double quotes.
                String longmsg = errorInfo.longMsg.replace("\n", LINE);
                String anrlogcat = replaceString(longmsg);
                String allthread = replaceString(getAllThreadInfo());
                //当前所在的线程
                String anrthread = errorInfo.shortMsg + LINE + replaceString(getUIThreadTrace());
                String anrtrace = "";
                anrInfo(anrid, anrlogcat, allthread, anrthread, anrtrace);
                return true;
            } else {
                CLog.e("ANR longMsg is null.");
            }
        }
        return false;
    }

    public void anrInfo(String anrid, String logcat, String allthread, String anrthread, String anrtrace) {
        MAnrBean mae = new MAnrBean();
        mae.setAnrID(anrid);
        mae.setSubmitTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
        // With limit 3 the split gives at most three parts. Because anrthread contains LINE right
        // after shortMsg, temp[1] always exists. For example, "Input dispatching timed out
        // (x)<br>at com.a.B.c(B.java:5)<br>  at ..." gives temp[0] = "Input dispatching timed out
        // (x)" and temp[1] = "at com.a.B.c(B.java:5)". If the UI trace is empty, temp[1] is "".
        String[] temp = anrthread.split(LINE, 3);
        String sdesc = temp[0];
        // The short description is the title cut by parseAnrTitle, plus the first app frame of the
        // main thread, each followed by LINE.
        String shortDesc = parseAnrTitle(sdesc) + LINE + temp[1] + LINE;
        mae.setShortDesc(shortDesc);
        mae.setAnrType("");
        mae.setAnrLogcat(logcat);
        mae.setAllThread(allthread);
        mae.setAnrThread(anrthread);
        mae.setAnrTrace(anrtrace);
        mae.setSn(android.os.Build.SERIAL);
        mae.setRom(android.os.Build.VERSION.INCREMENTAL);

        mae.setWeb_url(H5Util.web_url.equals("") ? "" : H5Util.web_url);
        mae.setEvent_id(ViewManager.getCurrEventId());
        mae.setView_id(ViewManager.getCurrViewId());
        mae.setTarget_name(ViewManager.getCurrViewName());
        // Whatever map the host app's callback returns is wrapped in a JSONObject as extra info.
        if (anrHandleCallback != null)
            mae.setExtra_info(new JSONObject(anrHandleCallback.onAnrHandleExtraData()));

        // The record is stored first, and only then are the view stopped, the quit-view
        // preferences cleared and the session finished.
        DataManager.insertToSqlite(mae);
        ViewProcessor.onStopEnter(null, ViewManager.getCurrViewName(), "N");
        SPQuitView.getInstance(CWSDK.getAppContext()).clearSP();
        SessionProcessor.getInstance().finishSession(true);
    }


    /**
     * 获取ANR 进程错误信息
     * @return
     */
    public ActivityManager.ProcessErrorStateInfo getProcessErrorStateInfo() {
        // Returns the first NOT_RESPONDING entry of this process.
        List<ActivityManager.ProcessErrorStateInfo> errorInfos = mActivityManager.getProcessesInErrorState();
        // getProcessesInErrorState can return null when no process is in an error state, and that
        // case is treated as not found.
        if (errorInfos == null) {
            return null;
        }
        for (ActivityManager.ProcessErrorStateInfo errorInfo : errorInfos) {
            // Entries from other processes, and crash entries of this process, are passed over.
            if (errorInfo.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                    && errorInfo.pid == android.os.Process.myPid()) {
                return errorInfo;
            }
        }
        return null;
    }


    /**
     * 获取所有线程信息
     * <br>{@link Thread#getAllStackTraces()}
     *
     * @return string
     */
    public String getAllThreadInfo() {
        // Output has the form "&&main:<br>  at a.B.c(B.java:1)<br>" for each thread. Threads with
        // a null or empty stack get no header at all, and blank frame strings are skipped.
        Map<Thread, StackTraceElement[]> mapTraces = Thread.getAllStackTraces();
        if (mapTraces == null) return "";
        StringBuilder sb = new StringBuilder();
        Iterator iterator = mapTraces.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            StackTraceElement[] stackTrace = (StackTraceElement[]) entry.getValue();
            if (stackTrace == null || stackTrace.length == 0) continue;
            sb.append(START_PRE + ((Thread) entry.getKey()).getName() + ":" + LINE);
            for (StackTraceElement element : stackTrace) {
                String element_msg = element.toString();
                if (element_msg.trim().equals("")) continue;
                sb.append("  at " + element.toString()).append(LINE);
            }
        }
        return sb.toString();
    }

    /**
     * 获取主线程堆栈
     * @return
     */
    public String getUIThreadTrace() {
        try {
            StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
            StringBuffer sb = new StringBuffer();
            boolean hasApp = false;
            // Leading frames whose text starts with "java." are dropped up to the first other
            // frame. That frame and every frame after it are kept, including later java.* frames.
            // For example, [java.lang.Object.wait, com.a.B.c, java.lang.Thread.run] gives "at
            // com.a.B.c<br>  at java.lang.Thread.run<br>".
            for (int index = 0; index < stackTrace.length; index++) {
                if (!hasApp) {
                    String element_temp = stackTrace[index].toString();
                    if (!element_temp.startsWith("java.")) {
                        sb.append("at ").append(stackTrace[index].toString()).append(LINE);
                        hasApp = true;
                    }
                } else {
                    sb.append("  at ").append(stackTrace[index].toString()).append(LINE);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            CLog.e("Exception = ", e);
            return "";
        }
    }

    /**
     * 解析ANR标题
     * @param msg
     * @return
     */
    private String parseAnrTitle(String msg) {
        String str = msg;
        // The title is cut before its first "(". If it is still longer than 96 characters, only
        // the first 80 are kept and "..." is added. A 90-character title stays whole, while a
        // 100-character one becomes 83 characters.
        int index = str.indexOf("(");
        if (index != -1)
            str = msg.substring(0, index);
        if (str.length() > 96)
            str = str.substring(0, 80) + "...";
        return str;
    }


    private String replaceString(String msg) {
        // Each " becomes \" so the text can sit inside a quoted JSON string, and null is passed
        // through unchanged.
        if (msg != null)
            return msg.replace("\"", "\\\"");
        else
            return null;
    }

}
