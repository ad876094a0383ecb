// Stand-in for the cloud settings client: each setting is the Java system property named after its
// getter; unset gives false, 0 or "", and null for the HTTPDNS address list.
package com.bytedance.fresco.cloudcontrol;

public class CloudControl {

    public static boolean isHttpDnsEnabled() {
        return Boolean.parseBoolean(System.getProperty("isHttpDnsEnabled"));
    }

    public static boolean isEnableDnsPrefer() {
        return Boolean.parseBoolean(System.getProperty("isEnableDnsPrefer"));
    }

    public static boolean isH2SessionCheckEnable() {
        return Boolean.parseBoolean(System.getProperty("isH2SessionCheckEnable"));
    }

    public static boolean isPingKeepaliveEnabled() {
        return Boolean.parseBoolean(System.getProperty("isPingKeepaliveEnabled"));
    }

    public static boolean isEnableQuic() {
        return Boolean.parseBoolean(System.getProperty("isEnableQuic"));
    }

    public static int getHttpDnsTimeOut() {
        return Integer.getInteger("getHttpDnsTimeOut", 0);
    }

    public static int getLocalDnsTimeOut() {
        return Integer.getInteger("getLocalDnsTimeOut", 0);
    }

    public static int getH2SessionCheckInterval() {
        return Integer.getInteger("getH2SessionCheckInterval", 0);
    }

    public static int getPingKeepaliveInterval() {
        return Integer.getInteger("getPingKeepaliveInterval", 0);
    }

    public static int getPingProbeTimeout() {
        return Integer.getInteger("getPingProbeTimeout", 0);
    }

    public static String getHttpdnsAuthKey() {
        return System.getProperty("getHttpdnsAuthKey", "");
    }

    public static String getHttpdnsAuthId() {
        return System.getProperty("getHttpdnsAuthId", "");
    }

    public static String getPingKeepaliveHosts() {
        return System.getProperty("getPingKeepaliveHosts", "");
    }

    public static String getSessionCheckHosts() {
        return System.getProperty("getSessionCheckHosts", "");
    }

    public static String getTTNetConfig() {
        return System.getProperty("getTTNetConfig", "");
    }

    public static String getQuicHints() {
        return System.getProperty("getQuicHints", "");
    }

    public static String getHttpDnsAddr() {
        return System.getProperty("getHttpDnsAddr");
    }
}
