/*
 * Covers how the runtime fits JSON arguments to Java parameters and members, finds the method to
 * call, runs chains of async tasks and wraps results in status envelopes.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.JsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.lorlarel.uniplugin.JsPage.APP_CONTEXT;
import static com.lorlarel.uniplugin.JsPage.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ConsumerTest {
    private static final String TTNET = "com.bytedance.ttsdk.ttnet.TTNetManager";
    private final JsPage page = new JsPage();

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    @Test
    public void argumentsAreNormalisedToParameterTypes() {
        page.sync("new_instance", "android.graphics.Paint", "paint", null, "[]");
        // A string naming a public static field of the parameter type resolves to that field's
        // object, so the Paint gets Typeface.DEFAULT_BOLD itself.
        page.sync("instance_method_invoke", "android.graphics.Paint", "paint", "setTypeface", "['DEFAULT_BOLD']");
        Paint paint = (Paint) page.module.apiEngine.msgClient.proto.idMapInstance.get("paint");
        assertSame(Typeface.DEFAULT_BOLD, paint.getTypeface());

        String streamData = "com.ss.videoarch.liveplayer.VeLivePlayerStreamData";
        page.sync("new_instance", streamData, "data", null, "[]");
        // A JSON array is stored into a list member and read back as its JSON text.
        page.sync("instance_member_set", streamData, "data", "mainStreamList", "[['rtmp://a','rtmp://b']]");
        assertEquals("[\"rtmp://a\",\"rtmp://b\"]", page.sync("instance_member_get", streamData, "data", "mainStreamList", "[]").getString("msg"));
        // An unknown member name fails rather than answering null.
        assertEquals("failed", page.sync("instance_member_get", "android.graphics.Paint", "paint", "missing", "[]").getString("status"));
    }

    @Test
    public void methodsAreFoundBySignatureNameCountOrInheritance() {
        page.sync("new_instance", PLAYER, "player", null, "[" + APP_CONTEXT + "]");
        // hashCode is declared on Object, so this call is found through inheritance.
        assertEquals("success", page.sync("instance_method_invoke", PLAYER, "player", "hashCode", "[]").getString("status"));
        // initTTNet is missing from the signature lookup both before and after a successful call.
        // getMNetConfig, by contrast, is found there once it has been called.
        assertNull(MethodSignature.findClassMethod(TTNET, "initTTNet"));
        assertEquals("success", page.sync("plain_api_call", TTNET, null, "initTTNet", "[" + APP_CONTEXT + "]").getString("status"));
        assertNull(MethodSignature.findClassMethod(TTNET, "initTTNet"));
        assertNotNull(page.sync("plain_api_call", TTNET, null, "getMNetConfig", "[]").getJSONObject("msg"));
        assertNotNull(MethodSignature.findClassMethod(TTNET, "getMNetConfig"));
    }

    @Test
    public void asyncContextRunsTasksInOrderAndStopsAtFailure() {
        List<Object> results = new ArrayList<>();
        // Each execute reports to this callback exactly once: with the error if there was one,
        // otherwise with the last value.
        AsyncHelper.AsyncExecutionContext context = new AsyncHelper.AsyncExecutionContext((e, value) -> results.add(e != null ? e : value));
        // With no tasks queued, execute reports its own value straight away: "now".
        context.execute("now");
        context.addAsyncTask(handler -> handler.next("first"));
        context.addAsyncTask(handler -> {
            // A task added while the chain is running still runs in the same round, so "added" is
            // reported, not "second".
            context.addAsyncTask(inner -> inner.next("added"));
            handler.next("second");
        });
        context.execute(null);
        // Passing an exception to next ends the round and reports the exception; "never" is not
        // reported.
        context.addAsyncTask(handler -> handler.next(new IllegalStateException("broken")));
        context.addAsyncTask(handler -> handler.next("never"));
        context.execute(null);
        // An exception thrown by a task is reported the same way.
        context.addAsyncTask(handler -> {
            throw new IllegalArgumentException("thrown");
        });
        context.execute(null);

        assertEquals("now", results.get(0));
        assertEquals("added", results.get(1));
        assertEquals("broken", ((Exception) results.get(2)).getMessage());
        assertEquals("thrown", ((Exception) results.get(3)).getMessage());
        // Four rounds produce four reports.
        assertEquals(4, results.size());
    }

    @Test
    public void returnsWrapValuesAndKeepEnvelopes() {
        // A map that already holds a status is kept as the envelope. Any other value is wrapped as
        // a success.
        Spec.Return envelope = Spec.Return.fromObject(JSONObject.parseObject("{'status':'not_implemented','msg':1}"));
        assertEquals("not_implemented", envelope.status);
        assertEquals(1, envelope.msg);
        assertEquals("success", Spec.Return.fromObject("x").status);
        // A failure whose exception has no message gives "error:null".
        assertEquals("error:null", Spec.Return.fail(new RuntimeException()).msg);
        // Arrays become JSON arrays, and msg comes before status in the output.
        assertEquals("{\"msg\":[1,\"2\"],\"status\":\"success\"}", Spec.Return.success(new Object[]{1, "2"}).toJsonString());
    }
}
