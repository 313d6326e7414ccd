/*
 * Stand-in for the UVCCamera library's preview view interface (served by no registry): only the
 * members the project calls.
 */
package com.serenegiant.usb.widget;

import android.view.Surface;

public interface CameraViewInterface {
    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);
        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);
        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void onPause();
    void onResume();
    void setCallback(Callback callback);
    boolean hasSurface();
}
