/*
 * Checks that the CDN lookup follows a host name's CNAME chain to its last name, files the result
 * under the server's IP, and that request records carry that CNAME and a CDN name picked by
 * keyword from config. answerDnsHere swaps the data source of the minidns client behind
 * DnssecResolverApi for an in-process responder, so no query leaves the JVM and every asked name
 * is logged. Requests go through Loopback's wrapped HttpURLConnection, which stores the
 * request_infos records. tearDown turns CDN collection back on and empties the keyword map,
 * because ConfigModel is shared.
 */
package com.ixnodor.agent.app.mobile.http;

import static com.ixnodor.agent.app.mobile.http.Loopback.get;
import static com.ixnodor.agent.app.mobile.http.Loopback.record;
import static org.junit.Assert.*;

import com.ixnodor.agent.app.config.ConfigModel;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.dnsqueryresult.DnsQueryResult;
import org.minidns.dnsqueryresult.StandardDnsQueryResult;
import org.minidns.hla.DnssecResolverApi;
import org.minidns.iterative.ReliableDnsClient;
import org.minidns.record.CNAME;
import org.minidns.record.Data;
import org.minidns.record.Record;
import org.minidns.record.SOA;
import org.minidns.source.AbstractDnsDataSource;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCDNUtilTest {
    // The test's DNS: a.cdn.test -> b.edge.test -> c.kwcdn.test; every query stays in the process.
    private static final Map<String, String> CNAMES = Map.of("a.cdn.test", "b.edge.test", "b.edge.test", "c.kwcdn.test");
    /**
     * Filled from resolver threads and read by the test thread, so a copy-on-write list is used.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        ConfigModel.getInstance().setOpenCdn(true);
        ConfigModel.getInstance().setKeywordCdnNameMaps(new ConcurrentHashMap<>());
    }

    /**
     * recursiveOnly makes the client hand each query straight to the data source below instead of
     * iterating from root servers.
     */
    private void answerDnsHere() {
        ReliableDnsClient client = (ReliableDnsClient) DnssecResolverApi.INSTANCE.getClient();
        client.setMode(ReliableDnsClient.Mode.recursiveOnly);
        client.setDataSource(new AbstractDnsDataSource() {
            @Override
            public DnsQueryResult query(DnsMessage query, InetAddress address, int port) {
                Question q = query.getQuestion();
                asked.add(q.name.toString());
                // Building from the query keeps its id and question; the QR flag marks the message
                // as a response.
                DnsMessage.Builder answer = query.asBuilder().setQrFlag(true).setRecursionAvailable(true);
                String target = CNAMES.get(q.name.toString());
                // Only CNAME questions for a name in CNAMES get an answer. Anything else, such as
                // the CNAME question for c.kwcdn.test, gets an SOA in the authority section, a
                // no-data reply that ends the chain there.
                if (q.type == Record.TYPE.CNAME && target != null) {
                    answer.addAnswer(new Record<Data>(q.name, q.type, Record.CLASS.IN, 60, new CNAME(target), false));
                } else {
                    answer.addNameserverRecords(new Record<Data>("test", Record.TYPE.SOA, Record.CLASS.IN, 60,
                            new SOA("ns.test", "h.test", 1, 60, 60, 60, 60), false));
                }
                // Handed back as if it came over UDP from the queried address.
                return new StandardDnsQueryResult(address, port, DnsQueryResult.QueryMethod.udp, query, answer.build());
            }
        });
    }

    @Test
    public void cnameChainEndAndKeywordOnRecords() throws Exception {
        answerDnsHere();
        ConcurrentHashMap<String, String> keywords = new ConcurrentHashMap<>();
        keywords.put("kwcdn", "KwCDN");
        ConfigModel.getInstance().setKeywordCdnNameMaps(keywords);
        Loopback server = new Loopback("127.0.0.2");
        // The same server addressed by the first name of the chain instead of its IP.
        String byName = server.base.replace("127.0.0.2", "a.cdn.test");
        // The IP literal first: had it gone to DNS, that lookup would run before the host name's.
        get(server.base + "/ip");
        get(byName + "/first");
        // The lookup finishes off the request thread, so this polls up to 100 times 50 ms, that is
        // 5 s, until a CNAME is filed under the IP.
        for (int i = 0; i < 100 && HttpCDNUtil.getCdnCname("127.0.0.2").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("c.kwcdn.test", HttpCDNUtil.getCdnCname("127.0.0.2"));
        assertTrue(asked.contains("a.cdn.test"));
        // The IP-literal request must not have produced a DNS query.
        assertFalse(asked.contains("127.0.0.2"));
        // An IP with nothing filed yields the empty string.
        assertEquals("", HttpCDNUtil.getCdnName("127.0.0.9", "x.other.test"));

        get(byName + "/later");
        // Record 3 belongs to /later, after /ip and /first.
        JSONObject r = record(3);
        assertEquals("127.0.0.2", r.getString("server_ip"));
        assertEquals("c.kwcdn.test", r.getString("cdn_cname"));
        // KwCDN is chosen because the CNAME c.kwcdn.test contains the configured keyword "kwcdn".
        assertEquals("KwCDN", r.getString("cdn_name"));
        // With CDN collection off, the next request's record must carry an empty cdn_name.
        ConfigModel.getInstance().setOpenCdn(false);
        get(byName + "/off");
        assertEquals("", record(4).getString("cdn_name"));
        server.server.stop(0);
    }
}
