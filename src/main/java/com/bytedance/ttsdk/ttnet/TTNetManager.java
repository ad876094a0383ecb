/*
 * Initializes TTNet only once through synchronized static entry points. Each entry point creates
 * the MNetConfig that TTNetInit uses and keeps it for later lookup.
 */
package com.bytedance.ttsdk.ttnet;

import android.app.Application;

import com.bytedance.ttnet.TTNetInit;

public class TTNetManager {

    private static MNetConfig sMNetConfig;
    private static boolean sIsInited;

    public static synchronized void initTTNet(final Application application) {
        // Null binds to the TTNetConfig overload, giving MNetConfig no QUIC config and cookie init
        // off.
        initTTNet(application, null);
    }

    public static synchronized void initTTNet(final Application application, boolean needInitCookieManager) {
        if (sIsInited) {
            return;
        }
        // The flag is set before initialization starts, so later calls to any overload return
        // early even if that initialization throws.
        sIsInited = true;
        final TTNetConfig.Builder builder = new TTNetConfig.Builder();
        builder.setNeedInitCookieManager(needInitCookieManager);
        sMNetConfig = new MNetConfig(builder.build());
        TTNetInit.tryInitBizTTNet(application.getApplicationContext(), application, sMNetConfig);
    }

    public static synchronized void initTTNet(final Application application, final TTNetConfig config) {
        if (sIsInited) {
            return;
        }
        sIsInited = true;
        sMNetConfig = new MNetConfig(config);
        TTNetInit.tryInitBizTTNet(application.getApplicationContext(), application, sMNetConfig);
    }

    /**
     * Unsynchronized read that stays null until one of the init methods has run.
     */
    public static MNetConfig getMNetConfig() {
        return sMNetConfig;
    }
    
}
