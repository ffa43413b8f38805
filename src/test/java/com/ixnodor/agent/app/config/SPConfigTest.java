/*
 * Round-trips ConfigModel settings through SPConfig's preferences. The test fills the shared
 * ConfigModel singleton and stores it with saveToSP and saveCdnToSP. It then resets the model with
 * reset, and parse(null) must bring back the domain whitelist, assigned domains, CDN keyword
 * names, JS options and expired flag. saveDomainAndAppKey and parseDomainAndAppKey are checked on
 * their own. Both objects are process-wide singletons, so tearDown writes the defaults back for
 * later tests.
 */
package com.ixnodor.agent.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SPConfigTest {
    private final ConfigModel cm = ConfigModel.getInstance();
    private final SPConfig sp = SPConfig.getInstance(RuntimeEnvironment.getApplication());

    /** Settings saved, then the model changed, come back on parse. */
    @Test
    public void savesAndParses() {
        cm.getHttpDomainMap().put("h1.test", "h1.test");
        cm.getHttpAssignDomainMap().put("as.test", "as.test");
        ConcurrentHashMap<String, String> cdn = new ConcurrentHashMap<>();
        cdn.put("kw", "CdnA");
        cm.setKeywordCdnNameMaps(cdn);
        cm.setJsCodeType("local");
        cm.setJsInjectMode("link");
        cm.setJsInjectPosition("body");
        cm.setSdkExpired(true);
        sp.saveToSP();
        sp.saveCdnToSP();
        reset();
        // After reset the expired flag is off and this is true; after parse it must turn false,
        // which shows the saved expired flag came back.
        assertTrue(cm.isCollect(1));

        sp.parse(null);
        assertTrue(cm.isAddHeader("http://h1.test/p"));
        assertFalse(cm.isAddHeader("http://h2.test/p"));
        assertTrue(cm.isFilterAssignDomain("http://as.test/x"));
        assertEquals("CdnA", cm.getKeywordCdnNameMaps().get("kw"));
        // The stored strings "local" and "link" are read back as code 2 each, while the inject
        // position keeps its string "body".
        assertEquals(2, cm.getJsCodeType());
        assertEquals(2, cm.getJsInjectMode());
        assertEquals("body", cm.getJSInjectPositionStr());
        assertFalse(cm.isCollect(1));

        sp.saveDomainAndAppKey("http://127.0.0.1:9", "k2");
        sp.parseDomainAndAppKey();
        assertEquals("http://127.0.0.1:9", cm.getDataDomain());
        assertEquals("k2", cm.getAppKey());
        // An empty stored value leaves both as they are.
        sp.saveDomainAndAppKey("", "k3");
        sp.parseDomainAndAppKey();
        assertEquals("k2", cm.getAppKey());

        // An empty whitelist turns the header flag off.
        reset();
        sp.saveToSP();
        // The whitelist entry and flag are set after saving, so only parsing the stored empty list
        // can turn the flag off.
        cm.getHttpDomainMap().put("h1.test", "h1.test");
        cm.setAddHttpHeader(true);
        sp.parse(null);
        assertFalse(cm.isAddHeader("http://h1.test/p"));
    }

    /**
     * Changes only the in-memory model, not the preferences, setting back every value this test
     * alters.
     */
    private void reset() {
        cm.getHttpDomainMap().clear();
        cm.setAddHttpHeader(false);
        cm.setHttpAssignDomainMap(new HashMap<>());
        cm.setKeywordCdnNameMaps(new ConcurrentHashMap<>());
        cm.setJsCodeType("auto");
        cm.setJsInjectMode("code");
        cm.setJsInjectPosition("head");
        cm.setSdkExpired(false);
    }

    /** SPConfig keeps its preferences across tests: store the defaults back. */
    @After
    public void tearDown() {
        reset();
        sp.saveToSP();
        sp.saveCdnToSP();
        // Overwrites the test domain and the k3 key saved above.
        sp.saveDomainAndAppKey(null, null);
    }
}
