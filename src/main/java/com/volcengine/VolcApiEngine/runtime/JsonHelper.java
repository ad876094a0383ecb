/*
 * Converts between fastjson values, org.json values and plain Java collections. Turning JSON into
 * Java collections recurses: toJavaValue sends objects to convertToJavaMap and arrays to
 * toJavaList, and each of those calls it again for nested items. Conversion to org.json goes
 * through JSON text, not through the object tree.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class JsonHelper {

    /**
     * Repeated objects are written out in full rather than as "$ref" references.
     */
    public static String getJsonString(Object obj) {
        // For example, a list placed twice in a map is written out twice.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static JSONObject toJSONObject(Object obj) {
        // The cast holds only when toJSON yields an object, as it does for a bean or map. An array
        // or plain value gives ClassCastException.
        return (JSONObject) JSON.toJSON(obj);
    }

    /**
     * A map of mapType, or a HashMap when mapType is an interface or abstract. Nested objects
     * become HashMaps and nested arrays ArrayLists.
     */
    public static Map<String, Object> convertToJavaMap(JSONObject json, Class<?> mapType) throws JSONException {
        Map<String, Object> map;
        // For example, Map.class gives a HashMap, while TreeMap.class gives a new TreeMap.
        if (mapType.isInterface() || Modifier.isAbstract(mapType.getModifiers())) {
            map = new HashMap<>();
        } else {
            try {
                // This needs an accessible no-argument constructor; when there is none, a
                // JSONException is thrown in its place.
                map = (Map<String, Object>) mapType.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new JSONException("can't create map " + mapType.getName());
            }
        }
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            map.put(entry.getKey(), toJavaValue(entry.getValue()));
        }
        return map;
    }

    public static org.json.JSONObject convertToOrgJsonObject(JSONObject json) throws JSONException {
        // The object is written as text and parsed again, so org.json rebuilds every nested value
        // itself.
        return new org.json.JSONObject(json.toJSONString());
    }

    public static org.json.JSONArray convertToOrgJsonArray(JSONArray array) throws JSONException {
        return new org.json.JSONArray(array.toJSONString());
    }

    public static Object[] convertToObjectArrayList(JSONArray array) throws JSONException {
        return toJavaList(array).toArray();
    }

    private static List<Object> toJavaList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (Object item : array) {
            list.add(toJavaValue(item));
        }
        return list;
    }

    private static Object toJavaValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            // Nested objects always become HashMap, whatever mapType the outermost call used.
            return convertToJavaMap((JSONObject) value, HashMap.class);
        }
        if (value instanceof JSONArray) {
            return toJavaList((JSONArray) value);
        }
        return value;
    }
}
