// Stand-in for the HTTPDNS client: resolves with the machine's own resolver, no DNS over HTTPS.
package com.zalretra.httpdns;

import android.content.Context;

/**
 * What the app gives the client: its context and account.
 */
public interface IHttpDnsDepend {
    Context getContext();

    String getHttpdnsAccountID();

    String getHttpdnsSecretKey();

    long getHttpdnsTemporaryKeyTimeStamp();

    boolean isTemporaryAuthentication();

    String[] getPreloadDomains();

    String getAppId();
}
