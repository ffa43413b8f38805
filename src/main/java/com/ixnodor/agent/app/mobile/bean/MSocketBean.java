/*
 * Holds one NIO socket record as fields set by socket code, and writes them as one JSON object in
 * toString, after the access pair that the constructor fills through BaseBean. The JSON keys
 * differ from the field names: sockID is written as sock_id and mDNSTimeMilli as dns_time. Start
 * times and counts are longs, durations are floats, and the status is a String, so it is written
 * quoted, such as "1". The record's time is the creation time kept in time, which getEffectiveTime
 * returns but toString never writes.
 */
package com.ixnodor.agent.app.mobile.bean;

import com.ixnodor.agent.app.util.IxnodorTimer;

/**
 * One NIO socket record: status "0" created, "1" connected, "2" sent, "3" received, "4" closed;
 * an error record carries a non-zero error_code. Durations are in milliseconds.
 */
public class MSocketBean extends BaseBean {
    public final static String jsonPropName = "socket_infos";
    // record time: when the bean was made, i.e. when the operation it records started
    private final long time = IxnodorTimer.getIxnodorTimeMilli();
    private String sockID;
    private String socketStatus;
    private String clientIP;
    private int clientPort;
    private String serverIP;
    private int serverPort;
    /**
     * Durations are floats and go through String.valueOf, so 2.5f is written 2.5 and a whole 3f is
     * written 3.0.
     */
    private float mDNSTimeMilli;
    /**
     * Start times are longs, written as bare numbers, and are 0 until their setter is called.
     */
    private long startCreateTimeMilli;
    private float createDurationTimeMilli;
    private long startConnectTimeMilli;
    private float mConnectDurationTimeMilli;
    private long sendStartTimeMilli;
    private float sendDataTimeMilli;
    private long sendDataNum;
    private long sendDataTotalNum;
    private float sendDataTotalTimeMilli;
    private long recStartTimeMilli;
    private float recDataTimeMilli;
    private long recDataNum;
    private long recDataTotalNum;
    private float recDataTotalTimeMilli;
    private long endConnectTimeMilli;
    private float endConnectDurationTimeMilli;
    /**
     * 0 until setErrorCode is called, so a record with no error is written with error_code 0.
     */
    private int errorCode;
    /**
     * null until set, then written as "" like the other unset Strings.
     */
    private String exceptionInfo;

    public MSocketBean() {
        // Fills access from the device; time is already set by its initializer, which runs before
        // this body.
        initBasicIndicators();
    }

    public String getSockID() {
        return sockID;
    }

    public void setSockID(String sockID) {
        this.sockID = sockID;
    }

