// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

public interface VeLivePlayerObserver {
    void onPlayerStatusUpdate(VeLivePlayer player, VeLivePlayerDef.VeLivePlayerStatus status);
}
