package com.ixnodor.agent.app.mobile.http;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.bean.HttpTransaction;
import com.ixnodor.agent.app.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server IP of a request and, when the CDN switch is on, the CNAME and CDN name known for it.
 */
public class HttpIPUtil {
    // CNAME lookups run one at a time here: they may wait on DNS and sleep, so they keep off the
    // request's thread and off the pool that stores records.
    private static final ExecutorService cdnExecutor = Executors.newSingleThreadExecutor();

    public static void checkServerIP(HttpURLConnection conn, HttpTransaction tx) {
        checkServerIP(conn.getURL().toString(), tx);
    }

    /**
     * Once per request: the host's address (the system's cached lookup, made after connecting),
     * and for a host name the CNAME lookup is started for later requests. An IP literal never
     * goes to DNS. The CNAME and CDN name come from what earlier lookups found for this IP.
     */
    static void checkServerIP(final String url, HttpTransaction tx) {
        try {
            // A server IP already set means an earlier call handled this request.
            if (!StringUtil.isEmpty(tx.getServerIp())) {
                return;
            }
            String host = new URL(url).getHost();
            // For an IP literal getByName parses the text and makes no DNS query.
            String ip = InetAddress.getByName(host).getHostAddress();
            tx.setServerIp(ip);
            // With CDN off only the IP is kept.
            if (!ConfigModel.getInstance().isOpenCdn()) {
                return;
            }
            if (!isIpLiteral(host)) {
                // The lookup runs on cdnExecutor, never on the request's thread.
                cdnExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpCDNUtil.parseCdn(url);
                    }
                });
            }
            // The lookup started above may not have finished, so the first request to a host can
            // find no CNAME yet.
            String cname = HttpCDNUtil.getCdnCname(ip);
            tx.setCdnCname(cname);
            tx.setCdnName(HttpCDNUtil.getCdnName(ip, cname));
        } catch (Exception e) {
            CLog.e("checkServerIP failed", e);
        }
    }

    private static boolean isIpLiteral(String host) {
        return host.startsWith("[") || host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
}
