/*
 * Exercises two SDK helpers through plain and instance calls. Environment start-up must create a
 * device id and write the custom header to the AppLog output. The render-stall counter counts only
 * records added while it is enabled, falling inside its period and flagged true.
 */
package com.lorlarel.uniplugin;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private static final String STALL = "com.ss.videoarch.liveplayer.log.LineSwitcherOnRenderStall";
    private final JsPage page = new JsPage();

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    @Test
    public void envStartsAppLogWithHeaderAndDeviceId() {
        // No device id exists before init.
        assertNull(page.sync("plain_api_call", "com.lorlarel.uniplugin.LorlaRelHelper", null, "getDid", "[]").get("msg"));
        page.sync("new_instance", "com.pandora.common.env.config.Config", "config", null, "[]");
        // init takes the Config instance and a plain map, and the map's entry appears as
        // app_channel=store in the AppLog log.
        JSONObject init = page.sync("plain_api_call", "com.lorlarel.uniplugin.EnvHelper", null, "init",
                "[{'_type':'instance','_instanceId':'config'},{'app_channel':'store'}]");
        assertEquals("success", init.getString("status"));
        // After init, the id can be read both through the engine and directly, and the two values
        // are the same.
        String did = page.sync("plain_api_call", "com.lorlarel.uniplugin.LorlaRelHelper", null, "getDid", "[]").getString("msg");
        assertNotNull(did);
        assertEquals(did, LorlaRelHelper.getDid());
        assertTrue(ShadowLog.getLogsForTag("AppLog").get(0).msg.contains("app_channel=store"));
    }

    @Test
    public void renderStallsCountWithinThePeriodOnly() {
        long now = System.currentTimeMillis();
        page.sync("new_instance", STALL, "stall", null, "[]");
        // A record added before config is ignored, so the count stays 0.
        page.sync("instance_method_invoke", STALL, "stall", "addStallRecord", "[100," + now + ",true]");
        assertEquals(0, page.sync("instance_method_invoke", STALL, "stall", "getRenderStallCount", "[true]").getIntValue("msg"));

        // config with enable 1 turns counting on, using a 5000 ms period.
        page.sync("instance_method_invoke", STALL, "stall", "config", "[{'enable':1,'period':5000,'count':3}]");
        assertEquals(true, page.sync("instance_method_invoke", STALL, "stall", "isEnable", "[]").get("msg"));
        // Each row is a duration, a timestamp and a flag. With the 5000 ms period, the 300 ms row
        // at now-9000 falls outside. That leaves two flagged rows (100 and 200) and one unflagged
        // row (50).
        long[][] records = {{300, now - 9000, 1}, {100, now - 1000, 1}, {200, now, 1}, {50, now, 0}};
        for (long[] record : records) {
            page.sync("instance_method_invoke", STALL, "stall", "addStallRecord",
                    "[" + record[0] + "," + record[1] + "," + (record[2] == 1) + "]");
        }
        // There are 2 flagged rows in the period, and their total time is 100 + 200 = 300,
        // returned as a string. The unflagged total is 50.
        assertEquals(2, page.sync("instance_method_invoke", STALL, "stall", "getRenderStallCount", "[true]").getIntValue("msg"));
        assertEquals("300", page.sync("instance_method_invoke", STALL, "stall", "getRenderStallTime", "[true]").getString("msg"));
        assertEquals("50", page.sync("instance_method_invoke", STALL, "stall", "getRenderStallTime", "[false]").getString("msg"));

        // clear disables the counter and drops its records, so the count returns to 0.
        page.sync("instance_method_invoke", STALL, "stall", "clear", "[]");
        assertEquals(false, page.sync("instance_method_invoke", STALL, "stall", "isEnable", "[]").get("msg"));
        assertEquals(0, page.sync("instance_method_invoke", STALL, "stall", "getRenderStallCount", "[true]").getIntValue("msg"));
    }
}
