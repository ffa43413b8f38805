package com.ixnodor.agent.app;

import android.app.Application;
import android.content.Context;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.config.SPConfig;
import com.ixnodor.agent.app.config.SPQuitView;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.log.CLogConfig;
import com.ixnodor.agent.app.mobile.session.SessionProcessor;
import com.ixnodor.agent.app.mobile.view.ViewProcessor;
import com.ixnodor.agent.app.util.DeviceUtil;

import java.io.File;
import java.util.Map;

/**
 * Entry point of the agent: CWSDK.withAppKey(appKey, domain).enableLogging(true).start(context).
 */
public class CWSDK {
    private static volatile Context appContext;

    public static Builder withAppKey(String appKey, String domain) {
        return new Builder(appKey, domain);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static class Builder {
        private final String appKey;
        private final String domain;
        private boolean logging = false;

        private Builder(String appKey, String domain) {
            this.appKey = appKey;
            this.domain = domain;
        }

        /**
         * Logs to logcat and to daily files under the app's files folder.
         */
        public Builder enableLogging(boolean enable) {
            this.logging = enable;
            return this;
        }

        public void start(Context context) {
            appContext = context.getApplicationContext();
            CLog.initLogger(new CLogConfig(logging, logging,
                    appContext.getFilesDir() + File.separator + "cwsdk" + File.separator + "log"));
            ConfigModel.getInstance().setAppKey(appKey);
            ConfigModel.getInstance().setDataDomain(domain);
            SPConfig spConfig = SPConfig.getInstance(appContext);
            spConfig.parse(null);
            // A domain and app key saved in the settings override the ones given here.
            spConfig.parseDomainAndAppKey();
            DeviceUtil.deviceInit(appContext);
            DataManager.init(appContext);
            SPQuitView.getInstance(appContext).closeQuitView();
            SessionProcessor.getInstance().openSession();
            ((Application) appContext).registerActivityLifecycleCallbacks(ViewProcessor.newInstance());
            CLog.i("CWSDK started, app key [%s], domain [%s]", ConfigModel.getInstance().getAppKey(),
                    ConfigModel.getInstance().getDataDomain());
        }
    }

    public interface AnrHandleCallback {
        Map<String, String> onAnrHandleExtraData();
    }

    public interface CrashHandleCallback {
        Map<String, String> onCrashHandleStart(int crashType, String crashName, String crashDetails);

        String onCrashHandleStart2GetExtraDatas(int crashType, String crashName, String crashDetails);
    }
}