    public void setSocketStatus(String socketStatus) {
        this.socketStatus = socketStatus;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setmDNSTimeMilli(float mDNSTimeMilli) {
        this.mDNSTimeMilli = mDNSTimeMilli;
    }

    public void setStartCreateTimeMilli(long startCreateTimeMilli) {
        this.startCreateTimeMilli = startCreateTimeMilli;
    }

    public void setCreateDurationTimeMilli(float createDurationTimeMilli) {
        this.createDurationTimeMilli = createDurationTimeMilli;
    }

    public void setStartConnectTimeMilli(long startConnectTimeMilli) {
        this.startConnectTimeMilli = startConnectTimeMilli;
    }

    public void setmConnectDurationTimeMilli(float mConnectDurationTimeMilli) {
        this.mConnectDurationTimeMilli = mConnectDurationTimeMilli;
    }

    public void setSendStartTimeMilli(long sendStartTimeMilli) {
        this.sendStartTimeMilli = sendStartTimeMilli;
    }

    public float getSendDataTimeMilli() {
        return sendDataTimeMilli;
    }

    public void setSendDataTimeMilli(float sendDataTimeMilli) {
        this.sendDataTimeMilli = sendDataTimeMilli;
    }

    public long getSendDataNum() {
        return sendDataNum;
    }

    public void setSendDataNum(long sendDataNum) {
        this.sendDataNum = sendDataNum;
    }

    public void setSendDataTotalNum(long sendDataTotalNum) {
        this.sendDataTotalNum = sendDataTotalNum;
    }

    public void setSendDataTotalTimeMilli(float sendDataTotalTimeMilli) {
        this.sendDataTotalTimeMilli = sendDataTotalTimeMilli;
    }

    public void setRecStartTimeMilli(long recStartTimeMilli) {
        this.recStartTimeMilli = recStartTimeMilli;
    }

    public float getRecDataTimeMilli() {
        return recDataTimeMilli;
    }

    public void setRecDataTimeMilli(float recDataTimeMilli) {
        this.recDataTimeMilli = recDataTimeMilli;
    }

    public long getRecDataNum() {
        return recDataNum;
    }

    public void setRecDataNum(long recDataNum) {
        this.recDataNum = recDataNum;
    }

    public void setRecDataTotalNum(long recDataTotalNum) {
        this.recDataTotalNum = recDataTotalNum;
    }

    public void setRecDataTotalTimeMilli(float recDataTotalTimeMilli) {
        this.recDataTotalTimeMilli = recDataTotalTimeMilli;
    }

    public void setEndConnectTimeMilli(long endConnectTimeMilli) {
        this.endConnectTimeMilli = endConnectTimeMilli;
    }

    public void setEndConnectDurationTimeMilli(float endConnectDurationTimeMilli) {
        this.endConnectDurationTimeMilli = endConnectDurationTimeMilli;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    @Override
    public long getEffectiveTime() {
        // Returns the creation time, not startCreateTimeMilli or any other start time that the
        // setters fill.
        return time;
    }

    @Override
    public String getLogMark() {
        return "Socket Data";
    }

    @Override
    public int getCollectType() {
        // Socket records use 8; each record class returns its own constant.
        return 8;
    }

    @Override
    public String getBeanProName() {
        return jsonPropName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Pairs from access on end in a comma; exception_info, written last, has none, so a new
        // key must go before it.
        sb.append(addBasicIndicators());
        sb.append(parseToStringAndMark("sock_id", sockID));
        sb.append(parseToStringAndMark("socket_status", socketStatus));
        sb.append(parseToStringAndMark("client_ip", clientIP));
        // Ports are ints written as bare numbers, 0 when unset.
        sb.append(parseToStringAndMark("client_port", clientPort));
        sb.append(parseToStringAndMark("server_ip", serverIP));
        sb.append(parseToStringAndMark("server_port", serverPort));
        // The key drops the field's m prefix and Milli suffix, so the output name carries no unit.
        sb.append(parseToStringAndMark("dns_time", mDNSTimeMilli));
        sb.append(parseToStringAndMark("start_create_time", startCreateTimeMilli));
        sb.append(parseToStringAndMark("create_duration_time", createDurationTimeMilli));
        sb.append(parseToStringAndMark("start_connect_time", startConnectTimeMilli));
        sb.append(parseToStringAndMark("connect_duration_time", mConnectDurationTimeMilli));
        sb.append(parseToStringAndMark("send_start_time", sendStartTimeMilli));
        sb.append(parseToStringAndMark("send_data_time", sendDataTimeMilli));
        sb.append(parseToStringAndMark("send_data_num", sendDataNum));
        sb.append(parseToStringAndMark("send_data_total_num", sendDataTotalNum));
        sb.append(parseToStringAndMark("send_data_total_time", sendDataTotalTimeMilli));
        sb.append(parseToStringAndMark("rec_start_time", recStartTimeMilli));
        sb.append(parseToStringAndMark("rec_data_time", recDataTimeMilli));
        sb.append(parseToStringAndMark("rec_data_num", recDataNum));
        sb.append(parseToStringAndMark("rec_data_total_num", recDataTotalNum));
        sb.append(parseToStringAndMark("rec_data_total_time", recDataTotalTimeMilli));
        sb.append(parseToStringAndMark("end_connect_time", endConnectTimeMilli));
        sb.append(parseToStringAndMark("end_connect_duration_time", endConnectDurationTimeMilli));
        sb.append(parseToStringAndMark("error_code", errorCode));
        // exception_info is written quoted; a null value comes out as "".
        sb.append(parseToString("exception_info", exceptionInfo));
        sb.append("}");
        return sb.toString();
    }
}
