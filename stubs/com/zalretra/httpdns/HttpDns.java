// Stand-in for the HTTPDNS client: resolves with the machine's own resolver, no DNS over HTTPS.
package com.zalretra.httpdns;

import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDns {
    private static final String TAG = "HttpDns";
    private static final HttpDns service = new HttpDns();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile IHttpDnsDepend depend;

    public static HttpDns getService() {
        return service;
    }

    public void setHttpDnsDepend(IHttpDnsDepend depend) {
        this.depend = depend;
    }

    /**
     * Resolves on the client's one background thread and always calls back: with the host's
     * addresses, or with null when it does not resolve or no depend with an account id is set.
     * Returns null itself.
     */
    public DnsResult getHttpDnsResultForHostAsync(String host, IHttpDnsCallback callback) {
        executor.execute(() -> callback.onHttpDnsCompleted(resolve(host)));
        return null;
    }

    /**
     * Whether DNS over HTTPS is in use.
     */
    public boolean e() {
        return false;
    }

    private DnsResult resolve(String host) {
        IHttpDnsDepend current = depend;
        if (current == null || current.getHttpdnsAccountID() == null || current.getHttpdnsAccountID().isEmpty()) {
            Log.w(TAG, "no account, " + host + " not resolved");
            return null;
        }
        try {
            DnsResult result = new DnsResult();
            result.ipv4List = new ArrayList<>();
            result.ipv6List = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                (address instanceof Inet6Address ? result.ipv6List : result.ipv4List).add(address.getHostAddress());
            }
            return result;
        } catch (Exception e) {
            Log.w(TAG, host + " not resolved: " + e.getMessage());
            return null;
        }
    }
}
