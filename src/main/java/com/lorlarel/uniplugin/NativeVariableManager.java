/*
 * Registers an ApplicationContext variable with the engine's message client, resolving each
 * request to the application context of the given context.
 */
package com.lorlarel.uniplugin;

import android.content.Context;

import com.volcengine.VolcApiEngine.runtime.MessageClient;

public class NativeVariableManager {

    static void init(MessageClient messageClient, Context applicationContext) {
        messageClient.proto.variableManager.registerVar("ApplicationContext", arg -> applicationContext.getApplicationContext());
    }

}
