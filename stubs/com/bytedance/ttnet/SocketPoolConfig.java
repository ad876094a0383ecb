// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

public class SocketPoolConfig {
    public int maxSocketsPerGroup;
    public int unusedIdleSocketTimeout;
    public int usedIdleSocketTimeout;
}
