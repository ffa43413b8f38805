package com.ixnodor.agent.app.mobile.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands a request body to the real stream unchanged while counting its bytes and keeping the first
 * CountingInputStream.BUFFER_SIZE of them as the request's params. Its listeners are told once:
 * on close, or when a write fails.
 */
public class CountingOutputStream extends OutputStream {
    /**
     * Request bytes go to impl unchanged; this class only observes them.
     */
    private final OutputStream impl;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final List<FinishListener> listeners = new ArrayList<>();
    private long count;
    private boolean finished;

    public CountingOutputStream(OutputStream out) {
        this.impl = out;
    }

    public void addStreamCompleteListener(FinishListener listener) {
        listeners.add(listener);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            impl.write(b, off, len);
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        // Counted only after impl took the bytes, so a failed write is not counted.
        count += len;
        // Keeps only the first BUFFER_SIZE bytes: with 10 bytes of room left and len 25, 10 are
        // kept and the rest pass uncounted in params.
        if (buffer.size() < CountingInputStream.BUFFER_SIZE) {
            buffer.write(b, off, Math.min(len, CountingInputStream.BUFFER_SIZE - buffer.size()));
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            impl.flush();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            impl.close();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        finish(null);
    }

    /**
     * Tells the listeners once; what they do never reaches the caller's write.
     */
    private void finish(Exception e) {
        // A failed write or flush has already told the listeners, so a later close tells them
        // nothing.
        if (finished) {
            return;
        }
        finished = true;
        // An output stream has no response body, hence "". A multi-byte character cut at the limit
        // decodes as a replacement character.
        new FinishEvent(count, e, "", new String(buffer.toByteArray(), StandardCharsets.UTF_8))
                .tell(listeners);
    }
}
