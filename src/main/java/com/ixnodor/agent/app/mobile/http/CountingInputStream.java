package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.util.CWUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hands a response stream's bytes to the caller unchanged while counting them and, when buffering,
 * keeping the first BUFFER_SIZE of them as the response body. Its listeners are told once: when
 * the data ends (end of stream, contentLength bytes read, or close) or when a read fails.
 */
public class CountingInputStream extends InputStream {
    static final int BUFFER_SIZE = 4096;

    private final InputStream impl;
    private final long contentLength;
    // Null when not buffering.
    private final ByteArrayOutputStream buffer;
    private final List<FinishListener> listeners = new ArrayList<>();
    private long count;
    private boolean finished;

    /**
     * For an error stream: buffered when enableBuffering, whatever the status. A null stream is
     * refused (the caller then hands back the unwrapped one).
     */
    public CountingInputStream(InputStream in, boolean enableBuffering, int status) {
        // With contentLength -1, only the end of the stream, close or a failed read can complete
        // this stream.
        this(in, enableBuffering, -1L);
    }

    /**
     * For a response stream: its body is kept only for a 4xx/5xx status; contentLength -1 means
     * unknown.
     */
    public CountingInputStream(InputStream in, long contentLength, int status) {
        this(in, CWUtil.isHttpError(status), contentLength);
    }

    private CountingInputStream(InputStream in, boolean enableBuffering, long contentLength) {
        // A null stream throws NullPointerException here.
        this.impl = Objects.requireNonNull(in);
        this.contentLength = contentLength;
        this.buffer = enableBuffering ? new ByteArrayOutputStream() : null;
    }

    /**
     * A listener added after finish is never told.
     */
    public void addStreamCompleteListener(FinishListener listener) {
        listeners.add(listener);
    }

    /**
     * The bytes kept so far, as UTF-8 text; "" when not buffering.
     */
    public String getBufferAsString() {
        return buffer == null ? "" : new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        try {
            int b = impl.read();
            if (b < 0) {
                finish(null);
            } else {
                count(new byte[]{(byte) b}, 0, 1);
            }
            return b;
        } catch (IOException e) {
            finish(e);
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int n = impl.read(b, off, len);
            if (n < 0) {
                finish(null);
            } else {
                count(b, off, n);
            }
            return n;
        } catch (IOException e) {
            finish(e);
            throw e;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            long skipped = impl.skip(n);
            // Skipped bytes add to the count and can complete the stream, but they are never
            // buffered, so the kept body omits them.
            count(null, 0, skipped);
            return skipped;
        } catch (IOException e) {
            finish(e);
            throw e;
        }
    }

    @Override
    public int available() throws IOException {
        return impl.available();
    }

    @Override
    public void close() throws IOException {
        try {
            impl.close();
        } catch (IOException e) {
            finish(e);
            throw e;
        }
        // This runs only after impl.close succeeded. If the data had already ended, finish is a
        // no-op and the listeners keep the first outcome.
        finish(null);
    }

    /**
     * Counts n bytes (kept from b while buffering, b is null for skipped ones) and completes the
     * stream once the declared length has passed.
     */
    private void count(byte[] b, int off, long n) {
        count += n;
        if (buffer != null && b != null && buffer.size() < BUFFER_SIZE) {
            // At most BUFFER_SIZE bytes are kept. With 4000 kept and n = 200, only 96 are written,
            // and later reads add nothing.
            buffer.write(b, off, (int) Math.min(n, BUFFER_SIZE - buffer.size()));
        }
        // With a contentLength of 1000, reads of 600 and 400 finish the stream at count 1000. The
        // -1 read that follows is then ignored.
        if (contentLength >= 0 && count >= contentLength) {
            finish(null);
        }
    }

    /**
     * Tells the listeners once; what they do never reaches the caller's read.
     */
    private void finish(Exception e) {
        if (finished) {
            return;
        }
        finished = true;
        // count is the total at this moment, and bytes read later are not reported.
        new FinishEvent(count, e, getBufferAsString(), "").tell(listeners);
    }
}
