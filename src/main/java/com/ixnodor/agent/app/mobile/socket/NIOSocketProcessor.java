/*
 * Wraps the SocketChannel calls open, connect, write, read and close so that, while ConfigModel's
 * collection switch 8 is on, each call is timed and turned into an MSocketBean record passed to
 * DataManager.insert. The shared map below carries state from call to call: open() without an
 * address adds an entry marked needConnect, connect or open(remote) gives the entry a socket ID,
 * writes and reads add to running totals on that entry, and close removes it. Calls on a channel
 * with no entry, or whose entry has an empty socket ID, go straight to the channel without a
 * record. Every failure is recorded through socketClientError and then rethrown unchanged, so
 * callers see the same exceptions as with a plain channel. The status strings "0" to "4" tag
 * create, connecting, send, receive and close records.
 */
package com.ixnodor.agent.app.mobile.socket;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.data.DataManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.MSocketBean;
import com.ixnodor.agent.app.mobile.bean.NIOEvent;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NIO socket相关 相应数据存入内存
 */
public final class NIOSocketProcessor {
  private final static String TAG = "NIOSocketInjector";

  /**
   * This maps each tracked channel to its socket ID, target address and running send and receive
   * totals. Channels are opened, used and closed on many threads, so it is a concurrent map; close
   * removes the channel's entry.
   */
  public static Map<SocketChannel, NIOEvent> mNIOEventMap = new ConcurrentHashMap<>();

  /**
   * Every member is static, so an instance holds no state and is never needed to use these
   * wrappers.
   */
  public NIOSocketProcessor() {

  }

  /**
   * With collection off, this behaves exactly like SocketChannel.open(). With collection on, it
   * opens an unconnected channel and registers it but inserts no record. The record is made later,
   * when connect() finds the needConnect flag. If open fails, the catch rethrows at once, so the
   * map gets no entry.
   */
  public static SocketChannel open() throws IOException {
    if (!ConfigModel.getInstance().isCollect(8)) {
      return SocketChannel.open();
    }
    SocketChannel socketChannel = null;
    try {
      socketChannel = SocketChannel.open();
    } catch (IOException e) {
      throw e;
    }

    // 记录该socketChannel，等待connect时再建立连接记录
    NIOEvent nioEvent = new NIOEvent();
    // needConnect is the only thing that makes connect() build a connection record for this
    // channel. The socket ID stays unset until connect fills it in through initConnectingEvent.
    nioEvent.needConnect = true;
    mNIOEventMap.put(socketChannel, nioEvent);

    return socketChannel;
  }

  /**
   * SocketChannel连接处理
   */
  public static SocketChannel open(SocketAddress remote) throws IOException {
    // The create time is taken before the config check, so the create record's duration also
    // covers building the bean and the ID. The flow is: insert a status "0" record, open and
    // connect in one blocking call while timing it with nanoTime, then fill in addresses and
    // insert a status "1" record that has the same socket ID.
    long startCreateTime = IxnodorTimer.getIxnodorTimeMilli();
    if (!ConfigModel.getInstance().isCollect(8)) {
      return SocketChannel.open(remote);
    }
    MSocketBean socketEvent = new MSocketBean();

    socketEvent.setSockID(StringUtil.getUniqueID());
    socketEvent.setStartConnectTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
    socketEvent.setStartCreateTimeMilli(startCreateTime);

    SocketChannel socketChannel = null;
    // nanoTime is used only for elapsed time here, which SocketUtil converts to milliseconds. The
    // wall-clock start values above come from IxnodorTimer.
    long startConnect = System.nanoTime();
    // 初始undo状态
    socketCreate(socketEvent.getSockID(), startCreateTime);
    try {
      socketChannel = SocketChannel.open(remote);
      long endConnect = System.nanoTime();
      // open(remote) stores the elapsed time as the create duration. connect() stores it as the
      // connect duration instead.
      socketEvent.setCreateDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
    } catch (RuntimeException e) {
      long endConnect = System.nanoTime();
      socketEvent.setCreateDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
      // The duration is set before the error is recorded, so the error record is built from a bean
      // that already has the elapsed time. The create record inserted by socketCreate stays in
      // DataManager next to the error.
      socketClientError(socketEvent, e);
      throw e;
    } catch (IOException e) {
      long endConnect = System.nanoTime();
      socketEvent.setCreateDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
      socketClientError(socketEvent, e);
      throw e;
    }
    // 程序运行到此，处于connecting状态
    initConnectingEvent(socketChannel, remote, socketEvent);

    // This is inserted only after initConnectingEvent has filled in the local and remote addresses
    // and the DNS time. initConnectingEvent does not touch the map here, because this channel has
    // no entry yet.
    DataManager.insert(socketEvent);

    // 记录该socketChannel，已建立连接
    NIOEvent nioEvent = new NIOEvent();
    // The entry is made after the connection exists. needConnect is false and the ID is already
    // set, so a later connect() on this channel passes straight through, while writes, reads and
    // close find the socket ID.
    nioEvent.needConnect = false;
    nioEvent.socketID = socketEvent.getSockID();
    mNIOEventMap.put(socketChannel, nioEvent);

    return socketChannel;
  }

