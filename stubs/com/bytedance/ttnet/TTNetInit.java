// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

public class TTNetInit {
    private static final String TAG = "TTNetInit";

    /**
     * Reads each config the depend offers, as a starting stack would, and logs it.
     */
    public static void tryInitBizTTNet(Context context, Application application, DefaultMNetClientBaseDepend depend) {
        Log.i(TAG, "start for " + application.getPackageName());
        if (depend instanceof IHttpDnsDepend) {
            Log.i(TAG, "httpdns " + JSON.toJSONString(((IHttpDnsDepend) depend).getHttpDnsConfig()));
        }
        if (depend instanceof IHttp2Depend) {
            Log.i(TAG, "http2 " + JSON.toJSONString(((IHttp2Depend) depend).getHttp2Config()));
        }
        if (depend instanceof ISocketPoolDepend) {
            Log.i(TAG, "socket pool " + JSON.toJSONString(((ISocketPoolDepend) depend).getSocketPoolConfig()));
        }
        if (depend instanceof IQuicDepend) {
            Log.i(TAG, "quic " + JSON.toJSONString(((IQuicDepend) depend).getQuicConfig()));
        }
        if (depend instanceof ICookieDepend) {
            Log.i(TAG, "cookie " + JSON.toJSONString(((ICookieDepend) depend).getCookieConfig()));
        }
        if (depend instanceof INetworkQualityEstimatorDepend) {
            Log.i(TAG, "estimator " + JSON.toJSONString(((INetworkQualityEstimatorDepend) depend).getNetworkQualityEstimatorConfig()));
        }
    }
}
