package com.lorlarel.uniplugin;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.ttsdk.ttnet.TTNetManager;
import com.pandora.common.applog.AppLogWrapper;
import com.volcengine.VolcApiEngine.VolcApiEnginePool;
import com.volcengine.VolcApiEngine.runtime.MethodSignature;
import com.volcengine.VolcApiEngine.runtime.ProtoImpl;
import com.volcengine.VolcApiEngine.view.VolcViewManager;
import com.zalretra.httpdns.HttpDns;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page as JS sees the plug-in: calls into LorlaRelModule and the global events it receives.
 */
public class JsPage {
    public static final String PLAYER = "com.ss.videoarch.liveplayer.VideoLiveManager";
    /**
     * A "variable" argument that names the ApplicationContext native variable, written with ' for
     * " so it can go inside params args.
     */
    public static final String APP_CONTEXT = "{'_type':'variable','_varName':'ApplicationContext'}";

    /**
     * A CopyOnWriteArrayList, so events added from another thread can be read safely while a test
     * iterates.
     */
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    public final LorlaRelModule module = new LorlaRelModule();

    public JsPage() {
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String name, Map<String, Object> params) {
                // Global events under any other name are dropped.
                if (name.equals("LorlaRelModule:onEvent")) {
                    events.add(params);
                }
            }
        };
    }

    /**
     * One engine call; name is both its methodName and memberName, args a JSON array with ' for ".
     */
    public static String params(String callType, String service, String instanceId, String name, String args) {
        JSONObject params = new JSONObject();
        params.put("callType", callType);
        params.put("serviceName", service);
        params.put("instanceId", instanceId);
        params.put("methodName", name);
        params.put("memberName", name);
        // Every ' is swapped for ", so "['a',1]" becomes ["a",1]; a literal apostrophe can't
        // appear inside args.
        params.put("args", JSON.parseArray(args.replace('\'', '"')));
        return params.toJSONString();
    }

    public JSONObject sync(String callType, String service, String instanceId, String name, String args) {
        return sync(params(callType, service, instanceId, name, args));
    }

    public JSONObject sync(String params) {
        JSONObject options = new JSONObject();
        options.put("params", params);
        return JSON.parseObject(module.callApiSync(options));
    }

    /**
     * callApi on the main thread, running posted work until the callback answers.
     */
    public JSONObject async(String params) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("params", params);
        AtomicReference<Object> answer = new AtomicReference<>();
        // The callback stores whatever it is given, and await polls for it.
        module.callApi(options, answer::set);
        return JSON.parseObject((String) await(answer));
    }

    public static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all, before
        // the assertion fails.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in time", ref.get());
        return ref.get();
    }

    /**
     * The data of each emitted event, in order.
     */
    public JSONObject event(int index) {
        // Each event carries its payload as JSON text under "data".
        return JSON.parseObject((String) events.get(index).get("data"));
    }

    /**
     * Clears the process-wide state that engines, views, signatures and SDK stand-ins keep.
     */
    public static void reset() throws Exception {
        // Each field is reached by reflection. Shared instances are passed as the owner for
        // instance fields, and classes for static fields.
        clear(VolcApiEnginePool.getInstance(), "engines");
        clear(VolcViewManager.class, "views");
        clear(MethodSignature.class, "classMethods");
        clear(ProtoImpl.class, "destroyedInstanceIds");
        clear(TTNetManager.class, "sIsInited");
        clear(TTNetManager.class, "sMNetConfig");
        clear(AppLogWrapper.class, "instance");
        clear(HttpDns.getService(), "depend");
        // The module singleton is reset directly, since this class is in the same package.
        LorlaRelModule.instance = null;
    }

    private static void clear(Object owner, String name) throws Exception {
        // For a Class owner, the field is static, and get and set ignore the owner.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(owner);
        // Maps and collections are emptied in place, which also works for final fields; any other
        // value is set to false when it is a boolean and to null otherwise.
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else {
            field.set(owner, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}
