package com.ss.videoarch.velivecommon;

import java.util.List;
import java.util.Map;

/**
 * Receives each prefetched domain's addresses once all domains are done.
 */
public interface VeLiveHttpDNSManagerInterface {
    void executorIpList(Map<String, List<String>> ipListMapList);
}
