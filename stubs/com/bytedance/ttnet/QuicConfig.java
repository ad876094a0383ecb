// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

import android.util.Pair;

import java.util.Map;

public class QuicConfig {
    public boolean enable;
    /**
     * Host to its (port, alternate port).
     */
    public Map<String, Pair<Integer, Integer>> quicHint;
}
