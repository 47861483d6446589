/*
 * A base video view that inflates an optional normal layout and an optional fullscreen layout as
 * overlapping children and shows one of them according to the fullscreen flag. It routes each
 * playback hook from BaseHqVideoView to the normal or fullscreen abstract method. setFullscreen
 * either gives the view full size with zero margins and passes it to
 * ViewReparenter.reparentToRoot, or moves it back using the parent, index and layout saved on
 * entry. Afterwards it requests layout, updates visibility, notifies the superclass and posts a
 * render-size refresh.
 */
package com.zenvaria.xplayer.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.newsunshine.turbo.R;

import app.view.reparent.ViewReparenter;

public abstract class AbstractFullscreenController extends BaseHqVideoView {
	// 普通视图对象
	private View normalView;
	// 全屏视图对象
	private View fullscreenView;

	// 是否是全屏状态
	private boolean fullscreen;

	// 在开启全屏模式之前的父元素对象
	private ViewParent parentView;
	// 在开启全屏模式之前的布局索引
	private int savedChildIndex;
	// 在开启全屏模式之前的布局参数
	private ViewReparenter.LayoutSnapshot savedLayoutParams;
	// 是否已移动到根布局
	private boolean movedToRoot;

	public AbstractFullscreenController(Context context) {
		this(context, null);
	}

	public AbstractFullscreenController(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * A missing layout attribute yields 0, and then no child is inflated. The styled fullscreen
	 * attribute sets the starting mode. The disableKeepScreenOn call at the end also makes the
	 * matching layout visible.
	 */
	public AbstractFullscreenController(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,  attrs,  defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FullscreenController);
		int normalLayoutId = a.getResourceId(R.styleable.FullscreenController_normalLayout, 0);
		int fullscreenLayoutId = a.getResourceId(R.styleable.FullscreenController_fullscreenLayout, 0);
		fullscreen = a.getBoolean(R.styleable.FullscreenController_fullscreen, false);
		a.recycle();

		if (normalLayoutId != 0) {
			normalView = View.inflate(getContext(), normalLayoutId, null);
			addView(normalView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		if (fullscreenLayoutId != 0) {
			fullscreenView = View.inflate(getContext(), fullscreenLayoutId, null);
			addView(fullscreenView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		// 禁用屏幕常亮
		disableKeepScreenOn();
	}

	@Override
	public void disableKeepScreenOn() {
		super.disableKeepScreenOn();

		// 更新视图显示状态
		updateViewVisibility();
	}

	/**
	 * 是否是全屏状态
	 */
	public final boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * 显示正常页面
	 */
	protected abstract void showNormalIdle();
	protected abstract void showNormalBuffering();
	protected abstract void showNormalPlaying();
	protected abstract void showNormalPaused();
	protected abstract void showNormalCompleted();
	protected abstract void showNormalError();
	protected abstract void showNormalPrepared();

	/**
	 * 显示全屏幕页面
	 */
	protected abstract void showFullscreenIdle();

	protected abstract void showFullscreenBuffering();

	protected abstract void showFullscreenPlaying();

	protected abstract void showFullscreenPaused();

	protected abstract void showFullscreenCompleted();

	protected abstract void showFullscreenError();

	protected abstract void showFullscreenPrepared();

	/**
	 * 更新视图显示状态
	 */
	protected void updateViewVisibility() {
		// Each layout is optional, so a null child is skipped.
		if (normalView != null) {
			normalView.setVisibility(fullscreen ? GONE : VISIBLE);
		}
		if (fullscreenView != null) {
			fullscreenView.setVisibility(fullscreen ? VISIBLE : GONE);
		}
	}

	/**
	 * Each state hook reads the fullscreen flag at call time to choose between the fullscreen and
	 * normal method; all hooks except onPrepared are final.
	 */
	@Override
	protected final void onPaused() {
		if (fullscreen) {
			showFullscreenPlaying();
		} else {
			showNormalPlaying();
		}
	}

	@Override
	protected final void onPlayingStarted() {
		if (fullscreen) {
			showFullscreenBuffering();
		} else {
			showNormalBuffering();
		}
	}

	@Override
	protected final void onPlayingShown() {
		if (fullscreen) {
			showFullscreenError();
		} else {
			showNormalError();
		}
	}

	@Override
	protected void onPrepared() {
		if (fullscreen) {
			showFullscreenCompleted();
		} else {
			showNormalCompleted();
		}
	}

	@Override
	protected final void onPreparing() {
		if (fullscreen) {
			showFullscreenIdle();
		} else {
			showNormalIdle();
		}
	}

	/**
	 * 设置是否是全屏模式
	 */
	@Override
	public void setFullscreen(final boolean fullscreen) {
		// When ViewReparenter refuses, the method returns before changing the flag, so the mode
		// stays the same and no layout or superclass call runs.
		if (!ViewReparenter.isReparentable(this)) {
			return;
		}
		this.fullscreen = fullscreen;
		// 当前全屏模式
		if (this.fullscreen) {
			// Parent, index and layout spec must be captured before reparentToRoot, since
			// afterwards indexOfChild would return -1. The cast requires the parent to be a
			// ViewGroup.
			if (!movedToRoot) {
				// Guarded by movedToRoot, so a second setFullscreen(true) keeps the original
				// parent instead of recording the root container.
				parentView = this.getParent();
				savedChildIndex = ((ViewGroup) parentView).indexOfChild(this);
				savedLayoutParams = ViewReparenter.captureLayout(this);
			}
			// Full size with zero margins is applied before reparenting, so the view fills the
			// root once it is moved.
			ViewReparenter.LayoutSnapshot params = new ViewReparenter.LayoutSnapshot();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;
			params.leftMargin = 0;
			params.topMargin = 0;
			params.rightMargin = 0;
			params.bottomMargin = 0;
			ViewReparenter.applyLayout(this, params);
			ViewReparenter.reparentToRoot(this);
			movedToRoot = true;
		} else {
			// Restores the parent, child index and layout captured on the most recent entry from a
			// non-root position.
			ViewReparenter.moveToParent(this, parentView, savedChildIndex, savedLayoutParams);
			movedToRoot = false;
		}

		this.requestLayout();
		updateViewVisibility();
		super.setFullscreen(fullscreen);
		// Posted, so it runs after this call returns and reads whatever measured size the view has
		// at that moment.
		this.post(() -> refreshLayout());
	}

	/**
	 * The render size follows the view's measured pixel size in both modes.
	 */
	private void refreshLayout() {
		// 按当前测量尺寸重新设置渲染尺寸
		setRenderSize(this.getMeasuredWidth(), this.getMeasuredHeight());
	}

	/**
	 * Seeking hooks use the same flag-based dispatch as the playback hooks.
	 */
	@Override
	protected final void onSeekingShow() {
		if (fullscreen) {
			showFullscreenPaused();
		} else {
			showNormalPaused();
		}
	}

	@Override
	protected final void onSeekingClear() {
		if (fullscreen) {
			showFullscreenPrepared();
		} else {
			showNormalPrepared();
		}
	}



}
