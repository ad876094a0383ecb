/*
 * Plays a scripted session against the plug-in on Robolectric. It reads a JSON array of steps from
 * the file named by the "calls" system property, with example/play.json as the default. One
 * UniSDKInstance page and one LorlaRelModule tied to it are built first, and every step uses them
 * in file order. A step can create a component, call a @UniJSMethod, deliver an activity result or
 * wait. Each step's answer is printed and, when the step has "as", saved under that name. A later
 * step can then use "@name" to mean the msg of that answer.
 */
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.LorlaRelComponent;
import com.lorlarel.uniplugin.LorlaRelModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app host's part for the plug-in on Robolectric: plays the steps of the calls file
 * named by -Dcalls and prints each step's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Map<String, Object> answers = new HashMap<>();
    private UniSDKInstance page;
    private LorlaRelModule module;

    @Test
    public void play() throws Exception {
        // The default path is relative to the working directory of the test run.
        String file = System.getProperty("calls", "example/play.json");
        Application app = RuntimeEnvironment.getApplication();
        page = new UniSDKInstance(app);
        module = new LorlaRelModule();
        // The module is given the same page that components are built on, so calls and components
        // share one instance.
        module.mUniSDKInstance = page;
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < steps.size(); i++) {
            // resolve returns a new JSONObject with "@name" strings replaced, so the step as
            // written in the file is left unchanged.
            JSONObject step = (JSONObject) resolve(steps.getJSONObject(i));
            Object answer = run(step);
            // Only steps that carry a method get it printed, e.g. "step 2 call callApi -> ...".
            String method = step.containsKey("method") ? " " + step.getString("method") : "";
            System.out.println("step " + i + " " + step.getString("step") + method + " -> " + answer);
            if (step.containsKey("as")) {
                answers.put(step.getString("as"), answer);
            }
        }
    }

    private Object run(JSONObject step) throws Exception {
        switch (step.getString("step")) {
            case "component":
                // Each component gets a fresh parent container and data built from the step's
                // "attrs". createView must run before getHostView returns the view.
                LorlaRelComponent component = new LorlaRelComponent(page, new AbsVContainer(),
                        new AbsComponentData(step.getJSONObject("attrs")));
                component.createView();
                return component.getHostView();
            case "call":
                return call(step.getString("method"), step.getJSONObject("options"));
            case "activityResult":
                Intent data = new Intent();
                JSONObject extras = step.getJSONObject("extras");
                if (extras != null) {
                    // Every extra is stored as its string form, so a number 3 in the file arrives
                    // as the string "3".
                    extras.forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
                }
                // getIntValue yields 0 for an absent key, so a step without requestCode or
                // resultCode passes 0.
                module.onActivityResult(step.getIntValue("requestCode"), step.getIntValue("resultCode"), data);
                return null;
            case "wait":
                idle(step.getLongValue("ms"));
                return null;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Calls a @UniJSMethod as the host does: on the main thread when it asks for the UI thread,
     * else on a JS thread while the main thread keeps running posted work.
     */
    private Object call(String name, JSONObject options) throws Exception {
        Method method = null;
        // If more than one annotated method has this name, the last one returned by getMethods
        // wins, and that order is not fixed by reflection.
        for (Method m : LorlaRelModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name);
        }
        // A "params" object in the file is replaced by its JSON text, so the method receives a
        // string, as JsPage also sends it.
        if (options != null && options.get("params") instanceof JSONObject) {
            options.put("params", options.getJSONObject("params").toJSONString());
        }
        UniJSCallback callback = data -> System.out.println("callback " + name + " <- " + data);
        // Arguments are picked by parameter count: none, options alone, or options followed by a
        // callback that prints what it is given.
        Object[] args = method.getParameterCount() == 0 ? new Object[0]
                : method.getParameterCount() == 1 ? new Object[]{options} : new Object[]{options, callback};
        Method target = method;
        // A FutureTask carries the result or the thrown exception through get() on both thread
        // paths.
        FutureTask<Object> task = new FutureTask<>(() -> target.invoke(module, args));
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            task.run();
        } else {
            new Thread(task, "JSThread").start();
            // The loop polls instead of joining, so work the call posts to the main looper still
            // runs while it waits; a plain join would leave that work queued.
            while (!task.isDone()) {
                idle(5);
            }
        }
        return task.get();
    }

    private void idle(long ms) throws InterruptedException {
        // The do-while idles at least once, so ms of 0 still drains the looper once, with a sleep
        // of min(5, 0) = 0.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(Math.min(5, ms));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * A string "@name" in a step stands for the msg of the answer saved under that name.
     */
    private Object resolve(Object value) {
        // For "@first" the answer saved as "first" is turned into text, parsed as JSON and its
        // "msg" returned. The name must have been saved by an earlier step.
        if (value instanceof String && ((String) value).startsWith("@")) {
            Object answer = answers.get(((String) value).substring(1));
            return JSON.parseObject(answer.toString()).get("msg");
        }
        if (value instanceof JSONObject) {
            // Passing true gives an ordered JSONObject, so the copy keeps the step's keys in file
            // order.
            JSONObject copy = new JSONObject(true);
            ((JSONObject) value).forEach((key, item) -> copy.put(key, resolve(item)));
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) value) {
                copy.add(resolve(item));
            }
            return copy;
        }
        return value;
    }
}
