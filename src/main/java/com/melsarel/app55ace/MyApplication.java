/*
 * Reports app start-up to the ixnodor agent: attachBaseContext signals the start before the base
 * context is attached, and onCreate signals creation, then starts CWSDK with logging enabled,
 * before the platform's own onCreate runs.
 */
package com.melsarel.app55ace;

import android.app.Application;
import android.content.Context;

import com.ixnodor.agent.app.CWSDK;
import com.ixnodor.agent.app.mobile.app.AppProcessor;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        AppProcessor.appCreateStart(this,null);
        CWSDK.withAppKey("YOUR_CWSDK_APP_KEY", "https://apm-int.ixnodor.com")
                .enableLogging(true)
                .start(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void attachBaseContext(Context base) {
        AppProcessor.appAttachStart();
        super.attachBaseContext(base);
    }
}
