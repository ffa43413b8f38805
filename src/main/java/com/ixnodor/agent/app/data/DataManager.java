package com.ixnodor.agent.app.data;

import android.content.Context;

import com.ixnodor.agent.app.db.EventsDatasource;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.BaseBean;
import com.ixnodor.agent.app.util.ThreadPoolUtil;

/**
 * Stores the SDK's records in SQLite and uploads them to the data server.
 */
public class DataManager {
    private static volatile EventsDatasource datasource;

    public static void init(Context context) {
        EventsDatasource ds = new EventsDatasource(context.getApplicationContext());
        ds.open();
        datasource = ds;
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
        datasource.insert2(bean.toString(), bean.getBeanProName(), bean.getEffectiveTime());
    }
}
