/*
 * Checks that the device UUID is made once, that a second processor reads back the same value, and
 * that it is kept as the only row of the userid table.
 */
package com.ixnodor.agent.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;

import com.ixnodor.agent.app.db.MySQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUUIDProcessorTest {

    @Test
    public void uuidMadeOnceAndKept() {
        Application app = RuntimeEnvironment.getApplication();
        String uuid = new DeviceUUIDProcessor(app).getDeviceUuid();
        assertFalse(uuid.isEmpty());
        // A new processor on the same application must find the stored UUID instead of making
        // another one.
        assertEquals(uuid, new DeviceUUIDProcessor(app).getDeviceUuid());
        // Exactly one row shows the second call inserted nothing; that row must hold the returned
        // UUID.
        try (Cursor c = new MySQLiteHelper(app).getReadableDatabase().rawQuery("select uuid from userid", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(uuid, c.getString(0));
        }
    }
}
