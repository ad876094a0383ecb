/*
 * Checks that domain prefetching publishes resolved addresses into
 * VideoLiveManager.globalUrlHostIP. The address list stays empty until HTTP DNS credentials are
 * set, and after that IPv6 addresses come first. Also checks how DnsTaskInfo writes its type,
 * subtype and DoH sub-tasks to JSON.
 */
package com.ss.videoarch.velivecommon;

import com.lorlarel.uniplugin.JsPage;
import com.ss.videoarch.liveplayer.VideoLiveManager;
import com.zalretra.httpdns.DnsTaskInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.lorlarel.uniplugin.JsPage.APP_CONTEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    private static final String COMMON = "com.ss.videoarch.velivecommon.VeLiveCommon";
    private final JsPage page = new JsPage();

    @After
    public void tearDown() throws Exception {
        // globalUrlHostIP is static, so it is cleared to keep one test's addresses out of the
        // next.
        VideoLiveManager.globalUrlHostIP = null;
        JsPage.reset();
    }

    /**
     * Clears the map, starts the prefetch, then polls every 10 ms up to 500 times (about 5 s)
     * until a result is published. Returns null if nothing arrived in time.
     */
    private Map<String, ?> prefetch(String domains) throws InterruptedException {
        VideoLiveManager.globalUrlHostIP = null;
        assertEquals("success", page.sync("plain_api_call", COMMON, null, "prefetchDomains", "[" + domains + "]").getString("status"));
        for (int i = 0; i < 500 && VideoLiveManager.globalUrlHostIP == null; i++) {
            Thread.sleep(10);
        }
        return VideoLiveManager.globalUrlHostIP;
    }

    @Test
    public void prefetchedAddressesReachThePlayerIpv6First() throws Exception {
        // Without credentials the map holds exactly the requested domain, with an empty address
        // list.
        assertEquals(Collections.singletonList("localhost"), Arrays.asList(prefetch("['localhost']").keySet().toArray()));
        assertTrue(((List<?>) prefetch("['localhost']").get("localhost")).isEmpty());

        // The credentials are the app context, an account and a secret. After this call, localhost
        // resolves to real addresses.
        page.sync("plain_api_call", COMMON, null, "setVeHttpDNSAuth", "[" + APP_CONTEXT + ",'account','secret']");
        List<?> addresses = (List<?>) prefetch("['localhost']").get("localhost");
        assertTrue(addresses.contains("127.0.0.1"));
        boolean seenIpv4 = false;
        for (Object address : addresses) {
            boolean ipv6 = address.toString().contains(":");
            assertFalse("IPv6 after IPv4 in " + addresses, ipv6 && seenIpv4);
            seenIpv4 |= !ipv6;
        }
        // An empty domain list publishes an empty map, not null.
        assertTrue(prefetch("[]").isEmpty());
    }

    @Test
    public void dnsTaskReportsSubtypeAndDohSubTasks() throws Exception {
        DnsTaskInfo.DohSubTaskInfo sub = new DnsTaskInfo.DohSubTaskInfo();
        sub.ipVersion = DnsTaskInfo.DohSubTaskInfo.IpVersion.IPV6;
        sub.duration = 12;
        sub.netError = -3;
        // A 40 ms HTTPDNS task with error 0 and one DoH sub-task (IPv6, 12 ms, error -3).
        DnsTaskInfo httpdns = new DnsTaskInfo(40, DnsTaskInfo.DnsType.HTTPDNS, 0, Collections.singletonList(sub));
        JSONObject json = httpdns.toJson();
        // HTTPDNS serialises as type 0 with subtype 0. The sub-tasks are left out while the
        // subtype is not DOH.
        assertEquals(0, json.getInt("type"));
        assertEquals(40, json.getLong("duration"));
        assertEquals(0, json.getInt("httpdns_subtype"));
        assertFalse(json.has("doh_task_infos"));

        // With the DOH subtype, the subtype becomes 1 and each sub-task is written with IPv6 as
        // type 1, in the exact key order type, duration, error.
        httpdns.mSubHttpDnsType = DnsTaskInfo.SubHttpDnsType.DOH;
        JSONObject doh = httpdns.toJson().getJSONArray("doh_task_infos").getJSONObject(0);
        assertEquals(1, httpdns.toJson().getInt("httpdns_subtype"));
        assertEquals("{\"type\":1,\"duration\":12,\"error\":-3}", doh.toString());

        // The three-argument form for LOCALDNS gives type 1, its error code, and no
        // httpdns_subtype key.
        JSONObject local = new DnsTaskInfo(5, DnsTaskInfo.DnsType.LOCALDNS, 7).toJson();
        assertEquals(1, local.getInt("type"));
        assertEquals(7, local.getInt("error"));
        assertFalse(local.has("httpdns_subtype"));
    }
}
