/*
 * Subclasses the fullscreen controller so the IPTV player keeps the base behaviour, with all three
 * constructors forwarding unchanged. Every normal and fullscreen state hook, and updateProgress,
 * is overridden with an empty body, so state changes draw nothing from this controller.
 */
package com.zenvaria.fairy.ui.iptv;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvaria.xplayer.controller.AbstractFullscreenController;

/**
 * 直播播放器控制器：沿用播放器基类的逻辑，界面回调全部留空。
 */
public class IptvPlayerController extends AbstractFullscreenController {
    public IptvPlayerController(Context context) {
        super(context);
    }

    public IptvPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IptvPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void disableKeepScreenOn() {
        // The two fields are assigned after the super call, so these are the values that hold when
        // the method returns, whatever the base method set.
        super.disableKeepScreenOn();
        // 基类处理后改用全屏渲染参数
        renderMode = 12;
        fullscreenRender = true;
    }

    /** 以下界面回调均留空。 */
    @Override
    protected void showNormalIdle() {}

    @Override
    protected void showNormalPrepared() {}

    @Override
    protected void showNormalPlaying() {}

    @Override
    protected void showNormalPaused() {}

    @Override
    protected void showNormalBuffering() {}

    @Override
    protected void showNormalError() {}

    @Override
    protected void showNormalCompleted() {}

    @Override
    protected void updateProgress(int duration) {}

    @Override
    protected void showFullscreenIdle() {}

    @Override
    protected void showFullscreenPlaying() {}

    @Override
    protected void showFullscreenPrepared() {}

    @Override
    protected void showFullscreenPaused() {}

    @Override
    protected void showFullscreenBuffering() {}

    @Override
    protected void showFullscreenError() {}

    @Override
    protected void showFullscreenCompleted() {}
}
