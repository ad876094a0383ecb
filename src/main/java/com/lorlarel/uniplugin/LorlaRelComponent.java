/*
 * Provides a transparent SurfaceView as a uni-app component and registers it with VolcViewManager
 * under its viewId attribute, so the engine side can find it by that id. Registration happens in
 * the constructor through onAdd, and destroy removes the same entry before the component is torn
 * down. Once the host view is ready, surface lifecycle changes and the view's measured size are
 * logged, and an onLoad event is fired to the page.
 */
package com.lorlarel.uniplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.volcengine.VolcApiEngine.view.VolcViewManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;

public class LorlaRelComponent extends UniComponent<SurfaceView> {

    String TAG = "LorlaRelComponent";

    public LorlaRelComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
        // Both constructors register the component by viewId as soon as it is built.
        onAdd(basicComponentData);
    }

    public LorlaRelComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        onAdd(basicComponentData);
    }

    @Override
    protected SurfaceView initComponentHostView(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        // 设置Surface的层级
        surfaceView.setZOrderOnTop(true);
        // Together with setZOrderOnTop, this places the surface in front of the window content,
        // and the transparent background set below keeps the view itself from covering anything.
        surfaceView.setZOrderMediaOverlay(true);
        // fully transparent white
        surfaceView.setBackgroundColor(0x00FFFFFF);
        return surfaceView;
    }

    @Override
    protected void onHostViewInitialized(SurfaceView host) {
        super.onHostViewInitialized(host);

        Log.d(TAG, "onHostViewInitialized");
        // The callback only logs surface validity, size and format; it attaches nothing to the
        // surface.
        host.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "surfaceCreated | Surface valid:" +
                        holder.getSurface().isValid());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged | " +
                        "Valid:" + holder.getSurface().isValid() +
                        " Size:" + width + "x" + height +
                        " Format:" + format);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "surfaceDestroyed");
            }
        });

        // Posted so the size is read after layout has run; read directly at this point the view
        // usually reports 0x0.
        host.post(() -> {
            Log.d(TAG, "View实际尺寸: " + host.getWidth() + "x" + host.getHeight() +
                    " 可见性:" + host.getVisibility() +
                    " 透明度:" + host.getAlpha());
        });

        // Fired with an empty payload after the surface callback is attached.
        fireEvent("onLoad", new HashMap());
    }

    /**
     * Returns the holder of the host SurfaceView, so it relies on the host view already being
     * created.
     */
    public SurfaceHolder getHolder() {
        return this.getHostView().getHolder();
    }

    @Override
    public void destroy() {
        // Removal only runs when the attrs contain viewId, mirroring the registration in onAdd,
        // and it happens before super.destroy.
        if (this.getAttrs().containsKey("viewId")) {
            VolcViewManager.removeViewById(this.getAttrs().optString("viewId"), this);
        }

        super.destroy();
    }

    private void onAdd(AbsComponentData basicComponentData) {

        String viewId = basicComponentData.getAttrs().optString("viewId");
        // A viewId that TextUtils.isEmpty treats as empty or null skips registration, so such a
        // component cannot be looked up by id.
        if (!TextUtils.isEmpty(viewId)) {
            VolcViewManager.putViewById(viewId, this);
        }

    }
}
