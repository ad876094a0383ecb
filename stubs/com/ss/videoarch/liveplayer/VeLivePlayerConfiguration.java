// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

public class VeLivePlayerConfiguration {
    public boolean enableHardwareDecode = true;
    public int networkTimeoutMs = 5000;
    public int retryMaxCount = 3;
}
