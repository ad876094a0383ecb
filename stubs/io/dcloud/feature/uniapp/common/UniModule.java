// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;
import android.util.Log;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base of a JS module; the host sets mUniSDKInstance when it creates the module.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("UniModule", "onActivityResult " + requestCode + " " + resultCode + " not handled");
    }
}
