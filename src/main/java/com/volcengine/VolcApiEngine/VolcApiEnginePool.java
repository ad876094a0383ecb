package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.ProtoImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every engine created in the process, so that an argument one engine cannot decode can be
 * looked up in the others.
 */
public class VolcApiEnginePool {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private static final VolcApiEnginePool instance = new VolcApiEnginePool();
    private final List<VolcApiEngine> engines = new CopyOnWriteArrayList<>();

    public static VolcApiEnginePool getInstance() {
        return instance;
    }

    public void addEngine(VolcApiEngine engine) {
        engines.add(engine);
        logger.debug("[EnginePool] Added engine, %d in pool", engines.size());
    }

    /**
     * Returns the first decoding by another engine's proto that differs from arg, else arg.
     */
    public Object decodeArg(Object arg, ProtoImpl from) {
        for (VolcApiEngine engine : engines) {
            ProtoImpl proto = engine.msgClient.proto;
            if (proto == from) {
                continue;
            }
            Object decoded = proto.decodeArg(arg);
            if (decoded != arg) {
                logger.debug("[EnginePool] Arg decoded by another engine: %s", decoded);
                return decoded;
            }
        }
        return arg;
    }
}
