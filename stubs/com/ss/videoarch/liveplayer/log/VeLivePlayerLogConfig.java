// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer.log;

public class VeLivePlayerLogConfig {
    public enum VeLivePlayerLogLevel { VeLivePlayerLogLevelVerbose, VeLivePlayerLogLevelDebug, VeLivePlayerLogLevelInfo, VeLivePlayerLogLevelWarn, VeLivePlayerLogLevelError, VeLivePlayerLogLevelNone }

    public VeLivePlayerLogLevel logLevel = VeLivePlayerLogLevel.VeLivePlayerLogLevelInfo;
    public boolean enableConsole;
    public String logPath;
}
