// Stand-in for the SDK environment and its analytics (app log) service: no analytics are sent.
package com.bytedance.applog;

import java.util.HashMap;

public interface IAppLogInstance {
    void setHeaderInfo(HashMap<String, Object> headerInfo);
}
