/*
 * Holds getters by name. Callers read them either directly, getting null for a missing name and
 * seeing any exception the getter throws, or through a callback that reports both a missing name
 * and a throwing getter as an error. The getter runs on the caller's thread in both forms.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named native values that JS reads with var_get or passes as "variable" arguments.
 */
public class NativeVariableManager {
    public interface VarGetter {
        Object get(Object[] args);
    }

    public interface VarCallback {
        void onResult(Exception e, Object value);
    }

    private final Map<String, VarGetter> getters = new ConcurrentHashMap<>();

    public void registerVar(String name, VarGetter getter) {
        // Registering a name again replaces the previous getter.
        getters.put(name, getter);
    }

    /**
     * Null when no getter is registered under the name.
     */
    public Object getVar(String name, Object[] args) {
        VarGetter getter = getters.get(name);
        return getter == null ? null : getter.get(args);
    }

    public void getVar(String name, Object[] args, VarCallback callback) {
        VarGetter getter = getters.get(name);
        if (getter == null) {
            callback.onResult(new RuntimeException("variable " + name + " is not registered"), null);
            return;
        }
        Object value;
        // Only Exceptions are passed to the callback; an Error thrown by the getter still
        // propagates to the caller.
        try {
            value = getter.get(args);
        } catch (Exception e) {
            callback.onResult(e, null);
            return;
        }
        callback.onResult(null, value);
    }
}
