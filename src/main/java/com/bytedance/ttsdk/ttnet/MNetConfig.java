/*
 * Supplies TTNet's per-feature configuration objects: HTTP DNS, HTTP/2, socket pool, QUIC, cookie
 * and network-quality estimation. Most getters build a fresh config on each call. They first check
 * by reflection that the CloudControl class can be loaded and return the bare default object if
 * not, then fill fields from CloudControl values or from JSON sections of its TTNet config string.
 * The constructor captures a caller-supplied QUIC config and cookie flag from TTNetConfig; these
 * replace cloud values for QUIC and set the cookie config. JSON errors are logged and leave the
 * affected fields at their defaults.
 */
package com.bytedance.ttsdk.ttnet;

import android.util.Log;
import android.util.Pair;

import com.bytedance.fresco.cloudcontrol.CloudControl;
import com.bytedance.ttnet.CookieConfig;
import com.bytedance.ttnet.DefaultMNetClientBaseDepend;
import com.bytedance.ttnet.Http2Config;
import com.bytedance.ttnet.HttpDnsConfig;
import com.bytedance.ttnet.ICookieDepend;
import com.bytedance.ttnet.IHttp2Depend;
import com.bytedance.ttnet.IHttpDnsDepend;
import com.bytedance.ttnet.INetworkQualityEstimatorDepend;
import com.bytedance.ttnet.IQuicDepend;
import com.bytedance.ttnet.ISocketPoolDepend;
import com.bytedance.ttnet.NetworkQualityEstimatorConfig;
import com.bytedance.ttnet.QuicConfig;
import com.bytedance.ttnet.SocketPoolConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 复写了一些必要的方法
 */
