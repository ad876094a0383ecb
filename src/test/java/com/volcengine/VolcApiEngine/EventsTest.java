/*
 * Tests the proxies the engine builds for interfaces. They forward to the page, as events, only
 * the callbacks listed when they were created, and they answer zero-like defaults for primitive
 * results. For an interface registered with BeanFactory, the engine builds the real class and
 * hands it an emitter. Events sent synchronously through that emitter block until the page replies
 * with an instance_event_result carrying the event's trace id.
 */
package com.volcengine.VolcApiEngine;

import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.JsPage;
import com.ss.videoarch.liveplayer.VeLivePlayerDef;
import com.ss.videoarch.liveplayer.VeLivePlayerObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final String OBSERVER = "com.ss.videoarch.liveplayer.VeLivePlayerObserver";
    private final JsPage page = new JsPage();

    /**
     * This interface is mapped to AskerImpl through BeanFactory.register.
     */
    public interface Asker {
    }

    /**
     * All of this interface's methods return primitives, which shows what a proxy returns when
     * nothing answers.
     */
    public interface Probe {
        boolean isReady();

        double level();
    }

    /**
     * An app class registered with BeanFactory; its emitter sends events to JS.
     */
    public static class AskerImpl implements Asker, BeanFactory.EventReceiver {
        /**
         * Kept so the test can send events through the emitter the engine passed to the
         * constructor.
         */
        public BeanFactory.EventEmitter ee;

        public AskerImpl(BeanFactory.EventEmitter ee) {
            this.ee = ee;
        }
    }

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    @Test
    public void proxySendsOnlyListedEventsToPage() {
        // Both proxies implement the observer interface, but only "listening" lists
        // onPlayerStatusUpdate.
        page.sync("new_instance", OBSERVER, "listening", null, "[['onPlayerStatusUpdate']]");
        page.sync("new_instance", OBSERVER, "deaf", null, "[[]]");
        VeLivePlayerObserver listening = (VeLivePlayerObserver) page.module.apiEngine.msgClient.proto.idMapInstance.get("listening");
        VeLivePlayerObserver deaf = (VeLivePlayerObserver) page.module.apiEngine.msgClient.proto.idMapInstance.get("deaf");

        // The unlisted callback on "deaf" emits nothing, so exactly one event is recorded.
        deaf.onPlayerStatusUpdate(null, VeLivePlayerDef.VeLivePlayerStatus.VeLivePlayerStatusPaused);
        listening.onPlayerStatusUpdate(null, VeLivePlayerDef.VeLivePlayerStatus.VeLivePlayerStatusPaused);

        assertEquals(1, page.events.size());
        // The page receives it as an emitEvent. The payload names the call type, the instance id
        // and the callback, with the Paused status encoded as 2 in args[1].
        assertEquals("emitEvent", page.events.get(0).get("event"));
        JSONObject event = page.event(0);
        assertEquals("instance_event_emit", event.getString("callType"));
        assertEquals("listening", event.getString("_instanceId"));
        assertEquals("onPlayerStatusUpdate", event.getString("serviceName"));
        assertEquals(2, event.getJSONArray("args").getIntValue(1));
        // A proxy's toString gives the interface name, and the reverse map finds its id from the
        // object.
        assertEquals(OBSERVER, listening.toString());
        assertEquals("listening", page.module.apiEngine.msgClient.proto.instanceMapId.get(listening));
    }

    @Test
    public void proxyMethodsWithPrimitiveResultsAnswerZero() {
        // An empty list means no callback is forwarded.
        page.sync("new_instance", Probe.class.getName(), "probe", null, "[[]]");
        // A primitive boolean comes back false and a double comes back 0.0, rather than null,
        // which unboxing into a primitive would reject.
        assertEquals(false, page.sync("instance_method_invoke", Probe.class.getName(), "probe", "isReady", "[]").get("msg"));
        Probe probe = (Probe) page.module.apiEngine.msgClient.proto.idMapInstance.get("probe");
        assertEquals(0.0, probe.level(), 0);
    }

    @Test
    public void registeredClassGetsEmitterAndSyncEventsTheirResult() throws Exception {
        // Registration makes new_instance of Asker build an AskerImpl, which the cast below relies
        // on.
        BeanFactory.register(Asker.class, AskerImpl.class);
        page.sync("new_instance", Asker.class.getName(), "asker", null, "[['ask']]");
        AskerImpl asker = (AskerImpl) page.module.apiEngine.msgClient.proto.idMapInstance.get("asker");

        // An event that was not listed at creation returns null immediately and sends nothing to
        // the page.
        assertNull(asker.ee.sendEventSyncWithResult("unlisted"));
        assertTrue(page.events.isEmpty());

        // A success reply hands its msg (42) to the waiting caller; a failed reply yields null.
        String[] replies = {"{'status':'success','msg':42}", "{'status':'failed','msg':'no'}"};
        Object[] expected = {42, null};
        for (int i = 0; i < replies.length; i++) {
            AtomicReference<Object[]> result = new AtomicReference<>();
            // sendEventSyncWithResult blocks, so it runs on its own thread while this thread polls
            // every 5 ms, up to 500 times, for event i.
            Thread waiting = new Thread(() -> result.set(new Object[]{asker.ee.sendEventSyncWithResult("ask", "q")}));
            waiting.start();
            for (int wait = 0; wait < 500 && page.events.size() <= i; wait++) {
                Thread.sleep(5);
            }
            JSONObject event = page.event(i);
            assertTrue(event.getBooleanValue("waitResult"));
            JSONObject params = JSONObject.parseObject(JsPage.params("instance_event_result", Asker.class.getName(),
                    "asker", null, "[" + replies[i] + "]"));
            // The reply is matched to the waiting call through the event's _traceId.
            params.put("traceId", event.getString("_traceId"));
            JSONObject answer = page.sync(params.toJSONString());
            assertEquals("success", answer.getString("status"));
            // The wait is bounded so that a missed reply ends the test instead of hanging it.
            waiting.join(5000);
            assertEquals(expected[i], result.get()[0]);
        }
    }
}
