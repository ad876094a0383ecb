// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * Base of a native component shown on a page, with its host view.
 */
public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private final AbsComponentData componentData;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData componentData) {
        this(instance, parent, componentData);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.instance = instance;
        this.componentData = componentData;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T host) {
    }

    /**
     * What the host does when the page shows the component: builds the host view from the page's
     * context and tells the component.
     */
    public void createView() {
        hostView = initComponentHostView(instance.getContext());
        onHostViewInitialized(hostView);
    }

    public AbsComponentData.Attrs getAttrs() {
        return componentData.getAttrs();
    }

    public T getHostView() {
        return hostView;
    }

    /**
     * Hands a component event to the page; here it is logged, as the page would receive it.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        Log.i("UniComponent", "event " + type + " " + params);
    }

    public void destroy() {
        hostView = null;
    }
}
