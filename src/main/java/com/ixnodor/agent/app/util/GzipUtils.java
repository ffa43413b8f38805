/*
 * Gunzips bytes held in memory: the array is wrapped in a GZIPInputStream, and
 * H5Util.inputStream2byte turns that stream into the returned bytes.
 */
package com.ixnodor.agent.app.util;

import com.ixnodor.agent.app.mobile.h5.H5Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

    public static byte[] unGZip(byte[] data) throws IOException {
        return H5Util.inputStream2byte(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
