package com.volcengine.VolcApiEngine.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Views registered by id, so that "$View" calls can reach them.
 */
public class VolcViewManager {
    private static final Map<String, Object> views = new ConcurrentHashMap<>();

    public static void putViewById(String viewId, Object view) {
        views.put(viewId, view);
    }

    /**
     * Removes the id only while it still names this view, not a later one registered under it.
     */
    public static void removeViewById(String viewId, Object view) {
        views.remove(viewId, view);
    }

    public static Object getViewById(String viewId) {
        return viewId == null ? null : views.get(viewId);
    }
}
