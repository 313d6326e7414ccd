/*
 * Stand-in for the UVCCamera library's preview TextureView (served by no registry): a
 * TextureView that reports its surface to the one callback set on it, and scales its preview to
 * fit (scale type 0).
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface, TextureView.SurfaceTextureListener {
    private Callback mCallback;
    private Surface mSurface;
    private CameraViewInterface mCameraViewInterface;

    public UVCCameraTextureView(Context context) { this(context, null); }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void initCameraViewInterface() { mCameraViewInterface = this; }

    public CameraViewInterface getCameraViewInterface() { return mCameraViewInterface; }

    public int getScaleType() { return 0; }

    /**
     * Both do nothing in this stub, unlike the library's view, which releases its render thread on
     * pause and starts a new one on resume when it has a surface.
     */
    @Override public void onPause() {}
    @Override public void onResume() {}
    @Override public void setCallback(Callback callback) { mCallback = callback; }
    @Override public boolean hasSurface() { return mSurface != null; }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mCallback != null) mCallback.onSurfaceCreated(this, mSurface);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (mCallback != null) mCallback.onSurfaceChanged(this, mSurface, width, height);
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mCallback != null) mCallback.onSurfaceDestroy(this, mSurface);
        mSurface = null;
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
