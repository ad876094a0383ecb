/*
 * Returns the device ID reported by the app-log wrapper.
 */
package com.lorlarel.uniplugin;

import com.pandora.common.applog.AppLogWrapper;

public class LorlaRelHelper {
    public static String getDid() {
        return AppLogWrapper.getDid();
    }
}
