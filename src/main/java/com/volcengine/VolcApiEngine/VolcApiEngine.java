/*
 * Serves as the entry point for JSON-encoded API calls: each call string is parsed with fastjson
 * into Spec.CallParams and handed to the MessageClient, which receives the event receiver at
 * construction. Calls come in a callback form and a blocking form that returns a JSON string, and
 * in both, exceptions are logged and turned into Spec.Return.fail results. The engine registers
 * itself with VolcApiEnginePool when constructed, and dispose, getSerializeHelper and decodeArg
 * reach into the client's proto.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageClient;
import com.volcengine.VolcApiEngine.runtime.SerializeHelper;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.Arrays;

public class VolcApiEngine {
    private static final VolcLogger logger = VolcLogger.getInstance();

    public final MessageClient msgClient;
    private final Context context;
    private final IEventReceiver receiver;

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        logger.info("[Engine] Initializing...");
        this.context = context;
        this.receiver = receiver;
        this.msgClient = new MessageClient(receiver);
        // The engine is added to the pool only after msgClient is assigned, so the pool never
        // receives an engine without its client.
        VolcApiEnginePool.getInstance().addEngine(this);
        logger.info("[Engine] Initialization completed");
    }

    public void callApi(String jsonInput, CallApiCallback callback) {
        try {
            Spec.CallParams params = JSON.parseObject(jsonInput, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", params);
            msgClient.handleApiCall(params, callback);
        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            // With no callback, a parse or dispatch failure is only logged and the caller hears
            // nothing.
            if (callback != null) {
                Spec.Return errorResult = Spec.Return.fail(e);
                callback.onReturn(errorResult);
            }
        }
    }

    public String callApi(String jsonInput) {
        try {
            Spec.CallParams params = JSON.parseObject(jsonInput, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", params);
            String result = msgClient.handleApiCall(params);
            logger.info("[Engine] Response: %s", result);
            return result;
        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            // Failures still return a string, because the fail result is serialized to JSON rather
            // than thrown.
            return Spec.Return
                    .fail(e)
                    .toJsonString();
        }
    }

    public void dispose() {
        logger.info("[Engine] Disposing");
        // Disposal is delegated entirely to the proto, and this method does not remove the engine
        // from VolcApiEnginePool.
        msgClient.proto.dispose();
        logger.info("[Engine] Disposed successfully");
    }

    public SerializeHelper getSerializeHelper() {
        logger.debug("[Engine] Getting serialize helper");
        return msgClient.proto.helper;
    }

    public Object decodeArg(Object val) {
        logger.info("[Engine] Decoding arg: %s", val);
        Object result = msgClient.proto.decodeArg(val);
        logger.info("[Engine] Decoded result: %s", result);
        return result;
    }

    public interface CallApiCallback {
        void onReturn(Spec.Return result);
    }
}
