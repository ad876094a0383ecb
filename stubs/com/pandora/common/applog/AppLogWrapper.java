// Stand-in for the SDK environment and its analytics (app log) service: no analytics are sent.
package com.pandora.common.applog;

import android.util.Log;

import com.bytedance.applog.IAppLogInstance;

import java.util.HashMap;
import java.util.UUID;

public class AppLogWrapper {
    private static volatile AppLogInstance instance;

    /**
     * Null until Env.init has run.
     */
    public static IAppLogInstance getAppLogInstance() {
        return instance;
    }

    /**
     * Null until Env.init has run, then the same id every time.
     */
    public static String getDid() {
        AppLogInstance current = instance;
        return current == null ? null : current.did;
    }

    public static synchronized void start() {
        if (instance == null) {
            instance = new AppLogInstance(UUID.randomUUID().toString());
        }
    }

    private static class AppLogInstance implements IAppLogInstance {
        private final String did;
        private final HashMap<String, Object> header = new HashMap<>();

        AppLogInstance(String did) {
            this.did = did;
        }

        @Override
        public synchronized void setHeaderInfo(HashMap<String, Object> headerInfo) {
            header.putAll(headerInfo);
            Log.i("AppLog", "header " + header);
        }
    }
}
