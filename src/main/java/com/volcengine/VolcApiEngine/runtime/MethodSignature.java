/*
 * Keeps a process-wide two-level table from class name to method name to Method. A
 * ClassMethodRegister binds one class name so callers can put methods without repeating it. A
 * later registration for the same class and method name replaces the earlier one.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Methods known by class name and method name, registered ahead of time or found once by
 * findMethod.
 */
public class MethodSignature {
    /**
     * Static and shared by all engines; JsPage.reset empties it between tests.
     */
    private static final Map<String, Map<String, Method>> classMethods = new ConcurrentHashMap<>();

    public static ClassMethodRegister createClassMethodRegister(String className) {
        return new ClassMethodRegister(className);
    }

    /**
     * Null when nothing is registered for the pair.
     */
    public static Method findClassMethod(String className, String methodName) {
        Map<String, Method> methods = classMethods.get(className);
        return methods == null ? null : methods.get(methodName);
    }

    public static void putClassMethod(String className, String methodName, Method method) {
        Map<String, Method> methods = classMethods.get(className);
        if (methods == null) {
            // putIfAbsent followed by get means two threads registering a new class at once share
            // one inner map, so neither loses the other's methods.
            classMethods.putIfAbsent(className, new ConcurrentHashMap<>());
            methods = classMethods.get(className);
        }
        methods.put(methodName, method);
    }

    public static class ClassMethodRegister {
        private final String className;

        ClassMethodRegister(String className) {
            this.className = className;
        }

        public void put(String methodName, Method method) {
            putClassMethod(className, methodName, method);
        }
    }
}
