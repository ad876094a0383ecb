/*
 * Exposes a VolcApiEngine to uni-app JavaScript: calls go in as JSON parameter strings, either
 * synchronously or with a callback, and events that the engine emits go back out as a global
 * event. The engine is created lazily by newApiEngine, which both call paths run first; creating
 * it also registers native variables, initializes method signatures and stores this module in the
 * static instance field. The module is itself the engine's event receiver, so OnEvent forwards
 * engine events to the page.
 */
package com.lorlarel.uniplugin;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.autogen.MethodSignature;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class LorlaRelModule extends UniModule implements IEventReceiver{

    /**
     * Holds the module that most recently created an engine; each module keeps its own apiEngine.
     */
    public static LorlaRelModule instance = null;

    public static int REQUEST_CODE = 1000;

    public final String TAG = "LorlaRelModule";

    public VolcApiEngine apiEngine = null;

    @UniJSMethod(uiThread = false)
    public boolean newApiEngine(){
        // Returns true only on the call that creates the engine; later calls on the same module do
        // nothing and return false.
        if(apiEngine == null){
            apiEngine = new VolcApiEngine(mUniSDKInstance.getContext(),this);
            NativeVariableManager.init(apiEngine.msgClient,mUniSDKInstance.getContext());
            MethodSignature.init();
            instance = this;
            return true;
        }else{
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public String callApiSync(JSONObject options) {
        try{
            // Ensures the engine exists; options must hold params, and any failure prints its
            // stack trace and is rethrown as a RuntimeException.
            newApiEngine();
            String jsonParams = options.getString("params");
            return apiEngine.callApi(jsonParams);
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void callApi(JSONObject options, UniJSCallback callback) {
        try{
            newApiEngine();
            String jsonParams = options.getString("params");
            // The answer arrives through the engine's callback and reaches JS as its JSON string.
            apiEngine.callApi(jsonParams, ans -> {
                callback.invoke(ans.toJsonString());
            });
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        // Logs the options, then answers {code: success} through the callback when one is given.
        Log.e(TAG, "testAsyncFunc--" + options);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", "success");
            // 通过callback 返回给JS
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data ;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for REQUEST_CODE carrying a respond extra is only logged and not passed on; all
        // other results go to the superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e("TestModule","原生页面返回----" + data.getStringExtra("respond"));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnEvent(String name, String data) {
        Map<String, Object> weexEvent = new HashMap<>();
        weexEvent.put("event",name);
        weexEvent.put("data",data);
        // Every engine event reaches JS as the global event LorlaRelModule:onEvent, carrying the
        // event name and its data.
        mUniSDKInstance.fireGlobalEventCallback("LorlaRelModule:onEvent",weexEvent);
    }
}
