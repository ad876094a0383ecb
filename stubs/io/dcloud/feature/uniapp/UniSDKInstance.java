// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * One page instance of the host, made with the page's context.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Hands a global event to the page; here it is logged, as the page would receive it.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("UniSDKInstance", "globalEvent " + eventName + " " + params);
    }
}
