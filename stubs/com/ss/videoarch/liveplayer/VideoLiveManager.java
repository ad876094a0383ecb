// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;

import java.util.HashMap;
import java.util.Map;

public class VideoLiveManager implements VeLivePlayer {
    private static final String TAG = "VideoLiveManager";

    public static volatile Map<String, ?> globalUrlHostIP;

    private final Context context;
    private VeLivePlayerConfiguration config;
    private VeLivePlayerObserver observer;
    private VeLivePlayerDef.VeLivePlayerFillMode fillMode;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private String playUrl;
    private VeLivePlayerLogConfig logConfig;
    private VeLivePlayerLogConfig.VeLivePlayerLogLevel logLevel;
    private VeLivePlayerStreamData streamData;
    private VeLivePlayerDef.VeLivePlayerResolution resolution;
    private VeLivePlayerDef.VeLivePlayerRotation rotation;
    private VeLivePlayerDef.VeLivePlayerMirror mirror;
    private final Map<String, Object> properties = new HashMap<>();
    private Map<String, ?> urlHostIP;
    private float volume = 1f;
    private boolean mute;
    private boolean playing;
    private boolean videoFrameObserver;
    private boolean audioFrameObserver;
    private boolean superResolution;
    private boolean sharpen;

    public VideoLiveManager(Context context) {
        this.context = context;
    }

    @Override
    public void setConfig(VeLivePlayerConfiguration config) {
        this.config = config;
    }

    @Override
    public void setObserver(VeLivePlayerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void setRenderFillMode(VeLivePlayerDef.VeLivePlayerFillMode fillMode) {
        this.fillMode = fillMode;
    }

    @Override
    public String getVersion() {
        // A fixed string in this stub, whereas the SDK returns its own version.
        return "stand-in-1.0.0";
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setPlayUrl(String url) {
        this.playUrl = url;
    }

    @Override
    public void setLogLevel(VeLivePlayerLogConfig.VeLivePlayerLogLevel level) {
        this.logLevel = level;
    }

    @Override
    public void setLogConfig(VeLivePlayerLogConfig config) {
        this.logConfig = config;
    }

    @Override
    public void setPlayStreamData(VeLivePlayerStreamData streamData) {
        this.streamData = streamData;
    }

    /**
     * Needs a url or stream data; then it is playing and the observer is told.
     */
    @Override
    public void play() {
        if (playUrl == null && streamData == null) {
            Log.w(TAG, "play without url");
            return;
        }
        playing = true;
        report(VeLivePlayerDef.VeLivePlayerStatus.VeLivePlayerStatusPlaying);
    }

    @Override
    public void pause() {
        playing = false;
        report(VeLivePlayerDef.VeLivePlayerStatus.VeLivePlayerStatusPaused);
    }

    @Override
    public void stop() {
        playing = false;
        report(VeLivePlayerDef.VeLivePlayerStatus.VeLivePlayerStatusStopped);
    }

    @Override
    public void destroy() {
        playing = false;
        observer = null;
        surfaceHolder = null;
        surface = null;
    }

    @Override
    public void switchResolution(VeLivePlayerDef.VeLivePlayerResolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlayerVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public void setUrlHostIP(Map<String, ?> hostIPs) {
        this.urlHostIP = hostIPs;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public void snapshot() {
        // The SDK captures the current video frame here; this stub renders nothing, so it only
        // logs and no picture is produced.
        Log.i(TAG, "snapshot: nothing is rendered");
    }

    @Override
    public void enableVideoFrameObserver(boolean enable, VeLivePlayerDef.VeLivePlayerPixelFormat pixelFormat,
                                         VeLivePlayerDef.VeLivePlayerVideoBufferType bufferType) {
        // Only the flag is kept: the pixel format and buffer type are ignored and no frames are
        // ever delivered, whereas the SDK hands video frames in the chosen format to the app once
        // this is enabled.
        this.videoFrameObserver = enable;
    }

    @Override
    public void enableAudioFrameObserver(boolean enable, boolean enableRendering) {
        // Only the flag is kept: enableRendering is ignored and no audio frames are delivered,
        // unlike the SDK, which hands audio frames to the app once this is enabled.
        this.audioFrameObserver = enable;
    }

    @Override
    public void setRenderRotation(VeLivePlayerDef.VeLivePlayerRotation rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setRenderMirror(VeLivePlayerDef.VeLivePlayerMirror mirror) {
        this.mirror = mirror;
    }

    @Override
    public void setEnableSuperResolution(boolean enable) {
        this.superResolution = enable;
    }

    @Override
    public void setEnableSharpen(boolean enable) {
        this.sharpen = enable;
    }

    private void report(VeLivePlayerDef.VeLivePlayerStatus status) {
        Log.i(TAG, "status " + status + " url=" + playUrl + " surface=" + (surfaceHolder != null ? surfaceHolder : surface));
        if (observer != null) {
            observer.onPlayerStatusUpdate(this, status);
        }
    }
}
