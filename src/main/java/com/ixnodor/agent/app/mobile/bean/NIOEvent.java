package com.ixnodor.agent.app.mobile.bean;

import java.net.SocketAddress;

/**
 * What NIOSocketProcessor keeps for one tracked SocketChannel: its socket ID ("" until the
 * connection is recorded), its target address and the running send and receive totals.
 */
public class NIOEvent {
    public boolean needConnect;
    public String socketID = "";
    public SocketAddress address;
    public long sendDataTotalNum;
    /**
     * Times are float milliseconds summed over calls, while the counts beside them are long.
     */
    public float sendDataTotalTimeMilli;
    public long recDataTotalNum;
    public float recDataTotalTimeMilli;
}
