/*
 * Builds a single-choice list in code. onCreate creates one row per item, each with a title, an
 * optional subtitle and a ring marker. When there are more than six items it wraps the list in a
 * fixed-height scroll view, and it links the first and last rows for wrap-around focus before
 * focusing the default row. Each row's index travels in its view tag, which onClick and
 * onFocusChange read back to report a choice or restyle the row. The per-row view arrays are
 * filled in createRow and read by updateRow and setItemSubtitle, so they exist only after
 * onCreate.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

/**
 * 单选列表弹窗。<p>
 * 每项显示主标题与可选副标题，右侧为圆形标记（默认项带实心圆点）；
 * 单击某项即关闭并回调 {@link SwitchListener#onChoiceSelected(int)}。
 */
public class ChoiceDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

	public interface SwitchListener {
		void onChoiceSelected(int index);
	}

	private final String title;
	private final String subtitle;
	/**
	 * Number of rows. onCreate indexes the first and last row, so it expects at least one item.
	 */
	private final String[] items;
	/**
	 * May be null or shorter than items; rows without a subtitle hide that line. The array is kept
	 * by reference, so setItemSubtitle writes into the caller's array.
	 */
	private final String[] itemSubtitles;
	private final int defaultIndex;
	private final SwitchListener listener;

	private View[] rows;
	private TextView[] titleViews;
	private TextView[] subtitleViews;
	private View[] markerViews;
	/**
	 * -1 means unset; onClick uses it to decide whether clicking the default row reports a
	 * selection.
	 */
	private int currentIndex = -1;

	/**
	 * Lists with more items than this are moved into a scroll view.
	 */
	private static final int maxVisibleItems = 6;

	public ChoiceDialog(Context context, String title, String subtitle, String[] items, String[] itemSubtitles, int defaultIndex, SwitchListener listener) {
		super(context);
		this.title = title;
		this.subtitle = subtitle;
		this.items = items;
		this.itemSubtitles = itemSubtitles;
		// An out-of-range default falls back to 0; for example, 3 items with defaultIndex 5 start
		// on row 0.
		this.defaultIndex = (defaultIndex >= 0 && defaultIndex < items.length) ? defaultIndex : 0;
		this.listener = listener;
	}

	/**
	 * Converted through dpToPx together with the 16 dp gap and the 682 dp viewport in onCreate.
	 */
	private static final int rowHeight = 108; // 行高

	private View createRow(final int index) {
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		// Generated IDs let onCreate link the first and last rows through their next-focus ids.
		row.setId(View.generateViewId());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setFocusable(true);
		row.setClickable(true);
		row.setPadding(ImageViewUtils.dpToPx(36), 0, ImageViewUtils.dpToPx(32), 0);
		// The tag carries the index that onClick and onFocusChange read back.
		row.setTag(index);
		row.setOnClickListener(this);
		row.setOnFocusChangeListener(this);

		// 左侧：两行文字——主标题 + 副标题（副标题过长省略）
		LinearLayout textCol = new LinearLayout(context);
		textCol.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 makes the text column fill all space left of the marker.
		row.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		TextView titleText = new TextView(context);
		titleText.setSingleLine(true);
		titleText.setText(items[index]);
		titleText.setTypeface(Typeface.DEFAULT_BOLD);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(34));
		textCol.addView(titleText);
		titleViews[index] = titleText;

		TextView subText = new TextView(context);
		subText.setSingleLine(true);
		subText.setEllipsize(TextUtils.TruncateAt.END);
		// Falls back to null when the subtitle array is absent or too short, which hides the
		// subtitle line.
		String subtitleValue = (itemSubtitles != null && index < itemSubtitles.length) ? itemSubtitles[index] : null;
		subText.setText(subtitleValue);
		subText.setVisibility(TextUtils.isEmpty(subtitleValue) ? View.GONE : View.VISIBLE);
		subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(24));
		textCol.addView(subText);
		subtitleViews[index] = subText;

		// 右侧：圆形标记（背景由 updateRow 设置）
		View marker = new View(context);
		LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(40), ImageViewUtils.dpToPx(40));
		markerParams.leftMargin = ImageViewUtils.dpToPx(24);
		row.addView(marker, markerParams);
		markerViews[index] = marker;

		return row;
	}

	private static GradientDrawable createOvalDrawable(int color, int strokeColor, int strokeWidth) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		// A zero width skips the stroke, which gives a plain filled oval.
		if (strokeWidth > 0) {
			drawable.setStroke(strokeWidth, strokeColor);
		}
		return drawable;
	}

	/** 标记圆环：默认项在环内加实心圆点；焦点时换色。 */
	private static Drawable createRowBackground(boolean isDefault, boolean focused) {
		int ringColor = focused ? ImageViewUtils.colorSurfaceHigh : (isDefault ? ImageViewUtils.colorAccent : 0x66ffffff);
		// The ring is transparent inside, with a stroke of at least 2 px.
		GradientDrawable ring = createOvalDrawable(0x00000000, ringColor, Math.max(2, ImageViewUtils.dpToPx(4)));
		if (!isDefault) {
			return ring;
		}
		LayerDrawable layered = new LayerDrawable(new Drawable[]{ring, createOvalDrawable(ringColor, 0x00000000, 0)});
		int pad = ImageViewUtils.dpToPx(11);
		// Insets the dot 11 dp on every side of the 40 dp marker, leaving an 18 dp dot in the ring
		// colour.
		layered.setLayerInset(1, pad, pad, pad, pad);
		return layered;
	}

	private void updateRow(int index, boolean focused) {
		// A focused row gets the accent fill, and its texts switch to dark colours so they stay
		// readable on it.
		rows[index].setBackgroundDrawable(ImageViewUtils.createRoundedBackground(focused ? ImageViewUtils.colorAccent : 0x14ffffff, 20));
		titleViews[index].setTextColor(focused ? ImageViewUtils.colorSurfaceHigh : 0xffffffff);
		subtitleViews[index].setTextColor(focused ? 0x99141618 : 0x99ffffff);
		markerViews[index].setBackgroundDrawable(createRowBackground(index == defaultIndex, focused));
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Views without an Integer tag are ignored.
		if (!(tag instanceof Integer)) {
			return;
		}
		int index = (Integer) tag;
		// Dismissed before the callback, so anything the listener opens appears after this dialog
		// has started closing.
		dismiss();
		// Clicking the default row stays silent unless it equals currentIndex. With default 2 and
		// current -1, clicking 2 reports nothing and clicking 1 reports 1; after
		// setCurrentIndex(2), clicking 2 reports 2.
		if (index != defaultIndex || index == currentIndex) {
			if (listener != null) {
				listener.onChoiceSelected(index);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_choice);
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			getWindow().setDimAmount(0f);
		}
		((TextView) findViewById(R.id.dialog_choice_title)).setText(title);
		TextView subtitleTv = (TextView) findViewById(R.id.dialog_choice_subtitle);
		subtitleTv.setText(subtitle);
		subtitleTv.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

		LinearLayout listLayout = (LinearLayout) findViewById(R.id.dialog_choice_list);
		// All four arrays are sized to items before createRow fills them by index.
		rows = new View[items.length];
		titleViews = new TextView[items.length];
		subtitleViews = new TextView[items.length];
		markerViews = new View[items.length];
		for (int i = 0; i < items.length; i++) {
			View row = createRow(i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(rowHeight));
			if (i > 0) {
				lp.topMargin = ImageViewUtils.dpToPx(16); // 行距 16
			}
			listLayout.addView(row, lp);
			rows[i] = row;
		}
		// 项数较多时：用滚动视图包裹列表并限定高度，避免弹窗超出屏幕。
		if (items.length > ChoiceDialog.maxVisibleItems) {
			// The list is removed and re-added inside the scroll view at its old child index,
			// keeping its top margin so its place in the card does not shift.
			ViewGroup parent = (ViewGroup) listLayout.getParent();
			int index = parent.indexOfChild(listLayout);
			ViewGroup.LayoutParams listLp = listLayout.getLayoutParams();
			parent.removeView(listLayout);
			ScrollView scroll = new ScrollView(getContext());
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setFillViewport(false);
			scroll.addView(listLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 末尾余量：让末项与滚动视口底边留出空隙，避免最后一行贴底（同时便于看出可滚动）
			listLayout.setPadding(listLayout.getPaddingLeft(), listLayout.getPaddingTop(),
					listLayout.getPaddingRight(), listLayout.getPaddingBottom() + ImageViewUtils.dpToPx(24));
			LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(682));
			if (listLp instanceof ViewGroup.MarginLayoutParams) {
				scrollLp.topMargin = ((ViewGroup.MarginLayoutParams) listLp).topMargin;
			}
			parent.addView(scroll, index, scrollLp);
		}

		// 首尾衔接上下键：首项按上键跳到末项，末项按下键跳回首项。
		rows[0].setNextFocusUpId(rows[items.length - 1].getId());
		rows[items.length - 1].setNextFocusDownId(rows[0].getId());

		// Every row starts unfocused; the focus request below then restyles the default row as
		// focused.
		for (int i = 0; i < items.length; i++) {
			updateRow(i, false);
		}
		DialogUtils.fadeScaleIn(findViewById(R.id.dialog_choice_card));
		rows[defaultIndex].requestFocus();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Object tag = v.getTag();
		if (tag instanceof Integer) {
			// Restyles the row whose index is in the tag, for both gaining and losing focus.
			updateRow((Integer) tag, hasFocus);
		}
	}

	@Override
	public void show() {
		super.show();
		// rows is null before onCreate; once built, each re-show moves focus back to the default
		// row.
		if (rows != null) {
			rows[defaultIndex].requestFocus();
		}
	}

	/** 设置当前下标：点击默认项时，若它等于该下标仍会回调。 */
	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	/** 回写指定项的副标题（为空时隐藏）。 */
	public void setItemSubtitle(int index, String subtitle) {
		// Stores the subtitle even before onCreate, so rows built later use it; once the rows
		// exist, the view is updated too.
		if (itemSubtitles != null && index >= 0 && index < itemSubtitles.length) {
			itemSubtitles[index] = subtitle;
		}
		if (subtitleViews != null && index >= 0 && index < subtitleViews.length && subtitleViews[index] != null) {
			subtitleViews[index].setText(subtitle);
			subtitleViews[index].setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
		}
	}
}
