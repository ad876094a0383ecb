/*
 * Builds a name-to-method table for the live player so that calls arriving by method name can be
 * matched to a reflected VeLivePlayer method. init resolves each public method by its exact
 * parameter list and puts it into one register created for the class name passed to
 * createClassMethodRegister. It keeps no state of its own, since everything goes into the
 * runtime's register, so init has to run before any lookup by these names can succeed.
 */
package com.lorlarel.uniplugin.autogen;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.ss.videoarch.liveplayer.VeLivePlayer;
import com.ss.videoarch.liveplayer.VeLivePlayerConfiguration;
import com.ss.videoarch.liveplayer.VeLivePlayerDef;
import com.ss.videoarch.liveplayer.VeLivePlayerObserver;
import com.ss.videoarch.liveplayer.VeLivePlayerStreamData;
import com.ss.videoarch.liveplayer.log.VeLivePlayerLogConfig;

import java.util.Map;

public class MethodSignature {
    /**
     * Every lookup runs eagerly, and the first name that cannot be resolved aborts the rest while
     * entries already put stay with the register.
     */
    public static void init() {
        try {
            {
                // The register is keyed by the string given here, while every Method below is
                // resolved on VeLivePlayer.class.
                com.volcengine.VolcApiEngine.runtime.MethodSignature.ClassMethodRegister register = com.volcengine.VolcApiEngine.runtime.MethodSignature
                        .createClassMethodRegister("com.ss.videoarch.liveplayer.VideoLiveManager");
                // getMethod matches parameter types exactly and finds only public methods,
                // inherited ones included, so renaming a method or changing a parameter type in
                // the player library makes this lookup throw.
                register.put("setConfig", VeLivePlayer.class.getMethod("setConfig", VeLivePlayerConfiguration.class));
                register.put("setObserver", VeLivePlayer.class.getMethod("setObserver", VeLivePlayerObserver.class));
                register.put("setRenderFillMode",
                        VeLivePlayer.class.getMethod("setRenderFillMode", VeLivePlayerDef.VeLivePlayerFillMode.class));
                register.put("getVersion", VeLivePlayer.class.getMethod("getVersion"));
                register.put("setSurfaceHolder",
                        VeLivePlayer.class.getMethod("setSurfaceHolder", SurfaceHolder.class));
                register.put("setSurface", VeLivePlayer.class.getMethod("setSurface", Surface.class));
                register.put("setPlayUrl", VeLivePlayer.class.getMethod("setPlayUrl", String.class));
                register.put("setLogLevel",
                        VeLivePlayer.class.getMethod("setLogLevel", VeLivePlayerLogConfig.VeLivePlayerLogLevel.class));
                register.put("setLogConfig",
                        VeLivePlayer.class.getMethod("setLogConfig", VeLivePlayerLogConfig.class));
                register.put("setPlayStreamData",
                        VeLivePlayer.class.getMethod("setPlayStreamData", VeLivePlayerStreamData.class));
                register.put("play", VeLivePlayer.class.getMethod("play"));
                register.put("pause", VeLivePlayer.class.getMethod("pause"));
                register.put("stop", VeLivePlayer.class.getMethod("stop"));
                register.put("destroy", VeLivePlayer.class.getMethod("destroy"));
                register.put("switchResolution",
                        VeLivePlayer.class.getMethod("switchResolution", VeLivePlayerDef.VeLivePlayerResolution.class));
                register.put("isPlaying", VeLivePlayer.class.getMethod("isPlaying"));
                // float.class and boolean.class denote the primitive parameter types, so a method
                // declared with Float or Boolean would not match.
                register.put("setPlayerVolume",
                        VeLivePlayer.class.getMethod("setPlayerVolume", float.class));
                register.put("setMute", VeLivePlayer.class.getMethod("setMute", boolean.class));
                register.put("isMute", VeLivePlayer.class.getMethod("isMute"));
                // Map.class matches the raw erased parameter type, whatever generic arguments the
                // declaration uses.
                register.put("setUrlHostIP", VeLivePlayer.class.getMethod("setUrlHostIP", Map.class));
                register.put("setGlobalUrlHostIP",
                        VeLivePlayer.class.getMethod("setGlobalUrlHostIP", Map.class));
                register.put("setProperty",
                        VeLivePlayer.class.getMethod("setProperty", String.class, Object.class));
                register.put("snapshot", VeLivePlayer.class.getMethod("snapshot"));
                // Lookups with several parameters list them in declaration order, and swapping two
                // types fails the lookup.
                register.put("enableVideoFrameObserver",
                        VeLivePlayer.class.getMethod("enableVideoFrameObserver", boolean.class, VeLivePlayerDef.VeLivePlayerPixelFormat.class, VeLivePlayerDef.VeLivePlayerVideoBufferType.class));
                register.put("enableAudioFrameObserver",
                        VeLivePlayer.class.getMethod("enableAudioFrameObserver", boolean.class, boolean.class));
                register.put("setRenderRotation",
                        VeLivePlayer.class.getMethod("setRenderRotation", VeLivePlayerDef.VeLivePlayerRotation.class));
                register.put("setRenderMirror",
                        VeLivePlayer.class.getMethod("setRenderMirror", VeLivePlayerDef.VeLivePlayerMirror.class));
                register.put("setEnableSuperResolution",
                        VeLivePlayer.class.getMethod("setEnableSuperResolution", boolean.class));
                register.put("setEnableSharpen",
                        VeLivePlayer.class.getMethod("setEnableSharpen", boolean.class));
            }
        } catch (NoSuchMethodException e) {
            // NoSuchMethodException is checked, so it is wrapped unchecked and init fails for its
            // caller instead of leaving a partly filled table unnoticed.
            throw new RuntimeException(e);
        }

    }
}
