// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

public class VeLivePlayerDef {
    public enum VeLivePlayerStatus { VeLivePlayerStatusPrepared, VeLivePlayerStatusPlaying, VeLivePlayerStatusPaused, VeLivePlayerStatusStopped }

    public enum VeLivePlayerFillMode { VeLivePlayerFillModeAspectFill, VeLivePlayerFillModeAspectFit, VeLivePlayerFillModeFullFill }

    public enum VeLivePlayerResolution { VeLivePlayerResolutionOrigin, VeLivePlayerResolutionUHD, VeLivePlayerResolutionHD, VeLivePlayerResolutionLD, VeLivePlayerResolutionSD }

    public enum VeLivePlayerPixelFormat { VeLivePlayerPixelFormatUnknown, VeLivePlayerPixelFormatRGBA32, VeLivePlayerPixelFormatTexture2D }

    public enum VeLivePlayerVideoBufferType { VeLivePlayerVideoBufferTypeUnknown, VeLivePlayerVideoBufferTypeByteBuffer, VeLivePlayerVideoBufferTypeTexture }

    public enum VeLivePlayerRotation { VeLivePlayerRotation0, VeLivePlayerRotation90, VeLivePlayerRotation180, VeLivePlayerRotation270 }

    public enum VeLivePlayerMirror { VeLivePlayerMirrorNone, VeLivePlayerMirrorHorizontal, VeLivePlayerMirrorVertical }
}
