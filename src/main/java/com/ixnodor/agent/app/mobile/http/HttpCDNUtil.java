/*
 * Works out which CDN serves a host by following its DNS CNAME chain and matching the final target
 * against configured keywords. parseCdn records a per-domain state in domainCdnMaps. When
 * resolution is needed, parseCdnCname resolves the chain through parseCname and maps every IP
 * address of the domain to the final target in ipCdnCnameMaps. getCdnCname reads that map by IP,
 * and getCdnName turns a CNAME into a CDN name, caching the result per IP, while resetCdnCname
 * re-resolves every domain seen so far on a new thread. All state is static and shared by every
 * caller.
 */
package com.ixnodor.agent.app.mobile.http;

import android.util.LruCache;

import com.ixnodor.agent.app.config.ConfigModel;
import com.ixnodor.agent.app.log.CLog;
import org.minidns.record.CNAME;
import org.minidns.hla.DnssecResolverApi;
import org.minidns.hla.ResolverResult;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HttpCDNUtil {

    private static final int INDEX_DEFAULT = 1;
    /**
     * Maps an IP to its matched CDN name, holding up to 5000 entries and dropping the least
     * recently used beyond that.
     */
    private static LruCache<String, String> ipCdnNameMaps =  new LruCache<String, String>(5000);
    /**
     * Per-domain resolution state: 1 while resolving, 2 once done (CDN or not), 3 after a failure.
     */
    private static ConcurrentHashMap<String, Integer> domainCdnMaps = new ConcurrentHashMap<String, Integer>();
    /**
     * Maps an IP address to the last name in its domain's CNAME chain.
     */
    private static ConcurrentHashMap<String, String> ipCdnCnameMaps = new ConcurrentHashMap<String, String>();

    public static void parseCdn(String url){
        try {
            URL u = new URL(url);
            String domain = u.getHost();

            CLog.i("parseCdn domain = [%s]", domain);
            Integer state = domainCdnMaps.get(domain);
            // A new domain is marked 1 before resolving; a domain in state 3 is retried the same
            // way.
            if(state == null){
                domainCdnMaps.put(domain, 1);
            }else{
                if(state == 2){
                    return;
                }else if(state == 1){
                    Thread.sleep(2000);
                    return;
                }else{
                    domainCdnMaps.put(domain, 1);
                }
            }

            parseCdnCname(domain);

        }catch (Exception ex){
            CLog.e("parseCdn Exception = ", ex);
        }catch (Error e){
            CLog.e("parseCdn Error = ", e);
        }
    }

    public static String getCdnCname(String ip){
        try {
            // An empty string stands for unknown, both for missing input and for IPs of domains
            // that had no CNAME or were never parsed.
            if(ip == null || ip.equals("")){
                return "";
            }
            String cname = ipCdnCnameMaps.get(ip);
            if(cname == null) {
                return "";
            }
            return cname;
        } catch (Exception | Error e) {
        }
        return "";
    }

    public static String getCdnName(String ip, String cname){
        try {
            CLog.i("request ip = [%s], cdn cname = [%s]", ip, cname);
            if(ip == null || cname == null || ip.equals("") || cname.trim().equals("")){
                CLog.w("ip or cname is null.");
                return "";
            }

            // Only matches are cached, so an unmatched CNAME rescans the keyword map on every
            // call.
            String cdnname = ipCdnNameMaps.get(ip);
            if(cdnname != null){
                CLog.i("request ip = [%s], cdn name = [%s]", ip, cdnname);
                return cdnname;
            }

            if(ConfigModel.getInstance().getKeywordCdnNameMaps() == null
                    || ConfigModel.getInstance().getKeywordCdnNameMaps().size() <= 0){
                CLog.w("keyword list is null.");
                return "";
            }

            Iterator<Map.Entry<String, String>> iterator = ConfigModel.getInstance().getKeywordCdnNameMaps().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String keyword = entry.getKey();
                CLog.i("keyword = [%s]", keyword);
                // Substring match against the trimmed CNAME, where the first matching entry in the
                // map's iteration order wins; for example, the keyword "cdn.net" matches
                // "b.cdn.net".
                if (cname.trim().contains(keyword)) {
                    cdnname = entry.getValue();
                    ipCdnNameMaps.put(ip, cdnname);

                    CLog.i("request ip = [%s], cdn name = [%s]", ip, cdnname);
                    return cdnname;
                }
            }
        }catch (Exception e){
            CLog.e("Exception = ", e);
        }catch (Error e){
            CLog.e("Error = ", e);
        }
        return "";
    }

    public static void resetCdnCname(){
        try {
            if(domainCdnMaps == null || domainCdnMaps.size() <= 0){
                return;
            }

            // Runs on a new thread so the DNS lookups don't block the caller; ConcurrentHashMap
            // iteration tolerates the puts made while it iterates.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Iterator<Map.Entry<String, Integer>> iterator = domainCdnMaps.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Integer> entry = iterator.next();
                        String domain = entry.getKey();

                        // Setting state 1 first lets parseCdnCname proceed, since it skips only
                        // domains in state 2.
                        domainCdnMaps.put(domain, 1);
                        parseCdnCname(domain);
                    }
                }
            }).start();

        }catch (Exception ex){
            CLog.e("resetCdnCname Exception = ", ex);
        }catch (Error e){
            CLog.e("resetCdnCname Error = ", e);
        }
    }

    private static void parseCdnCname(String domain){
        try {

            Integer state = domainCdnMaps.get(domain);
            if(state != null && state == 2){
                return;
            }

            String cname = parseCname(domain, INDEX_DEFAULT);
            CLog.i("parseCdnCname domain = [%s] cname = [%s]", domain, cname);

            // A domain with no CNAME of its own counts as not served through a CDN, and parseCdn
            // does not look it up again.
            if(cname == null || cname.equals("")){
                CLog.i("Domain [%s] not cdn.", domain);

                domainCdnMaps.put(domain, 2);
            }else{
                // Addresses are collected in a local map first, so the shared map only receives a
                // complete set.
                HashMap<String, String> ipCdnCnameTemp = new HashMap<String, String>();

                // 使用 getAllByName 查询域名下对应的所有主机的 IP 列表
                InetAddress[] addresses = InetAddress.getAllByName(domain);
                for (InetAddress address : addresses) {
                    CLog.i("parseCdnCname cname = [%s], ip = [%s]", cname, address.getHostAddress());
                    ipCdnCnameTemp.put(address.getHostAddress(), cname);
                }

                // With no addresses the state is left unchanged, so a domain entered through
                // parseCdn stays at 1.
                if(ipCdnCnameTemp.size() <= 0){
                    return;
                }

                ipCdnCnameMaps.putAll(ipCdnCnameTemp);
                domainCdnMaps.put(domain, 2);

            }
        }catch (Exception ex){
            CLog.e("parseCdnCname Exception = ", ex);

            // State 3 makes the next parseCdn call try again.
            domainCdnMaps.put(domain, 3);

        }catch (Error e){
            CLog.e("parseCdnCname Error = ", e);

            domainCdnMaps.put(domain, 3);
        }
    }

    /**
     * index counts hops along the chain: 1 is the queried domain, and each CNAME followed adds 1.
     */
    private static String parseCname(String domain, int index){
        try {

            ResolverResult<CNAME> result = DnssecResolverApi.INSTANCE.resolve(domain, CNAME.class);

            if(!result.wasSuccessful()) {
                // A failed query, an empty answer or an exception ends the chain at this name.
                return checkIndex(index, domain);
            }

            Set<CNAME> answers = result.getAnswers();
            CLog.i("parseCname cname size = [%s]", answers.size());

            if(answers == null || answers.size() <= 0){
                return checkIndex(index, domain);
            }

            String cname = null;
            boolean found = false;
            // With several answers, the target kept is the last one the set yields.
            for(CNAME answer : answers){
                cname = answer.getTarget().toString();
                CLog.i("parseCname cname target = [%s]", cname);
                found = true;
            }

            CLog.i("parseCname cname = [%s], index = [%s]", cname, index);
            if(!found || cname == null || cname.equals("")){
                return checkIndex(index, domain);
            }else{
                // follow the CNAME chain to its end
                return parseCname(cname, index+1);
            }
        }catch (Exception ex){
            CLog.e("parseCname Exception = ", ex);
            return checkIndex(index, domain);
        }
    }

    private static String checkIndex(int index, String domain){
        // Example: a.com has CNAME b.cdn.net, which has none; index 1 recurses to index 2, which
        // returns "b.cdn.net". If a.com has no CNAME, the result is null at index 1.
        return (index == INDEX_DEFAULT)?null:domain;
    }
}
