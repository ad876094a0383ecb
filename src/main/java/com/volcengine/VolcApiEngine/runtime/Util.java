package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

public class Util {
    /**
     * Plain map classes, always sent as JSON snapshots even once they are registered.
     */
    public static final Set<Class<?>> JsonAbleClass = new HashSet<>(Arrays.<Class<?>>asList(
            HashMap.class, LinkedHashMap.class, JSONObject.class));

    private static final Set<Class<?>> primitiveClasses = new HashSet<>(Arrays.<Class<?>>asList(
            Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, String.class));

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static boolean isPrimitiveValue(Object value) {
        return value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character;
    }

    public static boolean isPrimitiveClass(Class<?> clazz) {
        return clazz.isPrimitive() || primitiveClasses.contains(clazz);
    }

    /**
     * The class a type stands for: a class itself, a parameterized type's raw class, or the first
     * bound of a type variable or wildcard. Null for anything else.
     */
    public static Class<?> getTypeClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getTypeClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof TypeVariable) {
            return getTypeClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            return getTypeClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return null;
    }
}
