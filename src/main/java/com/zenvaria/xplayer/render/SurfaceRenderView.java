/*
 * SurfaceView-based RenderView that forwards SurfaceHolder create, change and destroy callbacks to
 * a SurfaceListener and takes its measured size from that listener. setSurfaceListener registers
 * the holder callback; release unregisters it and clears the listener. onSurfaceUpdated is never
 * called from here.
 */
package com.zenvaria.xplayer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {

    private SurfaceListener listener;

    public SurfaceRenderView(Context context) {
        super(context);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Bitmap snapshot() {
        // Always returns null, the contract's no-snapshot result, so callers must handle it.
        return null;
    }

    @Override
    public void attachTo(ViewGroup container) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // Index 0 puts the view behind the container's other children, which draw over it; CENTER
        // gravity centers it when onMeasure gives a smaller size.
        container.addView(this, 0, layoutParams);
    }

    @Override
    public void detachFrom(ViewGroup container) {
        container.removeView(this);
    }

    @Override
    public void release() {
        listener = null;
        getHolder().removeCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored: the size comes from the listener as {width, height}, so a
        // listener must be set before the first measure pass.
        int[] measuredSize = listener.getRenderViewSize();
        setMeasuredDimension(measuredSize[0], measuredSize[1]);
    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener) {
        getHolder().addCallback(this);
        this.listener = surfaceListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (listener != null) {
            listener.onSurfaceCreated(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (listener != null) {
            listener.onSurfaceSizeChanged(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (listener != null) {
            // The listener's return value is dropped because surfaceDestroyed returns void.
            listener.onSurfaceDestroyed(holder.getSurface());
        }
    }
}
