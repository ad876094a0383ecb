// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

/**
 * The data a page gives a component, here its attributes.
 */
public class AbsComponentData {
    private final Attrs attrs = new Attrs();

    public AbsComponentData(Map<String, Object> attrs) {
        if (attrs != null) {
            this.attrs.putAll(attrs);
        }
    }

    public Attrs getAttrs() {
        return attrs;
    }

    public static class Attrs extends HashMap<String, Object> {
        /**
         * The attribute as text, "" when it is missing.
         */
        public String optString(String key) {
            Object value = get(key);
            return value == null ? "" : value.toString();
        }
    }
}
