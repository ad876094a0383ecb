// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;

import java.util.Map;

public interface VeLivePlayer {

    /**
     * Host to addresses used by every player; kept, and logged.
     */
    static void setGlobalUrlHostIP(Map<String, ?> hostIPs) {
        VideoLiveManager.globalUrlHostIP = hostIPs;
        Log.i("VeLivePlayer", "setGlobalUrlHostIP " + hostIPs);
    }

    void setConfig(VeLivePlayerConfiguration config);

    void setObserver(VeLivePlayerObserver observer);

    void setRenderFillMode(VeLivePlayerDef.VeLivePlayerFillMode fillMode);

    String getVersion();

    void setSurfaceHolder(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setPlayUrl(String url);

    void setLogLevel(VeLivePlayerLogConfig.VeLivePlayerLogLevel level);

    void setLogConfig(VeLivePlayerLogConfig config);

    void setPlayStreamData(VeLivePlayerStreamData streamData);

    void play();

    void pause();

    void stop();

    void destroy();

    void switchResolution(VeLivePlayerDef.VeLivePlayerResolution resolution);

    boolean isPlaying();

    void setPlayerVolume(float volume);

    void setMute(boolean mute);

    boolean isMute();

    void setUrlHostIP(Map<String, ?> hostIPs);

    void setProperty(String key, Object value);

    void snapshot();

    void enableVideoFrameObserver(boolean enable, VeLivePlayerDef.VeLivePlayerPixelFormat pixelFormat,
                                  VeLivePlayerDef.VeLivePlayerVideoBufferType bufferType);

    void enableAudioFrameObserver(boolean enable, boolean enableRendering);

    void setRenderRotation(VeLivePlayerDef.VeLivePlayerRotation rotation);

    void setRenderMirror(VeLivePlayerDef.VeLivePlayerMirror mirror);

    void setEnableSuperResolution(boolean enable);

    void setEnableSharpen(boolean enable);
}