public class MNetConfig extends DefaultMNetClientBaseDepend implements IHttp2Depend, IHttpDnsDepend, ISocketPoolDepend,
                                                                       IQuicDepend, INetworkQualityEstimatorDepend,
                                                                       ICookieDepend {
    /**
     * Log tag shared by every message this class writes.
     */
    public static final String TAG = "TTNetManager";
    // 类加载
    private static final String CLOUD_CONTROL_CLASS_NAME = "com.bytedance.fresco.cloudcontrol.CloudControl";
    // ttnet socket配置
    private static final String TTNET_SOCKET_POOL_PARAM = "ttnet_socket_pool_param";
    private static final String TTNET_SOCKETS_PER_GROUP = "max_sockets_per_group";
    private static final String TTNET_UNUSED_IDLE_SOCKET_TIMEOUT = "unused_idle_socket_timeout";
    private static final String TTNET_USED_IDLE_SOCKET_TIMEOUT = "used_idle_socket_timeout";
    // http2配置
    private static final String TTNET_DATA = "data";
    private static final String TTNET_PRECONNECT_URLS = "ttnet_preconnect_urls";
    /**
     * Set only by the constructor; when non-null, getQuicConfig returns it as is and never
     * consults CloudControl.
     */
    private QuicConfig mQuicConfig;
    /** 是否需要cookie，默认不需要 */
    private boolean needInitCookieManager = false;

    public MNetConfig(final TTNetConfig config) {
        // A null config leaves the QUIC config null and cookie init off, so QUIC falls back to
        // CloudControl and the cookie manager is not initialized.
        if (config == null) {
            return;
        }
        mQuicConfig = config.getQuicConfig();
        needInitCookieManager = config.isNeedInitCookieManager();
    }

    @Override
    public HttpDnsConfig getHttpDnsConfig() {
        HttpDnsConfig config = new HttpDnsConfig();
        // Probing the class first turns a missing cloud-control library into a logged default
        // config instead of a failure at the direct CloudControl calls below.
        try {
            Class.forName(CLOUD_CONTROL_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getHttpDnsConfig,error: " + e.getMessage());
            return config;
        }

        config.enable = CloudControl.isHttpDnsEnabled();
        config.httpdnsPrefer = CloudControl.isEnableDnsPrefer();
        config.authKey = CloudControl.getHttpdnsAuthKey();
        config.authId = CloudControl.getHttpdnsAuthId();
        config.httpdnsTimeout = CloudControl.getHttpDnsTimeOut();
        config.localdnsTimeout = CloudControl.getLocalDnsTimeOut();
        // The address list is comma separated, so "a,b" becomes the white list [a, b]; with no
        // value the field keeps its default.
        if (CloudControl.getHttpDnsAddr() != null) {
            config.httpdnsWhiteListDomain = Arrays.asList(CloudControl.getHttpDnsAddr().split(","));
        }
        return config;
    }

    @Override
    public Http2Config getHttp2Config() {
        Http2Config config = new Http2Config();

        try {
            Class.forName(CLOUD_CONTROL_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getHttp2Config,error: " + e.getMessage());
            return config;
        }
        config.sessionCheckEnabled = CloudControl.isH2SessionCheckEnable();
        config.sessionCheckInterval = CloudControl.getH2SessionCheckInterval();
        config.pingKeepAliveEnabled = CloudControl.isPingKeepaliveEnabled();
        config.pingKeepAliveHosts = Arrays.asList(CloudControl.getPingKeepaliveHosts().split(","));
        config.pingKeepAliveInterval = CloudControl.getPingKeepaliveInterval();
        config.pingProbeTimeout = CloudControl.getPingProbeTimeout();
        config.sessionCheckHosts = Arrays.asList(CloudControl.getSessionCheckHosts().split(","));

        // Reads data.ttnet_preconnect_urls from the TTNet config JSON, so
        // {"data":{"ttnet_preconnect_urls":{"host":2}}} gives the map host -> 2. A missing section
        // or a non-integer value throws, so preconnectUrls is left unset rather than partly
        // filled.
        try {
            JSONObject preconnectObject = new JSONObject(CloudControl.getTTNetConfig()).getJSONObject(TTNET_DATA)
                                                                                      .getJSONObject(
                                                                                          TTNET_PRECONNECT_URLS);
            Map<String, Integer> map = new HashMap<>();
            Iterator<String> key = preconnectObject.keys();
            while (key.hasNext()) {
                String name = key.next();
                map.put(name, preconnectObject.getInt(name));
            }
            config.preconnectUrls = map;
        } catch (JSONException e) {
            Log.e(TAG, "getHttp2Config,error: " + e.getMessage());
        }
        return config;
    }

    @Override
    public SocketPoolConfig getSocketPoolConfig() {
        SocketPoolConfig config = new SocketPoolConfig();

        try {
            Class.forName(CLOUD_CONTROL_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getSocketPoolConfig,error: " + e.getMessage());
            return config;
        }

        // Any missing level of data.ttnet_socket_pool_param throws and keeps the SocketPoolConfig
        // defaults. A present section with a missing key falls back per key, so no
        // max_sockets_per_group gives 6.
        try {
            JSONObject data = new JSONObject(CloudControl.getTTNetConfig()).getJSONObject(TTNET_DATA)
                                                                           .getJSONObject(TTNET_SOCKET_POOL_PARAM);
            config.maxSocketsPerGroup = data.optInt(TTNET_SOCKETS_PER_GROUP, 6);
            config.unusedIdleSocketTimeout = data.optInt(TTNET_UNUSED_IDLE_SOCKET_TIMEOUT, 10);
            config.usedIdleSocketTimeout = data.optInt(TTNET_USED_IDLE_SOCKET_TIMEOUT, 300);
        } catch (JSONException e) {
            Log.e(TAG, "getSocketPoolConfig,error: " + e.getMessage());
        }
        return config;
    }

    @Override
    public QuicConfig getQuicConfig() {
        // A caller-supplied QUIC config wins over cloud values; without one, a new config is built
        // on every call.
        if (mQuicConfig != null) {
            return mQuicConfig;
        }

        QuicConfig config = new QuicConfig();
        try {
            Class.forName(CLOUD_CONTROL_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getQuicConfig,error: " + e.getMessage());
            // Without cloud control, QUIC is explicitly turned off.
            config.enable = false;
            return config;
        }

        config.enable = CloudControl.isEnableQuic();
        String quicstring = CloudControl.getQuicHints();
        try {
            // Quic hints are a flat JSON object of host to port, and each entry becomes host ->
            // (port, port), so {"host":443} yields (443, 443). A non-numeric port reads as 0
            // through optInt. Invalid JSON leaves quicHint unset but keeps the enable flag already
            // read.
            JSONObject quicHints = new JSONObject(quicstring);
            Map quichint = new HashMap<>();
            Iterator<String> key = quicHints.keys();
            while (key.hasNext()) {
                String name = key.next();
                int port = quicHints.optInt(name);
                quichint.put(name, new Pair<>(port, port));
            }
            config.quicHint = quichint;
        } catch (JSONException e) {
            Log.e(TAG, "getQuicConfig,error: " + e.getMessage());
        }
        return config;
    }

    @Override
    public CookieConfig getCookieConfig() {
        CookieConfig config = new CookieConfig();
        // Cookie manager init follows only the flag captured from TTNetConfig, which is false when
        // none was given.
        config.initCookieManager = needInitCookieManager;
        Log.d(TAG, "getCookieConfig ---- initCookieManager = " + needInitCookieManager);
        return config;
    }

    @Override
    public NetworkQualityEstimatorConfig getNetworkQualityEstimatorConfig() {
        NetworkQualityEstimatorConfig config = new NetworkQualityEstimatorConfig();
        // QUIC packet loss estimation is switched on unconditionally, and nothing else in this
        // config is set here.
        config.enableQuicPacketLossEstimator = true;
        return config;
    }

    // 需要实现 INetworkQualityEstimatorDepend 这两个方法
    @Override
    public void onEffectiveConnectionTypeChanged(int effectiveConnectionType) {

    }

    @Override
    public void onRTTOrThroughputEstimatesComputed(int httpRttMs, int transportRttMs,
                                                   int downstreamThroughputKbps) {

    }

}
