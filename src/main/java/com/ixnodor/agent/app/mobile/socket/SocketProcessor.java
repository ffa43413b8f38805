package com.ixnodor.agent.app.mobile.socket;

import com.ixnodor.agent.app.config.ConfigModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DNS times for the socket records: the instrumentation plugin calls getAllByName in place of
 * InetAddress.getAllByName, and NIOSocketProcessor reads the time back by the connected address.
 */
public class SocketProcessor {
    /** Look-up time in milliseconds, by getKey of each resolved address. */
    public static final Map<String, Float> DNSMap = new ConcurrentHashMap<>();

    /**
     * Keyed by textual address, so two hosts resolving to one IP share an entry, the later
     * lookup's time replacing the earlier.
     */
    public static String getKey(InetAddress address) {
        return address.getHostAddress();
    }

    /**
     * Resolves host as InetAddress.getAllByName does and, while sockets are collected, keeps the
     * time the look-up took for each address it gave.
     */
    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        // While off the lookup is plain and nothing is kept.
        if (!ConfigModel.getInstance().isCollect(8)) {
            return InetAddress.getAllByName(host);
        }
        // nanoTime is monotonic, so a clock change cannot skew the time.
        long start = System.nanoTime();
        InetAddress[] addresses = InetAddress.getAllByName(host);
        float dnsTime = SocketUtil.countDurationNanoToMilli(start, System.nanoTime());
        for (InetAddress address : addresses) {
            // Every address from one lookup gets the same time.
            DNSMap.put(getKey(address), dnsTime);
        }
        return addresses;
    }
}
