/*
 * Initializes the environment from a config, then passes header info to the app-log instance
 * through LoggerHelper.
 */
package com.lorlarel.uniplugin;

import com.pandora.common.env.Env;
import com.pandora.common.env.config.Config;

import java.util.HashMap;

public class EnvHelper {
    public static void init(Config config, HashMap<String, Object> headerInfo){
        Env.init(config);
        LoggerHelper.setHeaderInfo(headerInfo);
    }
}
