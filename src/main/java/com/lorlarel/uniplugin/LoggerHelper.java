/*
 * Hands header info to the shared app-log instance, when one exists.
 */
package com.lorlarel.uniplugin;

import com.bytedance.applog.IAppLogInstance;
import com.pandora.common.applog.AppLogWrapper;

import java.util.HashMap;

public class LoggerHelper {

    static void setHeaderInfo(HashMap<String, Object> header) {
       IAppLogInstance instance = AppLogWrapper.getAppLogInstance();
        // A null header, or an instance that is not yet available, is ignored silently.
        if (header != null && instance != null) {
            instance.setHeaderInfo(header);
        }
    }
}
