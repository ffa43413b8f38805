package com.ixnodor.agent.app.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.db.EventsDatasource;
import com.ixnodor.agent.app.db.MEvent;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.BaseBean;
import com.ixnodor.agent.app.mobile.bean.MBasicBean;
import com.ixnodor.agent.app.util.DeviceUtil;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.ThreadPoolUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stores the SDK's records in SQLite and uploads them to the data server.
 */
public class DataManager {
    /**
     * Rows past 500 wait for later rounds.
     */
    private static final int UPLOAD_LIMIT = 500;
    private static volatile EventsDatasource datasource;
    /**
     * Only the timing runs on the main looper; uploads run on the thread pool.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every send interval, hands an upload to the thread pool (no network on the main thread).
     */
    private static final Runnable SEND_TASK = new Runnable() {
        @Override
        public void run() {
            ThreadPoolUtil.addThreadPoolTask(new Runnable() {
                @Override
                public void run() {
                    upload();
                }
            });
            // Reschedules itself, reading the interval again each round.
            handler.postDelayed(this, ConfigModel.getInstance().getDataSendInterval());
        }
    };

    public static void init(Context context) {
        EventsDatasource ds = new EventsDatasource(context.getApplicationContext());
        // Opened before it is published, so other threads never see an unopened datasource.
        ds.open();
        datasource = ds;
        // A second init replaces the pending timer instead of adding one. The first upload comes
        // one interval later.
        handler.removeCallbacks(SEND_TASK);
        handler.postDelayed(SEND_TASK, ConfigModel.getInstance().getDataSendInterval());
    }

    public static EventsDatasource getDatasource() {
        return datasource;
    }

    /**
     * Stores the record off the caller's thread.
     */
    public static void insert(final BaseBean bean) {
        ThreadPoolUtil.addThreadPoolTask(new Runnable() {
            @Override
            public void run() {
                insertToSqlite(bean);
            }
        });
    }

    /**
     * Stores the record now, on the caller's thread.
     */
    public static void insertToSqlite(BaseBean bean) {
        if (datasource == null || bean == null) {
            return;
        }
        CLog.i("insert %s", bean.getLogMark());
        datasource.insertOrParkCrashAnr(bean.toString(), bean.getBeanProName(), bean.getEffectiveTime());
    }

    /**
     * Drops rows older than the data period, sends the oldest stored rows in one envelope to the
     * data domain and deletes them once the server answers 2xx. Nothing while collection is off
     * (licence expired or global switch). True when rows were sent.
     */
    static synchronized boolean upload() {
        ConfigModel config = ConfigModel.getInstance();
        EventsDatasource ds = datasource;
        if (ds == null || !config.isCollecting()) {
            return false;
        }
        // E.g. at time T with the default period, rows older than T − 3600000 are deleted.
        ds.deleteEventsByTime(IxnodorTimer.getIxnodorTimeMilli() - config.getDataPeriod());
        List<MEvent> events = ds.getEvents(UPLOAD_LIMIT);
        if (events.isEmpty()) {
            return false;
        }
        MBasicBean mb = new MBasicBean();
        mb.setApp_key(config.getAppKey());
        mb.setUid(DeviceUtil.getDeviceUUID());
        mb.setDev_val(DeviceUtil.getDeviceUUIDValue());
        mb.setResolution(DeviceUtil.getScreen());
        mb.setDevice_type(DeviceUtil.getDeviceType());
        mb.setRoot(DeviceUtil.getOsRoot());
        mb.setCpu_model(DeviceUtil.getCpuModel());
        mb.setCpu_arch(DeviceUtil.getCpuArch());
        mb.setOs(DeviceUtil.getOs());
        mb.setOrientation(DeviceUtil.getOrientation());
        mb.setDevice_name(DeviceUtil.getDeviceName());
        mb.setDevice_version(DeviceUtil.getDeviceVersion());
        // Set before addList, which gives the envelope a crash's own app version.
        mb.setVersion(DeviceUtil.getAppVersion());
        mb.setPackageName(DeviceUtil.getAppPackageName());
        mb.setOperator(DeviceUtil.getOperator());
        mb.setIs_new(DeviceUtil.getIsNew());
        mb.setChannel(DeviceUtil.getChannel());
        mb.setCurrent_time(IxnodorTimer.getIxnodorTimeMilli());
        for (MEvent event : events) {
            mb.addList(mb, event.getType(), event.getEvent());
        }
        // The data domain must be a full URL with a scheme. Otherwise URL throws and post returns
        // -1.
        int code = post(config.getDataDomain(), mb.toString());
        CLog.i("upload %d records to [%s]: %d", events.size(), config.getDataDomain(), code);
        // 200–299 pass (204/100 = 2). A failed request gives -1/100 = 0, so the rows stay for a
        // later round.
        if (code / 100 != 2) {
            return false;
        }
        ds.deleteEventsById(events.get(events.size() - 1).get_id());
        return true;
    }

    /**
     * POSTs the JSON body; the response code, or -1 when the request fails.
     */
    private static int post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 15 s to read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The stream is closed before getResponseCode reads the answer.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            CLog.e("upload failed: ", e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