  /**
   * This records only for channels that came from the no-argument open() and so carry needConnect.
   * For a non-blocking channel, connect may return false while the connection is still pending.
   * The status "1" record is inserted anyway, and that false result is returned to the caller
   * unchanged.
   */
  public static boolean connect(SocketChannel socketChannel, SocketAddress remote) throws IOException {
    long startCreateTime = IxnodorTimer.getIxnodorTimeMilli();
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.connect(remote);
    }
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && nioEvent.needConnect) {
      MSocketBean socketEvent = new MSocketBean();

      socketEvent.setSockID(StringUtil.getUniqueID());
      socketEvent.setStartConnectTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      socketEvent.setStartCreateTimeMilli(startCreateTime);

      boolean isConnect = false;
      long startConnect = System.nanoTime();
      // 初始undo状态
      socketCreate(socketEvent.getSockID(), startCreateTime);
      try {
        isConnect = socketChannel.connect(remote);
        long endConnect = System.nanoTime();
        // Here the timing goes into the connect duration, not the create duration. A record from
        // open(remote) and a record from connect() therefore fill different fields.
        socketEvent.setmConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
      } catch (RuntimeException e) {
        long endConnect = System.nanoTime();
        socketEvent.setmConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endConnect = System.nanoTime();
        socketEvent.setmConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(startConnect, endConnect));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
      // 程序运行到此，处于connecting状态
      initConnectingEvent(socketChannel, remote, socketEvent);

      DataManager.insert(socketEvent);
      return isConnect;
    }

    // Channels not opened through this class, or opened with open(remote), reach this line with no
    // new record.
    return socketChannel.connect(remote);
  }

  /**
   * 初始化连接实体类
   */
  private static void socketCreate(String socketID, long startCreateTime) {
    // This inserts the first, status "0", record for a socket ID, before any connect attempt. Its
    // duration is the time from startCreateTime until now, so it covers only the setup done before
    // the network call. Any exception while recording is printed and swallowed, so a recording
    // failure never stops the socket operation.
    try {
      if (ConfigModel.getInstance().isCollect(8)) {
        MSocketBean mse = new MSocketBean();
        mse.setSockID(socketID);
        mse.setSocketStatus("0");
        mse.setStartCreateTimeMilli(startCreateTime);
        mse.setCreateDurationTimeMilli((IxnodorTimer.getIxnodorTimeMilli() - startCreateTime));
        mse.setErrorCode(0);
        mse.setExceptionInfo("");
        DataManager.insert(mse);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * 初始化连接中的数据
   */
  private static void initConnectingEvent(SocketChannel socketChannel, SocketAddress remote, MSocketBean socketEvent) {
    // InetAddress.toString() gives "hostname/address", with the hostname part empty when it is
    // unknown. Removing "/" therefore leaves just the address text when no hostname is attached.
    socketEvent.setSocketStatus("1");
    socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
    socketEvent.setClientPort(socketChannel.socket().getLocalPort());

    if (remote != null) {
      // The cast requires remote to be an InetSocketAddress. When remote is null, the server
      // fields and the DNS time stay unset on the bean.
      InetSocketAddress remoteAddress = ((InetSocketAddress) remote);
      socketEvent.setServerIP(remoteAddress.getAddress().getHostAddress());
      socketEvent.setServerPort(remoteAddress.getPort());
      // The DNS time comes from SocketProcessor.DNSMap, under the key that SocketProcessor.getKey
      // builds for the resolved address. With no entry, 0 is stored.
      Float dnsTime = SocketProcessor.DNSMap.get(SocketProcessor.getKey(remoteAddress.getAddress()));
      socketEvent.setmDNSTimeMilli(dnsTime == null ? 0 : dnsTime);
    }

    // For channels from open(), the existing entry gets the new socket ID and the remote address,
    // and that same object ends up mapped to the channel again. Later writes, reads and close
    // depend on this ID to link their records to this connection.
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null) {
      nioEvent.socketID = socketEvent.getSockID();
      nioEvent.address = remote;
      mNIOEventMap.remove(socketChannel);
      mNIOEventMap.put(socketChannel, nioEvent);
    }
  }

  /**
   * 往channel写数据
   */
  public static int write(SocketChannel socketChannel, ByteBuffer src) throws IOException {
    // With collection off, or for an untracked channel, this is a plain write. Otherwise it builds
    // a status "2" record with the tracked socket ID and the current endpoints, times the write,
    // and inserts the record only when bytes were actually written.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.write(src);
    }
    int actWriteNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    // The entry must exist and have a non-empty socket ID, which means connect or open(remote) has
    // run through this class.
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("2");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始发送
      socketEvent.setSendStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startSendTime = System.nanoTime();
      try {
        actWriteNum = socketChannel.write(src);
        // A non-blocking write can return 0 when the send buffer is full. No record is made then,
        // and the running totals are left as they were.
        if (actWriteNum > 0) {
          long endSendTime = System.nanoTime();
          CLog.i("SocketChannel Send Data Count : " + actWriteNum + "B");
          socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
          socketEvent.setSendDataNum(actWriteNum);
          // 整理总的发送数据大小 + 时间
          initSendData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.write(src);
    }

    // This returns the channel's own count, so callers get exactly what SocketChannel.write
    // reported.
    return actWriteNum;
  }

  /**
   * 在写到服务端完成后，顺便统计下单次SocketChannel总发送包均数
   */
  public static void initSendData(SocketChannel socketChannel, MSocketBean socketEvent, NIOEvent nioEvent) {
    // This adds one write to the running totals kept on the channel's entry and copies the new
    // totals onto the record. For example, a 100-byte write taking 2 ms followed by a 50-byte
    // write taking 1 ms leaves totals of 150 bytes and 3 ms on both the entry and the second
    // record.
    nioEvent.sendDataTotalTimeMilli += socketEvent.getSendDataTimeMilli();
    nioEvent.sendDataTotalNum += socketEvent.getSendDataNum();
    socketEvent.setSendDataTotalNum(nioEvent.sendDataTotalNum);
    socketEvent.setSendDataTotalTimeMilli(nioEvent.sendDataTotalTimeMilli);

    // nioEvent is the object that is already stored for this channel, so this put keeps
    // the same entry.
    mNIOEventMap.put(socketChannel, nioEvent);
  }

  /**
   * 往channel写数据
   */
  public static long write(SocketChannel socketChannel, ByteBuffer[] srcs) throws IOException {
    // This is the gathering-write version of the single-buffer write. It follows the same flow,
    // the same status "2" record, and the same rule of inserting only when more than 0 bytes were
    // written.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.write(srcs);
    }
    long actWriteNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("2");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始发送
      socketEvent.setSendStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startSendTime = System.nanoTime();
      try {
        actWriteNum = socketChannel.write(srcs);
        if (actWriteNum > 0) {
          long endSendTime = System.nanoTime();
          CLog.i("SocketChannel Send Data Count : " + actWriteNum + "B");
          socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
          socketEvent.setSendDataNum(actWriteNum);
          // 整理总的发送数据大小 + 时间
          initSendData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.write(srcs);
    }

    return actWriteNum;
  }

  /**
   * 往channel写数据
   */
  public static long write(SocketChannel socketChannel, ByteBuffer[] srcs, int offset, int length, final String className,
      String method) throws IOException {
    // This is the same flow again, passing offset and length through to the channel so that only
    // that slice of srcs is written and measured.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.write(srcs, offset, length);
    }
    long actWriteNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("2");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始发送
      socketEvent.setSendStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startSendTime = System.nanoTime();
      try {
        actWriteNum = socketChannel.write(srcs, offset, length);
        if (actWriteNum > 0) {
          long endSendTime = System.nanoTime();
          CLog.i("SocketChannel Send Data Count : " + actWriteNum + "B");
          socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
          socketEvent.setSendDataNum(actWriteNum);
          // 整理总的发送数据大小 + 时间
          initSendData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endSendTime = System.nanoTime();
        socketEvent.setSendDataTimeMilli(SocketUtil.countDurationNanoToMilli(startSendTime, endSendTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.write(srcs, offset, length);
    }

    return actWriteNum;
  }

  /**
   * 从服务端拿到数据
   */
  public static int read(SocketChannel socketChannel, ByteBuffer dst) throws IOException {
    // With collection on and a tracked channel, this builds a status "3" record, times the read,
    // and adds to the receive totals. Only a count above 0 is recorded. A result of 0 (nothing
    // available on a non-blocking channel) or -1 (end of stream) is returned without any record.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.read(dst);
    }
    int actReadNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("3");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始接收
      socketEvent.setRecStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startRecTime = System.nanoTime();
      try {
        actReadNum = socketChannel.read(dst);
        if (actReadNum > 0) {
          long endRecTime = System.nanoTime();
          CLog.i("SocketChannel Read Data Count : " + actReadNum + "B");
          socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
          socketEvent.setRecDataNum(actReadNum);
          // The totals must be updated before the insert, so the inserted record already carries
          // the running receive totals.
          initRecData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.read(dst);
    }

    return actReadNum;
  }

  /**
   * 在读到数据后，顺便统计下单次Socket总读的包均数
   */
  public static void initRecData(SocketChannel socketChannel, MSocketBean socketEvent, NIOEvent nioEvent) {
    // This works the same way as initSendData, but for receives. For example, reads of 300 bytes
    // in 4 ms and then 200 bytes in 1 ms leave totals of 500 bytes and 5 ms.
    nioEvent.recDataTotalTimeMilli += socketEvent.getRecDataTimeMilli();
    nioEvent.recDataTotalNum += socketEvent.getRecDataNum();
    socketEvent.setRecDataTotalNum(nioEvent.recDataTotalNum);
    socketEvent.setRecDataTotalTimeMilli(nioEvent.recDataTotalTimeMilli);

    mNIOEventMap.put(socketChannel, nioEvent);
  }

  /**
   * 从服务端拿到数据
   */
  public static long read(SocketChannel socketChannel, ByteBuffer[] dsts, int offset, int length) throws IOException {
    // This is the scattering read over a slice of dsts, with the same status "3" flow and the same
    // rule that only counts above 0 are recorded.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.read(dsts, offset, length);
    }
    long actReadNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("3");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始接收
      socketEvent.setRecStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startRecTime = System.nanoTime();
      try {
        actReadNum = socketChannel.read(dsts, offset, length);
        if (actReadNum > 0) {
          long endRecTime = System.nanoTime();
          CLog.i("SocketChannel Read Data Count : " + actReadNum + "B");
          socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
          socketEvent.setRecDataNum(actReadNum);
          initRecData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.read(dsts, offset, length);
    }

    return actReadNum;
  }

  /**
   * 从服务端拿到数据
   */
  public static long read(SocketChannel socketChannel, ByteBuffer[] dsts) throws IOException {
    // This is the scattering read over the whole dsts array, with the same flow as the other read
    // methods.
    if (!ConfigModel.getInstance().isCollect(8)) {
      return socketChannel.read(dsts);
    }
    long actReadNum = 0;
    NIOEvent nioEvent = mNIOEventMap.get(socketChannel);
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      MSocketBean socketEvent = new MSocketBean();
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("3");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      socketEvent.setServerIP(socketChannel.socket().getInetAddress().getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());

      // 开始接收
      socketEvent.setRecStartTimeMilli(IxnodorTimer.getIxnodorTimeMilli());
      long startRecTime = System.nanoTime();
      try {
        actReadNum = socketChannel.read(dsts);
        if (actReadNum > 0) {
          long endRecTime = System.nanoTime();
          CLog.i("SocketChannel Read Data Count : " + actReadNum + "B");
          socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
          socketEvent.setRecDataNum(actReadNum);
          initRecData(socketChannel, socketEvent, nioEvent);

          DataManager.insert(socketEvent);
        }
      } catch (RuntimeException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      } catch (IOException e) {
        long endRecTime = System.nanoTime();
        socketEvent.setRecDataTimeMilli(SocketUtil.countDurationNanoToMilli(startRecTime, endRecTime));// 持续时间
        socketClientError(socketEvent, e);
        throw e;
      }
    } else {
      return socketChannel.read(dsts);
    }

    return actReadNum;
  }

  /**
   * 关闭socket连接
   */
  public static void close(SocketChannel socketChannel) throws IOException {
    // With collection off, this just closes the channel. Otherwise the entry is removed first, so
    // it is gone even if close then throws, and later calls on this channel pass straight through.
    if (!ConfigModel.getInstance().isCollect(8)) {
      socketChannel.close();
      return;
    }
    MSocketBean socketEvent = new MSocketBean();

    NIOEvent nioEvent = mNIOEventMap.remove(socketChannel);
    // Only channels that were given a socket ID get a status "4" record. Any other channel,
    // including one left unconnected after open(), is simply closed.
    if (nioEvent != null && !nioEvent.socketID.equals("")) {
      socketEvent.setSockID(nioEvent.socketID);
      socketEvent.setSocketStatus("4");
      socketEvent.setClientIP(socketChannel.socket().getLocalAddress().toString().replace("/", ""));
      // A channel whose connect is still pending or has failed has no remote address.
      InetAddress server = socketChannel.socket().getInetAddress();
      socketEvent.setServerIP(server == null ? "" : server.getHostAddress());
      socketEvent.setServerPort(socketChannel.socket().getPort());
      // The end timestamp is taken before the close call, and the close duration is then measured
      // separately with nanoTime around that call.
      socketEvent.setEndConnectTimeMilli(IxnodorTimer.getIxnodorTimeMilli());

      long start = System.nanoTime();
      try {
        socketChannel.close();
        long end = System.nanoTime();
        socketEvent.setEndConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(start, end));
      } catch (RuntimeException e) {
        // When close fails, only the error record is inserted and the status "4" record is
        // skipped, because the rethrow leaves the method before the insert.
        socketClientError(socketEvent, e);
        long end = System.nanoTime();
        socketEvent.setEndConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(start, end));
        throw e;
      } catch (IOException e) {
        socketClientError(socketEvent, e);
        long end = System.nanoTime();
        socketEvent.setEndConnectDurationTimeMilli(SocketUtil.countDurationNanoToMilli(start, end));
        throw e;
      }
      // 程序运行到此，处于Closed状态

      DataManager.insert(socketEvent);

    } else {
      socketChannel.close();
    }
  }

  /**
   * This turns the bean and the exception into an error record through SocketUtil.socketErrorEnum
   * and inserts it. It does nothing while collection is off or when the bean is null. Every caller
   * shown passes the bean it had already filled before the failure.
   */
  public static void socketClientError(MSocketBean socketEvent, Exception ex) {
    if (!ConfigModel.getInstance().isCollect(8)) {
      return;
    }
    // 无连接记录的不算
    if (socketEvent != null) {
      DataManager.insert(SocketUtil.socketErrorEnum(socketEvent, ex));
    }
  }
}
