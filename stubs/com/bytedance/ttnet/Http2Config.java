// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

import java.util.List;
import java.util.Map;

public class Http2Config {
    public boolean sessionCheckEnabled;
    public int sessionCheckInterval;
    public List<String> sessionCheckHosts;
    public boolean pingKeepAliveEnabled;
    public List<String> pingKeepAliveHosts;
    public int pingKeepAliveInterval;
    public int pingProbeTimeout;
    public Map<String, Integer> preconnectUrls;
}
