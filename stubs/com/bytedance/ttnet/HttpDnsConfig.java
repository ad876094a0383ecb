// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

import java.util.List;

public class HttpDnsConfig {
    public boolean enable;
    public boolean httpdnsPrefer;
    public String authId;
    public String authKey;
    public int httpdnsTimeout;
    public int localdnsTimeout;
    public List<String> httpdnsWhiteListDomain;
}
