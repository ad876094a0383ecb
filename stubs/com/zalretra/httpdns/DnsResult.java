// Stand-in for the HTTPDNS client: resolves with the machine's own resolver, no DNS over HTTPS.
package com.zalretra.httpdns;

import java.util.List;

public class DnsResult {
    public List<String> ipv4List;
    public List<String> ipv6List;
}
