/*
 * Builds a full-screen modal confirmation dialog entirely in code. A dimmed root fills the window
 * and centres a card with a title, an optional message, and a row holding a cancel button and a
 * confirm button. Tapping the dim area or cancel only dismisses the dialog; confirm dismisses it
 * and then runs the supplied callback. The caller constructs it and calls show(), and the initial
 * focus target is chosen once the dialog is shown.
 */
package com.zenvaria.fairy.ui.history;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.TvPillButton;

/**
 * 居中模态确认框：半透明黑背景铺满屏幕 + 中央卡片（标题/消息/取消与确认两个按钮）。
 */
public class ConfirmDialog extends Dialog {

  /**
   * Kept as fields so the show listener can give one of them initial focus. Both are assigned
   * before that listener can run.
   */
  private final TvPillButton cancelBtn;
  private final TvPillButton confirmBtn;

  /**
   * @param context       activity context
   * @param titleText     标题
   * @param messageText   可选；空时不显示
   * @param confirmText   确认按钮文字
   * @param cancelText    取消按钮文字
   * @param focusConfirm  显示后首焦点给确认 (true) 还是取消 (false)
   * @param onConfirm     点击确认后执行；非空才调用
   */
  public ConfirmDialog(Context context, CharSequence titleText, CharSequence messageText,
      CharSequence confirmText, CharSequence cancelText, boolean focusConfirm, final Runnable onConfirm) {
    // A translucent, title-less theme lets the dimmed root view supply the whole visible backdrop
    // instead of a default dialog frame.
    super(context, android.R.style.Theme_Translucent_NoTitleBar);

    Window w = getWindow();
    if (w != null) {
      // 全屏：隐藏状态栏，背景透明
      w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // root：全屏半透明黑 + 居中 card
    FrameLayout root = new FrameLayout(context);
    root.setBackgroundColor(0x99000000);

    LinearLayout card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    // 圆角卡片背景
    card.setBackgroundDrawable(ImageViewUtils.createStrokedBackground(ImageViewUtils.colorSurfaceAlt, 0x1fffffff, 2, 24));
    card.setPadding(ImageViewUtils.getScaledSize(56), ImageViewUtils.dpToPx(48),
        ImageViewUtils.getScaledSize(56), ImageViewUtils.dpToPx(44));
    // 关闭 clipChildren，避免子 view 被 card 边界截断
    card.setClipChildren(false);

    // 标题
    TextView titleView = new TextView(context);
    titleView.setTextColor(Color.WHITE);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    // dpToPx has already converted the size to pixels, so it is passed as PX. Passing the raw
    // number as SP would scale it a second time.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(38));
    titleView.setGravity(Gravity.CENTER);
    titleView.setText(titleText);
    card.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // 消息（可选）
    if (!TextUtils.isEmpty(messageText)) {
      // isEmpty is true for null as well as zero length, so a null message adds no view and the
      // button row follows the title directly.
      TextView msgView = new TextView(context);
      msgView.setTextColor(0x99ffffff);
      msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(30));
      msgView.setGravity(Gravity.CENTER);
      // Long messages are capped at two lines and end in an ellipsis, which keeps the card's
      // height bounded.
      msgView.setMaxLines(2);
      msgView.setEllipsize(TextUtils.TruncateAt.END);
      msgView.setText(messageText);
      LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      msgLp.topMargin = ImageViewUtils.dpToPx(16);
      card.addView(msgView, msgLp);
    }

    // 按钮行
    LinearLayout btnRow = new LinearLayout(context);
    btnRow.setOrientation(LinearLayout.HORIZONTAL);
    btnRow.setGravity(Gravity.CENTER);
    btnRow.setClipChildren(false);
    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowLp.topMargin = ImageViewUtils.dpToPx(40);
    card.addView(btnRow, rowLp);

    cancelBtn = new TvPillButton(context);
    cancelBtn.setIconAndLabel(0, cancelText);
    cancelBtn.setSizes(30, 30, 48);
    btnRow.addView(cancelBtn, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ImageViewUtils.dpToPx(72)));

    confirmBtn = new TvPillButton(context);
    confirmBtn.setIconAndLabel(0, confirmText);
    confirmBtn.setSizes(30, 30, 48);
    confirmBtn.setBold(true);
    LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ImageViewUtils.dpToPx(72));
    // Only confirm carries a left margin, which forms the gap between the buttons. Cancel is added
    // first, so it sits on the left.
    confirmLp.leftMargin = ImageViewUtils.getScaledSize(32);
    btnRow.addView(confirmBtn, confirmLp);

    // card 居中，宽 760
    root.addView(card, new FrameLayout.LayoutParams(
        ImageViewUtils.getScaledSize(760), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    // 点击背景等同取消
    root.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A tap on the dim area dismisses without running onConfirm. The card is made clickable
        // below, so taps on the card are consumed there and never reach this listener.
        dismiss();
      }
    });
    // 点 card 不让事件传到背景
    card.setClickable(true);

    // Matching the window in both directions lets the dim root cover the screen and receive every
    // tap outside the card.
    setContentView(root, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Dismissal comes first, so the callback runs while the dialog is already closing.
        // onConfirm runs only from this button, never from cancel, the background or a back press.
        dismiss();
        if (onConfirm != null) onConfirm.run();
      }
    });

    // 显示后按 focusConfirm 给默认焦点
    setOnShowListener(d -> {
      (focusConfirm ? confirmBtn : cancelBtn).requestFocus();
    });
  }
}
