/*
 * Runs the live player end to end through JSON calls. A component exposes its SurfaceHolder by
 * view id; the player takes a configuration, an observer and a play url; and observer callbacks
 * come back to the page as events. The last test checks which dependents are destroyed together
 * with the player.
 */
package com.lorlarel.uniplugin;

import android.view.SurfaceHolder;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import static com.lorlarel.uniplugin.JsPage.APP_CONTEXT;
import static com.lorlarel.uniplugin.JsPage.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * These class names are used as strings in the call envelopes.
     */
    private static final String OBSERVER = "com.ss.videoarch.liveplayer.VeLivePlayerObserver";
    private static final String CONFIG = "com.ss.videoarch.liveplayer.VeLivePlayerConfiguration";
    private final JsPage page = new JsPage();

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    /**
     * Builds and shows a component. A null viewId gives component data with no map at all, so the
     * component has no id to register under.
     */
    private LorlaRelComponent showComponent(String viewId) {
        LorlaRelComponent component = new LorlaRelComponent(page.module.mUniSDKInstance, new AbsVContainer(), 1,
                new AbsComponentData(viewId == null ? null : Collections.singletonMap("viewId", viewId)));
        component.createView();
        return component;
    }

    /**
     * Every call made through this helper targets the instance id "player", which each test
     * creates first.
     */
    private JSONObject player(String method, String args) {
        return page.sync("instance_method_invoke", PLAYER, "player", method, args);
    }

    @Test
    public void componentRegistersByViewIdAndHandsItsHolderOn() {
        LorlaRelComponent component = showComponent("video");
        // The second component has no viewId. The first log line under UniComponent is an onLoad
        // event with an empty payload.
        showComponent(null);
        assertEquals("event onLoad {}", ShadowLog.getLogsForTag("UniComponent").get(0).msg);

        // The "$View" class name plus a view id resolves the registered view. getHolder's result
        // comes back under a new instance id that maps to the component's own holder.
        JSONObject holder = page.sync("instance_method_invoke", "$View", "video", "getHolder", "[]");
        String holderId = holder.getJSONObject("msg").getString("_instanceId");
        assertSame(component.getHolder(), page.module.apiEngine.msgClient.proto.idMapInstance.get(holderId));
        // An empty id matches no registered view, so the call fails.
        assertEquals("failed", page.sync("instance_method_invoke", "$View", "", "getHolder", "[]").getString("status"));

        page.sync("new_instance", PLAYER, "player", null, "[" + APP_CONTEXT + "]");
        // The holder is passed by instance reference. After play, the player's log mentions
        // SurfaceHolder, which shows the holder reached the player.
        assertEquals("success", player("setSurfaceHolder", "[{'_type':'instance','_instanceId':'" + holderId + "'}]").getString("status"));
        page.sync("instance_method_invoke", PLAYER, "player", "setPlayUrl", "['rtmp://localhost/live']");
        player("play", "[]");
        assertTrue(ShadowLog.getLogsForTag("VideoLiveManager").get(0).msg.contains(SurfaceHolder.class.getSimpleName()));

        // Destroying the component removes its view from VolcViewManager.
        component.destroy();
        assertNull(VolcViewManager.getViewById("video"));
    }

    @Test
    public void playerIsConfiguredPlayedAndReportsToObserver() {
        assertEquals("success", page.sync("new_instance", PLAYER, "player", null, "[" + APP_CONTEXT + "]").getString("status"));
        page.sync("new_instance", CONFIG, "config", null, "[]");
        // Members are written and read by name: 3000 set on networkTimeoutMs reads back as 3000.
        page.sync("instance_member_set", CONFIG, "config", "networkTimeoutMs", "[3000]");
        assertEquals(3000, page.sync("instance_member_get", CONFIG, "config", "networkTimeoutMs", "[]").getIntValue("msg"));
        // The observer's single argument is the list of callback names to forward as events. Only
        // onPlayerStatusUpdate is listed.
        page.sync("new_instance", OBSERVER, "observer", null, "[['onPlayerStatusUpdate']]");

        // The observer is attached before play so that the status changes from play and pause
        // reach it. The fill mode is given by its enum constant name as a string.
        String[][] calls = {
            {"setConfig", "[{'_type':'instance','_instanceId':'config'}]"},
            {"setObserver", "[{'_type':'instance','_instanceId':'observer'}]"},
            {"setRenderFillMode", "['VeLivePlayerFillModeAspectFit']"},
            {"setRenderRotation", "[2]"},
            {"setPlayerVolume", "[0.5]"},
            {"setMute", "[true]"},
            {"setPlayUrl", "['rtmp://localhost/live']"},
            {"play", "[]"},
        };
        for (String[] call : calls) {
            // The method name is the assertion message, so a failure names the step.
            assertEquals(call[0], "success", player(call[0], call[1]).getString("status"));
        }
        assertTrue(player("isPlaying", "[]").getBooleanValue("msg"));
        assertTrue(player("isMute", "[]").getBooleanValue("msg"));
        assertFalse(player("getVersion", "[]").getString("msg").isEmpty());
        player("pause", "[]");
        assertFalse(player("isPlaying", "[]").getBooleanValue("msg"));

        // Play and pause produce two events from "observer". Each carries the player as an
        // instance reference in args[0] and the new status as a number in args[1]: 1, then 2.
        JSONObject playing = page.event(0);
        assertEquals("observer", playing.getString("_instanceId"));
        assertEquals("player", playing.getJSONArray("args").getJSONObject(0).getString("_instanceId"));
        assertEquals(1, playing.getJSONArray("args").getIntValue(1));
        assertEquals(2, page.event(1).getJSONArray("args").getIntValue(1));
    }

    @Test
    public void destroyingPlayerTakesAutomaticDependentsOnly() {
        page.sync("new_instance", PLAYER, "player", null, "[" + APP_CONTEXT + "]");
        // "auto" is created with the plain envelope. "manual" uses the same envelope with
        // instanceType MANUAL added.
        page.sync("new_instance", OBSERVER, "auto", null, "[[]]");
        JSONObject manual = JSONObject.parseObject(JsPage.params("new_instance", OBSERVER, "manual", null, "[[]]"));
        manual.put("instanceType", "MANUAL");
        page.sync(manual.toJSONString());
        // Both observers are attached to the player before the player is destroyed.
        player("setObserver", "[{'_type':'instance','_instanceId':'auto'}]");
        player("setObserver", "[{'_type':'instance','_instanceId':'manual'}]");

        page.sync("destroy_instance", PLAYER, "player", null, "[]");

        // Afterwards the default-type observer is gone ("can't find"). The MANUAL one still
        // answers, with its proxy's toString giving the observer class name. The player itself
        // reports as destroyed.
        assertTrue(page.sync("instance_method_invoke", OBSERVER, "auto", "toString", "[]").getString("msg").contains("can't find"));
        assertEquals(OBSERVER, page.sync("instance_method_invoke", OBSERVER, "manual", "toString", "[]").getString("msg"));
        assertTrue(player("play", "[]").getString("msg").contains("destroyed"));
    }
}
