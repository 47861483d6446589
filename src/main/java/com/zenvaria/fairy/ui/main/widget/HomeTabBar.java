/*
 * Builds a horizontal row of focusable text tabs and restyles them as focus and the selected index
 * change; each tab is a vertical stack of a label over an underline. setTabs rebuilds three
 * parallel lists of containers, labels and underlines, whose positions match the index each tab's
 * listeners captured. Focus changes and setSelectedTab both go through updateTabStyle, which reads
 * the tab's focus state and selectedTab. Focus and clicks are forwarded by index to the single
 * OnTabSelectedListener.
 */
package com.zenvaria.fairy.ui.main.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.gonzalez.layout.GonLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 Tab 行。
 *
 * 焦点规则：
 * 1. 获得焦点的 Tab 颜色和下方下划线一起变色。
 * 2. 当前页面对应的 Tab 即使未获焦点，也保持高亮选中状态。
 */
public class HomeTabBar extends GonLinearLayout {

    private static final int unselectedTextColor = 0x99FFFFFF;

    private final List<View> tabViews = new ArrayList<View>();
    private final List<TextView> tabTexts = new ArrayList<TextView>();
    private final List<View> tabIndicators = new ArrayList<View>();

    private OnTabSelectedListener listener;
    /**
     * Index of the tab shown as current, or -1 for none; setTabs resets it, so the selection must
     * be set again after every rebuild.
     */
    private int selectedTab = -1;

    /**
     * Tab 焦点和点击回调。
     */
    public interface OnTabSelectedListener {
        void onTabFocus(int index);
        void onTabClick(int index);
    }

    public HomeTabBar(final Context context) {
        super(context);
        initDelegate();
    }

    public HomeTabBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initDelegate();
    }

    public HomeTabBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDelegate();
    }

    private void initDelegate() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClipChildren(false);
    }

    /**
     * The index must equal the current list size so that list positions stay aligned with the
     * index captured by the listeners below; setTabs guarantees this by clearing the lists first
     * and adding tabs in order.
     */
    private void addTab(final int index, final CharSequence label) {
        Context context = getContext();
        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setFocusable(true);
        tab.setFocusableInTouchMode(false);
        tab.setClickable(true);
        tab.setBackgroundDrawable(createTabBackground());
        int horizontalPaddingPx = ImageViewUtils.getScaledSize(30);
        tab.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0);

        TextView text = new TextView(context);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setIncludeFontPadding(false);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(32));
        text.setText(label == null ? "" : label);
        text.setGravity(Gravity.CENTER);
        // 文字宽度按粗体测量，切换字重时宽度不变。
        int textWidth = measureTextWidth(text);
        tab.addView(text, new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT));

        View indicator = new View(context);
        indicator.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 2));
        LayoutParams indicatorParams = new LayoutParams(
                ImageViewUtils.getScaledSize(36),
                ImageViewUtils.dpToPx(5));
        indicatorParams.topMargin = ImageViewUtils.dpToPx(10);
        tab.addView(indicator, indicatorParams);

        tab.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs both when the tab gains and when it loses focus, so a tab that loses focus
                // drops its highlight unless it is the selected tab.
                updateTabStyle(index);
                if (hasFocus && listener != null) {
                    listener.onTabFocus(index);
                }
            }
        });

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabClick(index);
                }
            }
        });

        addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The lists are filled before the style update because updateTabStyle returns early for
        // any index not yet in tabViews.
        tabViews.add(tab);
        tabTexts.add(text);
        tabIndicators.add(indicator);
        updateTabStyle(index);
    }

    /**
     * Measures with a copy of the label's paint so that switching it to bold does not change the
     * visible text. For example, with a 24 px text size and a bold width of 100.3, extra is 2,
     * ceil(102.3) is 103, and the result is 105.
     */
    private static int measureTextWidth(TextView name) {
        TextPaint p = new TextPaint(name.getPaint());
        p.setTypeface(Typeface.DEFAULT_BOLD);
        CharSequence t = name.getText();
        float w = p.measureText(t, 0, t.length());
        // bold 字宽再加一点字号相关边距；另加 2 像素。
        float extra = p.getTextSize() / 12f;
        return 2 + (int) Math.ceil(w + extra);
    }

    private void updateTabStyle(final int index) {
        if (index < 0 || index >= tabViews.size()) {
            return;
        }

        // A tab is active when it is focused or selected. A focused but unselected tab gets the
        // bright color and underline in regular weight, while the selected tab stays bright, bold
        // and underlined even without focus.
        boolean focused = tabViews.get(index).isFocused();
        boolean active = focused || index == selectedTab;
        TextView text = tabTexts.get(index);
        text.setTextColor(active ? 0xFFFFFFFF : unselectedTextColor);
        // 当前 Tab 用粗字体；获焦或选中的 Tab 显示下划线。
        text.setTypeface(index == selectedTab ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // INVISIBLE rather than GONE keeps the underline's space, so the tab's height does not
        // jump as focus moves.
        tabIndicators.get(index).setVisibility(active ? VISIBLE : INVISIBLE);
    }

    private static StateListDrawable createTabBackground() {
        // 横向圆角焦点底板。
        int horizontalInsetPx = ImageViewUtils.dpToPx(22);
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so a focused tab shows the
        // brighter plate even while pressed, and the wildcard entry must stay last as the
        // fallback. The insets trim only the top and bottom, so the plate spans the tab's full
        // width.
        drawable.addState(new int[]{android.R.attr.state_focused},
                new InsetDrawable(ImageViewUtils.createRoundedBackground(0x2EFFFFFF, 200),
                        0, horizontalInsetPx, 0, horizontalInsetPx));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new InsetDrawable(ImageViewUtils.createRoundedBackground(0x1FFFFFFF, 200),
                        0, horizontalInsetPx, 0, horizontalInsetPx));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public int getTabCount() {
        return tabViews.size();
    }

    public View getTabView(final int index) {
        if (index < 0 || index >= tabViews.size()) {
            return null;
        }
        return tabViews.get(index);
    }

    public int indexOfTab(final View view) {
        return tabViews.indexOf(view);
    }

    public void setListener(final OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The index is stored even when out of range, so getSelectedTab may return it, but only
     * in-range tabs are restyled. The old tab is restyled after selectedTab has changed, so it
     * loses its selected look.
     */
    public void setSelectedTab(final int index) {
        int oldIndex = selectedTab;
        selectedTab = index;
        if (oldIndex >= 0 && oldIndex < tabViews.size()) {
            updateTabStyle(oldIndex);
        }
        if (index >= 0 && index < tabViews.size()) {
            updateTabStyle(index);
        }
    }

    /**
     * A null list leaves the bar empty, and no listener is called for the reset.
     */
    public void setTabs(final List<? extends CharSequence> labels) {
        removeAllViews();
        tabViews.clear();
        tabTexts.clear();
        tabIndicators.clear();
        selectedTab = -1;
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            addTab(i, labels.get(i));
        }
    }
}
