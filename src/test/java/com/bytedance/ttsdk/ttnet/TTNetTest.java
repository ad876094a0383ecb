/*
 * Robolectric tests for TTNetManager start-up and for MNetConfig reading its settings. The
 * settings are supplied as system properties named after the setting getters. After each test,
 * tearDown clears those properties and calls JsPage.reset, so no initialised state or setting
 * leaks into the next test.
 */
package com.bytedance.ttsdk.ttnet;

import android.app.Application;
import android.util.Pair;

import com.bytedance.ttnet.Http2Config;
import com.bytedance.ttnet.QuicConfig;
import com.bytedance.ttnet.SocketPoolConfig;
import com.lorlarel.uniplugin.JsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TTNetTest {
    /**
     * The property names that stand in for cloud settings, listed so that tearDown can clear each
     * one.
     */
    private static final String[] SETTINGS = {"getTTNetConfig", "getQuicHints", "isEnableQuic", "getHttpDnsAddr",
        "isHttpDnsEnabled", "getPingKeepaliveHosts", "getHttpDnsTimeOut"};
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
        // This also clears TTNetManager's init flag and its stored config.
        JsPage.reset();
    }

    @Test
    public void initStartsTheStackOnceInEachForm() throws Exception {
        // Of the three init forms called in a row, only the first takes effect: the config is the
        // same object afterwards, and its cookie manager flag comes from the true argument.
        TTNetManager.initTTNet(app, true);
        MNetConfig first = TTNetManager.getMNetConfig();
        TTNetManager.initTTNet(app, new TTNetConfig.Builder().build());
        TTNetManager.initTTNet(app);
        assertSame(first, TTNetManager.getMNetConfig());
        assertTrue(first.getCookieConfig().initCookieManager);

        // A reset between forms makes each form start from the uninitialised state.
        JsPage.reset();
        QuicConfig quic = new QuicConfig();
        // The config form keeps the exact QuicConfig object it was given and leaves the cookie
        // manager off.
        TTNetManager.initTTNet(app, new TTNetConfig.Builder().setQuicConfig(quic).build());
        assertSame(quic, TTNetManager.getMNetConfig().getQuicConfig());
        assertFalse(TTNetManager.getMNetConfig().getCookieConfig().initCookieManager);

        JsPage.reset();
        TTNetManager.initTTNet(app);
        assertFalse(TTNetManager.getMNetConfig().getCookieConfig().initCookieManager);
        // The plain form leaves the cookie manager off and turns the QUIC packet loss estimator
        // on.
        assertTrue(TTNetManager.getMNetConfig().getNetworkQualityEstimatorConfig().enableQuicPacketLossEstimator);
    }

    @Test
    public void configsComeFromCloudSettingsKeepingWhatParses() {
        // With no properties set, every setting takes its default: null lists and maps, 0 and
        // false.
        MNetConfig config = new MNetConfig(null);
        assertNull(config.getHttpDnsConfig().httpdnsWhiteListDomain);
        assertNull(config.getHttp2Config().preconnectUrls);
        assertEquals(0, config.getSocketPoolConfig().maxSocketsPerGroup);
        assertFalse(config.getQuicConfig().enable);

        // The properties are set after the config object already exists and are still seen, so its
        // getters read the settings on each call.
        System.setProperty("isHttpDnsEnabled", "true");
        System.setProperty("getHttpDnsTimeOut", "300");
        System.setProperty("getHttpDnsAddr", "a.com,b.com");
        System.setProperty("getPingKeepaliveHosts", "p.com");
        System.setProperty("isEnableQuic", "true");
        // Entries that parse are kept and bad ones are not: "q.com" maps to Pair(443, 443), while
        // "bad.com" with port 'x' maps to Pair(0, 0).
        System.setProperty("getQuicHints", "{'q.com':443,'bad.com':'x'}");
        System.setProperty("getTTNetConfig", "{'data':{'ttnet_preconnect_urls':{'https://a.com':2},"
                + "'ttnet_socket_pool_param':{'max_sockets_per_group':'many','used_idle_socket_timeout':60}}}");

        assertTrue(config.getHttpDnsConfig().enable);
        assertEquals(300, config.getHttpDnsConfig().httpdnsTimeout);
        assertEquals(Arrays.asList("a.com", "b.com"), config.getHttpDnsConfig().httpdnsWhiteListDomain);
        Http2Config http2 = config.getHttp2Config();
        assertEquals(Collections.singletonMap("https://a.com", 2), http2.preconnectUrls);
        assertEquals(Collections.singletonList("p.com"), http2.pingKeepAliveHosts);
        SocketPoolConfig pool = config.getSocketPoolConfig();
        // 'many' doesn't parse, so 6 is kept. The unset unused timeout is 10, and the parsed used
        // timeout is 60.
        assertEquals(6, pool.maxSocketsPerGroup);
        assertEquals(10, pool.unusedIdleSocketTimeout);
        assertEquals(60, pool.usedIdleSocketTimeout);
        QuicConfig quic = config.getQuicConfig();
        assertTrue(quic.enable);
        assertEquals(new Pair<>(443, 443), quic.quicHint.get("q.com"));
        assertEquals(new Pair<>(0, 0), quic.quicHint.get("bad.com"));

        // One value that doesn't parse drops the whole preconnect map to null. The keepalive hosts
        // come from their own property and are unchanged.
        System.setProperty("getTTNetConfig", "{'data':{'ttnet_preconnect_urls':{'https://a.com':'two'}}}");
        http2 = config.getHttp2Config();
        assertNull(http2.preconnectUrls);
        assertEquals(Collections.singletonList("p.com"), http2.pingKeepAliveHosts);
    }
}
