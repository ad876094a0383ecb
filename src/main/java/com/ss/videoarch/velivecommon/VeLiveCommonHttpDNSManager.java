/*
 * Resolves live-streaming domains through the HttpDns service and hands the resulting IP lists to
 * a callback as one map. A lazily created singleton holds the account ID and secret key, which
 * setVeHttpDNSAuth stores while installing an IHttpDnsDepend that reads them back for HttpDns.
 * prefetchDomains runs on a fresh single-thread executor, starts a lookup per domain, waits on a
 * latch of one count per domain, and then calls the callback from a finally block, even when
 * lookups fail.
 */
package com.ss.videoarch.velivecommon;

import android.content.Context;

import com.zalretra.httpdns.DnsResult;
import com.zalretra.httpdns.HttpDns;
import com.zalretra.httpdns.IHttpDnsCallback;
import com.zalretra.httpdns.IHttpDnsDepend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class VeLiveCommonHttpDNSManager {

    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile VeLiveCommonHttpDNSManager instance;

    /**
     * Read on each getHttpdnsAccountID call rather than copied into the depend object, so a later
     * setVeHttpDNSAuth changes what it reports.
     */
    private String serverID;

    private String key;

    private VeLiveCommonHttpDNSManager(){

    }

    /**
     * The lock is taken only while no instance exists; the second check stops two threads that
     * both passed the first one from each creating an instance.
     */
    static VeLiveCommonHttpDNSManager getInstance() {
        if (instance == null) {
            synchronized (VeLiveCommonHttpDNSManager.class) {
                if (instance == null) {
                    instance = new VeLiveCommonHttpDNSManager();
                }
            }
        }

        return instance;
    }

    void setVeHttpDNSAuth(Context context,String serverID, String key) {
        this.serverID = serverID;
        this.key = key;
        // Each call installs a new depend object; as an inner class it reads serverID and key from
        // this singleton at call time.
        HttpDns.getService().setHttpDnsDepend(new VeLiveHttpDnsDepend(context));
    }

    private class VeLiveHttpDnsDepend implements IHttpDnsDepend {

        private Context context;

        VeLiveHttpDnsDepend(Context context){
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public String getHttpdnsAccountID() {
            return serverID;
        }

        @Override
        public String getHttpdnsSecretKey() {
            return key;
        }

        @Override
        public long getHttpdnsTemporaryKeyTimeStamp() {
            // Returns 0 together with isTemporaryAuthentication false; no temporary key is
            // supplied.
            return 0;
        }

        @Override
        public boolean isTemporaryAuthentication() {
            return false;
        }

        @Override
        public String[] getPreloadDomains() {
            // No preload domains are given here, so domains are resolved only through
            // prefetchDomains.
            return new String[0];
        }

        @Override
        public String getAppId() {
            return null;
        }
    }

    void prefetchDomains(final List<String> domains,final VeLiveHttpDNSManagerInterface callback) {

        // A new executor is made per call and shut down right after the task is queued; shutdown
        // still lets that task finish, then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Callbacks for several domains may arrive on several threads at once.
                final Map<String ,List<String>> map = Collections.synchronizedMap(new HashMap<>());
                try{

                    // One count per domain, released by the async callback, by a result returned
                    // directly, or when the lookup throws. With an empty list the count is 0, so
                    // await returns at once. A null list throws here and the callback still gets
                    // an empty map.
                    CountDownLatch downLatch = new CountDownLatch(domains.size());
                    for(final String domain : domains) {
                        try{
                            // The lookup may return a result at once, handled below, or answer
                            // later through onHttpDnsCompleted; both paths fill the map the same
                            // way.
                            final DnsResult result = HttpDns.getService().getHttpDnsResultForHostAsync(domain, new IHttpDnsCallback() {
                                @Override
                                public void onHttpDnsCompleted(DnsResult dnsResult) {
                                    // IPv6 addresses go first, then IPv4: ipv6List [a] and
                                    // ipv4List [b, c] give [a, b, c]. A null result still stores
                                    // an empty list for the domain.
                                    List<String> list = new ArrayList<>();
                                    if(dnsResult != null) {
                                        if(dnsResult.ipv6List != null) {
                                            list.addAll(dnsResult.ipv6List);
                                        }

                                        if(dnsResult.ipv4List != null) {
                                            list.addAll(dnsResult.ipv4List);
                                        }
                                    }

                                    map.put(domain,list);

                                    // Counts down even for a null result, so an empty answer does
                                    // not keep await blocked.
                                    downLatch.countDown();

                                }
                            });

                            // A null direct result adds no entry and no count here; that domain
                            // then depends on the async callback.
                            if(result != null ){
                                List<String> list = new ArrayList<>();
                                if(result.ipv6List != null) {
                                    list.addAll(result.ipv6List);
                                }

                                if(result.ipv4List != null) {
                                    list.addAll(result.ipv4List);
                                }

                                map.put(domain, list);
                                downLatch.countDown();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            downLatch.countDown();
                        }
                    }

                    // Blocks only the executor thread; the caller of prefetchDomains has already
                    // returned.
                    downLatch.await();

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Runs after await or after any exception, so the callback gets the map with
                    // whatever entries were filled, possibly none.
                    if(callback != null) {
                        callback.executorIpList(map);
                    }
                }

            }
        });
        executor.shutdown();

    }
}
