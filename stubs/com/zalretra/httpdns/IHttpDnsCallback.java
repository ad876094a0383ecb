// Stand-in for the HTTPDNS client: resolves with the machine's own resolver, no DNS over HTTPS.
package com.zalretra.httpdns;

public interface IHttpDnsCallback {
    void onHttpDnsCompleted(DnsResult result);
}
