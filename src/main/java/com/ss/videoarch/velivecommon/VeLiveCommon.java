package com.ss.videoarch.velivecommon;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class VeLiveCommon {

    /**
     * set auth info when call optional httpdns
     * @param context
     * @param serverID please refer the documentation of Bytedance httpdns
     * @param key please refer the documentation of Bytedance httpdns
     */
    public static void setVeHttpDNSAuth(Context context, String serverID, String key) {
        VeLiveCommonHttpDNSManager.getInstance().setVeHttpDNSAuth(context ,serverID, key);
    }

    /**
     * prefetch domain by httpdns if call the function,call it as soon as possible in app init.
     * @param domains prefetch domain arrays
     */
    public static void prefetchDomains(List<String> domains) {
        //get httpdns executor callback function.
        VeLiveCommonHttpDNSManager.getInstance().prefetchDomains(domains, new VeLiveHttpDNSManagerInterface() {
            @Override
            public void executorIpList(Map<String, List<String>> ipListMapList) {
                //if httpdns failed we will excute the function with empty map.
                //inorder to ensure call the VeLivePlayer setGlobalUrlHostIP we use java invoke api to
                //avoid the situation that users doesn't depend LorlaRel SDK.

                try{
                    // The player class is looked up by name, so this module needs no compile-time
                    // dependency on the player SDK. If it is absent, the exception is caught and
                    // the map is dropped.
                    final Class<?> velivePlayerClazz = Class.forName("com.ss.videoarch.liveplayer.VeLivePlayer");
                    final Method setGlobalUrlHostIpMethod = velivePlayerClazz.getMethod("setGlobalUrlHostIP",Map.class);
                    // setGlobalUrlHostIP is static, so the receiver is null. The map is empty when
                    // no domain was resolved.
                    setGlobalUrlHostIpMethod.invoke(null,ipListMapList);
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }
            }
        });
    }
}
