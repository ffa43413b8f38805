package com.ixnodor.agent.app.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnodor.agent.app.CWSDK;

/**
 * Private key-value store of the SDK, where crash and ANR records wait for the next insert.
 */
public class IxnodorSharedPreferences {
    private static final String NAME = "com.ixnodor.sdk.mobile.crash_anr";
    private static final IxnodorSharedPreferences instance = new IxnodorSharedPreferences();

    public static IxnodorSharedPreferences getInstance() {
        return instance;
    }

    /**
     * Looked up on each call through CWSDK's context, so this works only after CWSDK.start.
     */
    private SharedPreferences sp() {
        return CWSDK.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the value was committed.
     */
    public boolean putString(String key, String value) {
        // commit writes synchronously, so the value is on disk even if the process ends right
        // after.
        return sp().edit().putString(key, value).commit();
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return sp().getString(key, null);
    }
}
