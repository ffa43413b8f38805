package com.ixnodor.agent.app.util;

import android.content.Context;

// SKELETON
public class DeviceUUIDProcessor {
    public DeviceUUIDProcessor(Context context) { }
    public String getDeviceUuid() { return ""; }
    public String getDeviceValue() { return ""; }
}
