/*
 * Tests NIOSocketProcessor's SocketChannel wrappers against an echo server on 127.0.0.1. Each
 * tracked channel stores socket_infos records sharing one sock_id, with socket_status "0" to "4"
 * for the create, connect, send, receive and close steps in the test name's order. A failed open
 * gets a record with an empty status. Records are stored asynchronously and read by polling until
 * an exact count is reached. Socket collection is switched on before each test and off after, when
 * the echo server is closed.
 */
package com.ixnodor.agent.app.mobile.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.db.MEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NIOSocketProcessorTest {
    private ServerSocket server;
    /**
     * Bound address and port of the echo server, used as the target of every connect.
     */
    private InetSocketAddress echo;

    @Before
    public void startEchoServer() throws IOException {
        // The switch lives in the shared ConfigModel, so stop turns it off again.
        ConfigModel.getInstance().setOpenSocket(true);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        echo = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
        // The accept loop runs on its own thread, with one echo thread per client that copies
        // bytes back until EOF. Closing the server makes accept throw, which ends the loop.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream()) {
                            byte[] b = new byte[1024];
                            for (int n; (n = in.read(b)) > 0; ) {
                                c.getOutputStream().write(b, 0, n);
                            }
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    @After
    public void stop() throws IOException {
        ConfigModel.getInstance().setOpenSocket(false);
        server.close();
    }

    @Test
    public void exchangeRecordsCreateConnectSendReceiveClose() throws Exception {
        // Resolving through SocketProcessor fills DNSMap for this host; the connect record is
        // expected to carry that time as dns_time.
        InetAddress address = SocketProcessor.getAllByName("127.0.0.1")[0];
        SocketChannel ch = NIOSocketProcessor.open(new InetSocketAddress(address, echo.getPort()));
        assertEquals(5, NIOSocketProcessor.write(ch, ByteBuffer.wrap("hello".getBytes())));
        assertEquals("hello", readBack(ch, 5));
        int localPort = ch.socket().getLocalPort();
        NIOSocketProcessor.close(ch);
        // close must drop the channel from the tracking map.
        assertFalse(NIOSocketProcessor.mNIOEventMap.containsKey(ch));

        // Five records: one each for create, connect, send, receive and close.
        List<JSONObject> recs = records(5);
        JSONObject connected = status(recs, "1").get(0);
        assertEquals("127.0.0.1", connected.getString("client_ip"));
        assertEquals(localPort, connected.getInt("client_port"));
        assertEquals("127.0.0.1", connected.getString("server_ip"));
        assertEquals(echo.getPort(), connected.getInt("server_port"));
        // Compared as doubles with a small tolerance.
        assertEquals(SocketProcessor.DNSMap.get("127.0.0.1"), connected.getDouble("dns_time"), 1e-4);
        assertEquals(5, status(recs, "2").get(0).getLong("send_data_total_num"));
        assertEquals(5, status(recs, "3").get(0).getLong("rec_data_total_num"));
        for (String s : new String[] {"0", "4"}) {
            assertEquals(1, status(recs, s).size());
        }
        for (JSONObject r : recs) {
            assertEquals(connected.getString("sock_id"), r.getString("sock_id"));
            assertEquals(0, r.getInt("error_code"));
        }
    }

    @Test
    public void openThenConnectAddsUpTotalsAndGivesNoDnsTimeZero() throws Exception {
        // With no lookup time known for the host, the connect record's dns_time must be 0.
        SocketProcessor.DNSMap.remove("127.0.0.1");
        // Four records are expected: create, connect and two sends. The channel is closed
        // directly, not through the wrapper, so no close record is stored.
        SocketChannel ch = NIOSocketProcessor.open();
        assertTrue(NIOSocketProcessor.connect(ch, echo));
        NIOSocketProcessor.write(ch, ByteBuffer.wrap("abc".getBytes()));
        NIOSocketProcessor.write(ch, ByteBuffer.wrap("defg".getBytes()));
        ch.close();

        List<JSONObject> recs = records(4);
        assertEquals(0, status(recs, "1").get(0).getDouble("dns_time"), 0);
        List<Long> totals = new ArrayList<>();
        for (JSONObject r : status(recs, "2")) {
            totals.add(r.getLong("send_data_total_num"));
        }
        // Sorted because storage order may vary; [3, 7] shows send_data_total_num is cumulative
        // (3, then 3 + 4).
        totals.sort(null);
        assertEquals("[3, 7]", totals.toString());
    }

    @Test
    public void blockedScatteringReadDoesNotHoldGatheringWrite() throws Exception {
        // Two tracked channels: idle gets a scattering read with nothing to read, busy gets a
        // gathering write.
        SocketChannel idle = NIOSocketProcessor.open(echo);
        SocketChannel busy = NIOSocketProcessor.open(echo);
        Thread reader = new Thread(() -> {
            try {
                NIOSocketProcessor.read(idle, new ByteBuffer[] {ByteBuffer.allocate(1)});
            } catch (IOException ignored) {
            }
        });
        reader.start();
        // Gives the reader time to block inside the read.
        Thread.sleep(200);
        FutureTask<Long> write = new FutureTask<>(
                () -> NIOSocketProcessor.write(busy, new ByteBuffer[] {ByteBuffer.wrap("hi".getBytes())}));
        new Thread(write).start();
        try {
            // The test fails if the write on busy has to wait for the blocked read on idle.
            assertEquals(2L, (long) write.get(5, TimeUnit.SECONDS));
        } finally {
            // A raw write of one byte comes back through the echo server, which ends the blocked
            // read so join returns.
            idle.write(ByteBuffer.wrap("x".getBytes()));
            reader.join();
        }
        // Six records: create and connect for each channel, the send of "hi" and the receive of
        // "x"; the raw write on idle adds none.
        records(6);
        idle.close();
        busy.close();
    }

    @Test
    public void refusedConnectAndFailedWriteRecordErrorsAndRethrow() throws Exception {
        // The port of a closed listener refuses connections.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        try {
            NIOSocketProcessor.open(new InetSocketAddress("127.0.0.1", gone.getLocalPort()));
            fail();
        } catch (ConnectException expected) {
        }
        // a failed open's error record has no status yet
        JSONObject refused = status(records(2), "").get(0);
        assertEquals(SocketUtil.ERROR_CONNECT_REFUSED, refused.getInt("error_code"));
        assertTrue(refused.getString("exception_info").contains("ConnectException"));

        SocketChannel ch = NIOSocketProcessor.open(echo);
        ch.close();
        try {
            NIOSocketProcessor.write(ch, ByteBuffer.wrap("x".getBytes()));
            fail();
        } catch (ClosedChannelException expected) {
        }
        // Counting the two earlier records, five in all: create and connect for the new channel
        // plus the failed send. The raw close stores nothing.
        JSONObject failed = status(records(5), "2").get(0);
        assertEquals(SocketUtil.ERROR_CLOSED, failed.getInt("error_code"));
        assertTrue(failed.getString("exception_info").contains("ClosedChannelException"));
    }

    @Test
    public void untrackedChannelAndCollectionOffPassStraightThrough() throws Exception {
        // A channel opened outside the wrapper is not in the tracking map, so reads, writes and
        // close pass through unrecorded.
        SocketChannel untracked = SocketChannel.open(echo);
        NIOSocketProcessor.write(untracked, ByteBuffer.wrap("ab".getBytes()));
        assertEquals("ab", readBack(untracked, 2));
        NIOSocketProcessor.close(untracked);

        // With collection off, even a channel opened through the wrapper is not tracked.
        ConfigModel.getInstance().setOpenSocket(false);
        SocketChannel off = NIOSocketProcessor.open(echo);
        NIOSocketProcessor.write(off, ByteBuffer.wrap("cd".getBytes()));
        assertEquals("cd", readBack(off, 2));
        NIOSocketProcessor.close(off);
        assertTrue(untracked.socket().isClosed() && off.socket().isClosed());

        // Gives any asynchronous store time to land, so that finding zero records means none were
        // made.
        Thread.sleep(500);
        assertEquals(0, records(0).size());
    }

    private static String readBack(SocketChannel ch, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n);
        // A single read may fill only part of the buffer, so the loop runs until n bytes are in.
        while (buf.hasRemaining()) {
            NIOSocketProcessor.read(ch, buf);
        }
        return new String(buf.array());
    }

    /** The socket records stored so far, waiting up to 5 s for count of them. */
    private static List<JSONObject> records(int count) throws Exception {
        // Polls every 20 ms for up to 5 s, and asserts the exact count afterwards, so extra
        // records fail the test too; with count 0 it reads only once.
        long end = System.currentTimeMillis() + 5000;
        List<JSONObject> recs = new ArrayList<>();
        do {
            Thread.sleep(20);
            recs.clear();
            for (MEvent e : DataManager.getDatasource().getEventsByType("socket_infos")) {
                recs.add(new JSONObject(e.getEvent()));
            }
        } while (recs.size() < count && System.currentTimeMillis() < end);
        assertEquals(count, recs.size());
        return recs;
    }

    /**
     * Keeps the records whose socket_status equals the given string, including "" for a failed
     * open.
     */
    private static List<JSONObject> status(List<JSONObject> recs, String status) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : recs) {
            if (r.getString("socket_status").equals(status)) {
                found.add(r);
            }
        }
        return found;
    }
}
