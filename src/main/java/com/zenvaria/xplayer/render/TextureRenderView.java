/*
 * TextureView-based RenderView that turns each SurfaceTexture callback into a SurfaceListener call
 * and sizes itself from that listener. snapshot copies the current frame into a bitmap of the
 * view's size. Passing the listener's answer back from onSurfaceTextureDestroyed lets the listener
 * decide who releases the texture.
 */
package com.zenvaria.xplayer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TextureRenderView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {

    private SurfaceListener listener;

    public TextureRenderView(Context context) {
        super(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Bitmap snapshot() {
        // A view not yet laid out has zero size and yields null.
        if (getWidth() > 0 && getHeight() > 0) {
            // RGB_565 stores 2 bytes per pixel with no alpha, so a 1920×1080 view needs about 4
            // MB; getBitmap fills this bitmap with the current frame and returns it.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            return this.getBitmap(bitmap);
        }
        return null;
    }

    @Override
    public void attachTo(ViewGroup container) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.addView(this, 0, layoutParams);
    }

    @Override
    public void detachFrom(ViewGroup container) {
        container.removeView(this);
    }

    @Override
    public void release() {
        listener = null;
        // Clearing the texture listener stops further callbacks into this view.
        setSurfaceTextureListener(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the listener, so one must be set before measuring.
        int[] measuredSize = listener.getRenderViewSize();
        setMeasuredDimension(measuredSize[0], measuredSize[1]);
    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener) {
        setSurfaceTextureListener(this);
        this.listener = surfaceListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (listener != null) {
            // Each callback wraps the texture in a new Surface, so the listener gets a different
            // Surface object per event even for the same texture.
            listener.onSurfaceCreated(new Surface(surface));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The result tells TextureView whether to release the SurfaceTexture itself; with no
        // listener it returns false and leaves the texture unreleased.
        return listener != null && listener.onSurfaceDestroyed(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (listener != null) {
            listener.onSurfaceSizeChanged(new Surface(surface), width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (listener != null) {
            // Fires for every new frame drawn into the texture.
            listener.onSurfaceUpdated(new Surface(surface));
        }
    }
}
