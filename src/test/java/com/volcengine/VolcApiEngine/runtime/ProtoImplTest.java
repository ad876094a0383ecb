/*
 * Unit tests for ProtoImpl, which converts values to a JSON-ready form and back, and keeps the
 * registry that maps ids to instances. The tests cover enum decoding, value encoding, instance
 * lookup across engines, and destroy cascades across registered dependencies.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.alibaba.fastjson.JSONObject;
import com.lorlarel.uniplugin.JsPage;
import com.volcengine.VolcApiEngine.VolcApiEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProtoImplTest {
    private final ProtoImpl proto = new ProtoImpl();

    /**
     * The value fields differ from the ordinals (LOW has value 7 and ordinal 0; HIGH has value 0
     * and ordinal 1), so each decode case shows which rule was applied.
     */
    public enum Level {
        LOW(7), HIGH(0);

        public final int value;

        Level(int value) {
            this.value = value;
        }
    }

    @After
    public void tearDown() throws Exception {
        JsPage.reset();
    }

    @Test
    public void enumsDecodeByNameThenValueFieldThenOrdinal() {
        // The name wins over the number: (7, "HIGH") gives HIGH, even though 7 is LOW's value.
        assertSame(Level.HIGH, proto.decodeEnum(Level.class, 7, "HIGH"));
        // With no name, 7 matches LOW's value field.
        assertSame(Level.LOW, proto.decodeEnum(Level.class, 7, null));
        // An unknown name combined with a number that matches no value field falls back to ordinal
        // 1, which is HIGH.
        assertSame(Level.HIGH, proto.decodeEnum(Level.class, 1, "none"));
        // 0 is both HIGH's value and LOW's ordinal. HIGH wins, so the value field is checked
        // before the ordinal.
        assertSame(Level.HIGH, proto.decodeEnum(Level.class, 0, null));
        // An enum argument from JS names its class in _enumName and its constant in _name.
        JSONObject byName = JSONObject.parseObject("{'_type':'enum','_enumName':'" + Level.class.getName() + "','_name':'HIGH'}");
        assertSame(Level.HIGH, proto.decodeArg(byName));
        try {
            // 9 matches neither a value field nor an ordinal, so decoding throws.
            proto.decodeEnum(Level.class, 9, null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("invalid enum value"));
        }
    }

    @Test
    public void valuesEncodeForJs() {
        // 2^53 + 1 is beyond the integers a double can hold exactly, so this long is sent as a
        // string.
        assertEquals("9007199254740993", proto.encodeArg(9007199254740993L));
        // Enums encode to their ordinal: HIGH gives 1, not its value field 0.
        assertEquals(1, proto.encodeArg(Level.HIGH));
        // A Typeface encodes as its class name.
        assertEquals("android.graphics.Typeface", proto.encodeArg(Typeface.DEFAULT_BOLD));
        // Whole doubles decode to Integer and fractions stay Double. 1.7e12 is beyond int range,
        // so it becomes a Long.
        assertEquals(3, proto.decodeArg(3.0));
        assertEquals(2.5, proto.decodeArg(2.5));
        assertEquals(1700000000000L, proto.decodeArg(1.7e12));
        // Primitive arrays become Object arrays of boxed values.
        assertArrayEquals(new Object[]{1, 2}, (Object[]) proto.encodeArg(new int[]{1, 2}));

        // A ByteBuffer is sent as a typed buffer. Rebuilding its _type and _value as JSON decodes
        // back to the same bytes.
        Spec.ArgBuffer buffer = (Spec.ArgBuffer) proto.encodeArg(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        JSONObject back = new JSONObject();
        back.put("_type", buffer._type);
        back.put("_value", buffer._value);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) proto.decodeArg(back));

        Object paint = new Paint();
        // With the second argument true, objects in the list are registered. The first occurrence
        // becomes a JSON reference and the repeat becomes a Spec.ArgInstance; both carry one id,
        // which decodes to the same Paint.
        List<?> list = (List<?>) proto.encodeArg(Arrays.asList(paint, paint), true);
        String id = ((JSONObject) list.get(0)).getString("_instanceId");
        assertEquals(id, ((Spec.ArgInstance) list.get(1))._instanceId);
        assertSame(paint, proto.decodeInstance(id));
        // Longs nested inside maps are also encoded as strings.
        Map<?, ?> map = (Map<?, ?>) proto.encodeArg(java.util.Collections.singletonMap("k", 5L));
        assertEquals("5", map.get("k"));
    }

    @Test
    public void instanceArgsResolveInOtherEngines() {
        VolcApiEngine first = new VolcApiEngine(RuntimeEnvironment.getApplication(), null);
        VolcApiEngine second = new VolcApiEngine(RuntimeEnvironment.getApplication(), null);
        Object shared = new Object();
        // The object is registered in the first engine only, yet the second engine's decodeArgs
        // still resolves it.
        first.msgClient.proto.encodeInstance(shared, "shared", Spec.InstanceType.MANUAL);
        JSONObject ref = JSONObject.parseObject("{'_type':'instance','_instanceId':'shared'}");
        assertSame(shared, second.msgClient.proto.decodeArgs(new Object[]{ref}).get(0));
        JSONObject unknown = JSONObject.parseObject("{'_type':'instance','_instanceId':'nobody'}");
        // An id that no engine knows is passed through unchanged, as the raw JSON object.
        assertSame(unknown, second.msgClient.proto.decodeArgs(new Object[]{unknown}).get(0));
    }

    @Test
    public void destroyCascadesAutomaticPairsAndKeepsManual() {
        String[] ids = {"root", "auto", "manual", "deep", "m-root", "m-auto", "m-deep"};
        Spec.InstanceType[] types = {Spec.InstanceType.AUTOMATIC, Spec.InstanceType.AUTOMATIC, Spec.InstanceType.MANUAL,
            Spec.InstanceType.AUTOMATIC, Spec.InstanceType.MANUAL, Spec.InstanceType.AUTOMATIC, Spec.InstanceType.AUTOMATIC};
        for (int i = 0; i < ids.length; i++) {
            proto.encodeInstance(new Object(), ids[i], types[i]);
        }
        // Dependencies run from parent to child: root has auto and manual, and auto has deep.
        // m-root has m-auto, which has m-deep.
        proto.addDependency("root", "auto");
        proto.addDependency("root", "manual");
        proto.addDependency("auto", "deep");
        proto.addDependency("m-root", "m-auto");
        proto.addDependency("m-auto", "m-deep");

        proto.destroyInstance("root");
        proto.destroyInstance("m-root");

        // Expected outcome: auto and deep, AUTOMATIC children of AUTOMATIC parents, are gone,
        // while manual stays. m-auto stays under the MANUAL m-root, but m-deep, AUTOMATIC under
        // the AUTOMATIC m-auto, is still removed.
        assertNull(proto.decodeInstance("auto"));
        assertNull(proto.decodeInstance("deep"));
        assertTrue(proto.decodeInstance("manual") != null);
        assertTrue(proto.decodeInstance("m-auto") != null);
        assertNull(proto.decodeInstance("m-deep"));
        // The destroyed id is remembered, so destroying it again throws an IllegalStateException
        // that names it.
        assertTrue(ProtoImpl.isInstanceDestroyed("root"));
        try {
            proto.destroyInstance("root");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("root"));
        }
        // The id can be registered again with a new object, and the two-argument lookup returns
        // that object.
        proto.encodeInstance("again", "root", Spec.InstanceType.MANUAL);
        assertEquals("again", proto.decodeInstance("root", "any"));
    }
}
