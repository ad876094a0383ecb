/*
 * Drives LorlaRelModule through JsPage, which builds the JSON call envelopes and collects the
 * answers. The tests cover engine start-up, the success and failed statuses of sync and async
 * calls, bitmap arguments given as file uris or instance ids, the two test functions and
 * activity-result routing. Each test uses a fresh JsPage and calls JsPage.reset afterwards.
 * Otherwise the module instance and registered ids such as "p1" or "image", which are reached
 * through static and shared fields, would carry over into the next test.
 */
package com.lorlarel.uniplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.ss.videoarch.liveplayer.VeLivePlayer;
import com.volcengine.VolcApiEngine.runtime.MethodSignature;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.lorlarel.uniplugin.JsPage.APP_CONTEXT;
import static com.lorlarel.uniplugin.JsPage.PLAYER;
import static com.lorlarel.uniplugin.JsPage.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private final JsPage page = new JsPage();

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    @Test
    public void newApiEngineStartsOneEngineWithVariableAndSignatures() throws Exception {
        // The first call starts the engine and returns true. A second call returns false rather
        // than starting another engine.
        assertTrue(page.module.newApiEngine());
        assertFalse(page.module.newApiEngine());
        // Starting the engine also publishes this module as the static LorlaRelModule.instance.
        assertSame(page.module, LorlaRelModule.instance);
        // The variable manager binds "ApplicationContext" to the Robolectric application object
        // itself.
        Object context = page.module.apiEngine.msgClient.proto.variableManager.getVar("ApplicationContext", null);
        assertSame(RuntimeEnvironment.getApplication(), context);
        // A lookup by name alone must find the float overload of setPlayerVolume on the player
        // class.
        assertEquals(VeLivePlayer.class.getMethod("setPlayerVolume", float.class),
                MethodSignature.findClassMethod(PLAYER, "setPlayerVolume"));
    }

    @Test
    public void syncCallAnswersStatusAndBadCallsFail() {
        // Reading a variable that holds an object returns it as an instance reference (_type
        // "instance") inside a success envelope.
        JSONObject context = page.sync("var_get", "", null, "ApplicationContext", "[]");
        assertEquals("success", context.getString("status"));
        assertEquals("instance", context.getJSONObject("msg").getString("_type"));

        // p1 is created and then destroyed so that the last bad call hits a destroyed id. p2 stays
        // alive for the wrong-argument case.
        page.sync("new_instance", PLAYER, "p1", null, "[" + APP_CONTEXT + "]");
        page.sync("destroy_instance", PLAYER, "p1", null, "[]");
        page.sync("new_instance", PLAYER, "p2", null, "[" + APP_CONTEXT + "]");
        // Each bad call fails for a different reason: an unknown class, an unknown static method,
        // an unknown instance id, setPlayUrl with no arguments, and a method call on the destroyed
        // p1.
        String[] bad = {
            params("new_instance", "com.example.Missing", "x", null, "[]"),
            params("plain_api_call", "com.lorlarel.uniplugin.LorlaRelHelper", null, "missing", "[]"),
            params("instance_method_invoke", PLAYER, "nobody", "play", "[]"),
            params("instance_method_invoke", PLAYER, "p2", "setPlayUrl", "[]"),
            params("instance_method_invoke", PLAYER, "p1", "play", "[]"),
        };
        for (String call : bad) {
            // The call's JSON is used as the assertion message, so a failure names the case that
            // answered success.
            assertEquals(call, "failed", page.sync(call).getString("status"));
        }
        // A destroyed id is reported differently from an unknown one, with "has been destroyed" in
        // the message.
        assertTrue(page.sync(bad[4]).getString("msg").contains("has been destroyed"));
    }

    @Test
    public void asyncCallAnswersAfterViewVariableAndBitmapWork() throws Exception {
        // Creating the component's view registers it under viewId "async-view", which the "$View"
        // call below resolves.
        new LorlaRelComponent(page.module.mUniSDKInstance, new AbsVContainer(),
                new AbsComponentData(Collections.singletonMap("viewId", "async-view"))).createView();
        AtomicReference<JSONObject> viewAnswer = new AtomicReference<>();
        JSONObject options = new JSONObject();
        options.put("params", params("instance_method_invoke", "$View", "async-view", "getHolder", "[]"));
        // callApi runs on a separate thread, and the callback parses the string it receives.
        Thread jsThread = new Thread(() -> page.module.callApi(options,
                data -> viewAnswer.set(JSONObject.parseObject((String) data))));
        jsThread.start();
        jsThread.join();
        // The caller thread has finished but there is still no answer, so the reply to the view
        // call is only produced once the main thread runs its queued work. JsPage.await then
        // obtains it.
        assertNull("answered before the main thread ran", viewAnswer.get());
        assertEquals("instance", JsPage.await(viewAnswer).getJSONObject("msg").getString("_type"));

        // An async failure still answers, and the message names the missing variable.
        JSONObject missing = page.async(params("var_get", "", null, "NoSuchVar", "[]"));
        assertEquals("failed", missing.getString("status"));
        assertTrue(missing.getString("msg").contains("NoSuchVar"));

        // A 4x4 PNG written to disk lets setImageBitmap take an argument of the form {'uri':
        // path}.
        File image = File.createTempFile("frame", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.sync("new_instance", "android.widget.ImageView", "image", null, "[" + APP_CONTEXT + "]");
        // The {'uri': ...} object is turned into a decoded Bitmap before the call, because the
        // view ends up with a BitmapDrawable holding a non-null bitmap.
        JSONObject set = page.async(params("instance_method_invoke", "android.widget.ImageView", "image",
                "setImageBitmap", "[{'uri':'" + image.getAbsolutePath() + "'}]"));
        assertEquals(set.toJSONString(), "success", set.getString("status"));
        ImageView view = (ImageView) page.module.apiEngine.msgClient.proto.idMapInstance.get("image");
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());

        // The same uri conversion is checked again on the sync path.
        page.sync("new_instance", "android.widget.ImageView", "synced", null, "[" + APP_CONTEXT + "]");
        ImageView synced = (ImageView) page.module.apiEngine.msgClient.proto.idMapInstance.get("synced");
        assertEquals("success", page.sync("instance_method_invoke", "android.widget.ImageView", "synced",
                "setImageBitmap", "[{'uri':'" + image.getAbsolutePath() + "'}]").getString("status"));
        assertNotNull(((BitmapDrawable) synced.getDrawable()).getBitmap());
        // decodeFile returns its Bitmap as an instance reference. Passing that id back must hand
        // setImageBitmap the exact object stored in the registry.
        String bitmapId = page.sync("plain_api_call", "android.graphics.BitmapFactory", null, "decodeFile",
                "['" + image.getAbsolutePath() + "']").getJSONObject("msg").getString("_instanceId");
        page.sync("instance_method_invoke", "android.widget.ImageView", "synced", "setImageBitmap",
                "[{'_type':'instance','_instanceId':'" + bitmapId + "'}]");
        assertSame(page.module.apiEngine.msgClient.proto.idMapInstance.get(bitmapId), ((BitmapDrawable) synced.getDrawable()).getBitmap());
    }

    @Test
    public void testFunctionsAnswerSuccess() {
        // testSyncFunc answers directly with code "success".
        assertEquals("success", page.module.testSyncFunc().getString("code"));
        AtomicReference<Object> answer = new AtomicReference<>();
        // The callback has already run by the time testAsyncFunc returns, since the answer is read
        // immediately afterwards.
        page.module.testAsyncFunc(new JSONObject(), answer::set);
        assertEquals("success", ((JSONObject) answer.get()).getString("code"));
    }

    @Test
    public void activityResultWithRespondIsConsumedOthersGoToBase() {
        // Three results are sent: REQUEST_CODE with a respond extra, REQUEST_CODE without it, and
        // another code with it. Only the first is logged under TestModule; the other two reach the
        // base handler and log under UniModule.
        Intent respond = new Intent().putExtra("respond", "done");
        page.module.onActivityResult(LorlaRelModule.REQUEST_CODE, 0, respond);
        page.module.onActivityResult(LorlaRelModule.REQUEST_CODE, 0, new Intent());
        page.module.onActivityResult(7, 0, respond);
        assertEquals(1, ShadowLog.getLogsForTag("TestModule").size());
        assertEquals(2, ShadowLog.getLogsForTag("UniModule").size());
    }
}
