/*
 * Base for custom frame layouts that carry their own layout resource. Every constructor inflates
 * the id from getLayoutId, adds it as a child, binds the ButterKnife fields and then calls
 * onInflated. Because this runs inside the superclass constructor, subclass field initializers run
 * afterwards, so onInflated must not rely on them.
 */
package com.zenvaria.fairy.ui.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.zenvaria.support.gonzalez.layout.GonFrameLayout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class InflatedFrameLayout extends GonFrameLayout {
    public InflatedFrameLayout(@NonNull Context context) {
        super(context);
        initDelegate();
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDelegate();
    }

    public InflatedFrameLayout(@NonNull Context context,
                               @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDelegate();
    }

    // Inflates the subclass layout, attaches it and binds its views.
    protected void initDelegate() {
        // With a null parent, the inflated root's own layout attributes are dropped, which is why
        // getLP supplies wrap_content sizing when the view is added.
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null, false);
        addView(view, getLP());
        ButterKnife.bind(this, view);
        onInflated(view);
    }

    protected abstract int getLayoutId();

    public abstract void onInflated(View inflatedView);

    public ViewGroup.LayoutParams getLP() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rounds half up; for example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
