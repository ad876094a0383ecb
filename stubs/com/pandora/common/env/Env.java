// Stand-in for the SDK environment and its analytics (app log) service: no analytics are sent.
package com.pandora.common.env;

import com.pandora.common.applog.AppLogWrapper;
import com.pandora.common.env.config.Config;

public class Env {
    /**
     * Starts the environment; from then on there is an app log instance and a device id.
     */
    public static void init(Config config) {
        AppLogWrapper.start();
    }
}
