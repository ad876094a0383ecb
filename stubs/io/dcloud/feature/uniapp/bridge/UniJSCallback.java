// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS callback handed to a module method.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
