package com.ixnodor.agent.app.util;

import android.content.Context;

import com.ixnodor.agent.app.db.EventsDatasource;
import com.ixnodor.agent.app.db.MUserId;

/**
 * The device's id, kept in the userid table: read when stored, otherwise made once and stored.
 * The value is the same id.
 */
public class DeviceUUIDProcessor {
    private final String uuid;
    private final String value;

    public DeviceUUIDProcessor(Context context) {
        EventsDatasource datasource = new EventsDatasource(context);
        datasource.open();
        MUserId stored = datasource.getUserId();
        // A stored row with an empty uuid counts as none, and a new id is made.
        if (stored != null && !StringUtil.isEmpty(stored.getUuid())) {
            uuid = stored.getUuid();
            // The stored value is taken as it is, even if it differs from the uuid.
            value = stored.getVal();
        } else {
            uuid = StringUtil.getUniqueID();
            value = uuid;
            // Stored so later starts read the same id.
            datasource.userIdInsert(uuid, value);
        }
        datasource.close();
    }

    public String getDeviceUuid() {
        return uuid;
    }

    public String getDeviceValue() {
        return value;
    }
}
