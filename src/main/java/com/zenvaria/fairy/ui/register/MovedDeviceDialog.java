/*
 * Builds a full-screen dialog in code that shows the stored code and this device's name, then
 * reports the user's choice through TakeBackListener. The take-back button runs a small state
 * machine. A first press sets confirming, and resetRunnable clears it after TIMEOUT_MS. A second
 * press sets takingBack, which is cleared only by showFailure, either called from outside or by
 * the 20 s timeout. All delayed work is posted on one main-thread Handler, and dismiss removes it.
 * The views exist only after onCreate; before that, showFailure just resets the flags.
 */
package com.zenvaria.fairy.ui.register;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.newsunshine.turbo.R;

/**
 * Full-screen dialog offering two focusable block buttons: TAKE BACK (two-step confirm, then
 * asks the listener to take the code back) and GET NEW CODE (dismisses the dialog and tells the
 * listener). While taking back, the back key and the new-code button are blocked until
 * {@link #showFailure} is called, which also happens after a 20 s timeout.
 * The window is not dimmed, so the dialog floats over what lies behind it.
 */
public class MovedDeviceDialog extends BaseDialog {

  /**
   * Window in which a second press on TAKE BACK counts as confirmation: 4000 ms after the first
   * press, resetRunnable restores the normal button text.
   */
  private static final long TIMEOUT_MS = 4000;

  public interface TakeBackListener {
    void onTakeBack();
    void onNewCode();
    void onCancel();
  }

  /**
   * Receives exactly one of onTakeBack, onNewCode or onCancel per user action; the dialog never
   * calls it from onCreate.
   */
  private final TakeBackListener listener;
  /**
   * Bound to the main looper, so resetRunnable and the timeout touch the views on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private LinearLayout takeBackLayout, newCodeLayout;
  private TextView takeBackTitleTv, takeBackDescTv, exitHintTv;

  /**
   * confirming means one press is waiting for its second within TIMEOUT_MS; takingBack means
   * onTakeBack was sent and no result has come back yet, and it blocks back and new-code.
   */
  private boolean confirming, takingBack;

  private final Runnable resetRunnable = new Runnable() {
    @Override
    public void run() {
      confirming = false;
      // Skips the text reset while a take-back is running, so the "taking back" text posted by the
      // second press is not overwritten.
      if (!takingBack && takeBackTitleTv != null) {
        takeBackTitleTv.setText(R.string.moved_take_back);
        takeBackDescTv.setText(R.string.moved_take_back_desc);
      }
    }
  };

  public MovedDeviceDialog(Context context, TakeBackListener listener) {
    super(context);
    this.listener = listener;
    // Outside touches and the system back handling cannot cancel the dialog on their own; back is
    // handled in onKeyDown instead.
    setCancelable(false);
  }

  /**
   * Groups the raw code into blocks of four separated by spaces: "ABCDEFGHIJ" becomes "ABCD EFGH
   * IJ". Null or empty input gives "-".
   */
  public static String formatCode(String raw) {
    if (TextUtils.isEmpty(raw)) {
      return "-";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      // A space goes before characters 4, 8, 12 and so on; never before the first, so there is no
      // leading space.
      if (i > 0 && i % 4 == 0) {
        sb.append(' ');
      }
      sb.append(raw.charAt(i));
    }
    return sb.toString();
  }

  private void confirmTakeBack() {
    // Presses during a running take-back are ignored, so onTakeBack is sent at most once per
    // attempt.
    if (takingBack) {
      return;
    }
    if (!confirming) {
      confirming = true;
      takeBackTitleTv.setText(R.string.moved_take_back_confirm);
      takeBackDescTv.setText(R.string.moved_take_back_confirm_desc);
      // Restarting the timer keeps only one reset pending, although a repeated first press cannot
      // happen because confirming is already true.
      handler.removeCallbacks(resetRunnable);
      handler.postDelayed(resetRunnable, TIMEOUT_MS);
      return;
    }

    // Drops every pending message, including resetRunnable and any older 20 s timeout, so only the
    // timeout posted below can fire for this attempt.
    handler.removeCallbacksAndMessages(null);
    confirming = false;
    takingBack = true;
    takeBackTitleTv.setText(R.string.moved_taking_back);
    takeBackDescTv.setText(R.string.moved_taking_back_desc);
    exitHintTv.setText("");
    listener.onTakeBack();

    // If no result arrives within 20 s, the button comes back with a timeout message. The
    // takingBack check makes this a no-op once showFailure has already run.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (takingBack) {
          showFailure(getContext().getString(R.string.moved_timeout));
        }
      }
    }, 20_000);
  }

  /** Able to show a single block of text, with the given styling. */
  private static TextView createTextView(Context context, int sp, int color, boolean bold) {
    TextView textView = new TextView(context);
    textView.setTextColor(color);
    // The size goes through ImageViewUtils.dpToPx and is set in raw pixels, so setTextSize applies
    // no extra font scaling of its own.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sp));
    if (bold) {
      textView.getPaint().setFakeBoldText(true);
    }
    return textView;
  }

  /**
   * Add a label and its value (such as "Code" and "This Device") to the info row.
   *
   * @param container container to add the row
   * @param labelText text content that represents label of current row
   * @param valueText text content that represents value of label
   * @param hasContent whether the label gets a left margin to separate it from earlier content
   */
  private void addInfoRow(LinearLayout container, String labelText, String valueText, boolean hasContent) {
    Context context = container.getContext();

    // Labels are dimmer (about 60% white) and regular weight; values below are full white, bold
    // and single-line so long device names stay on one line.
    TextView labelTv = createTextView(context, 28, 0x99ffffff, false);
    labelTv.setText(labelText);
    LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    if (hasContent) {
      labelLp.leftMargin = ImageViewUtils.getScaledSize(48);
    }
    container.addView(labelTv, labelLp);

    TextView valueTv = createTextView(context, 30, 0xffffffff, true);
    valueTv.setText(valueText);
    valueTv.setSingleLine(true);
    LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    valueLp.leftMargin = ImageViewUtils.getScaledSize(14);
    container.addView(valueTv, valueLp);
  }

  private static LinearLayout createButtonLayout(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    layout.setPadding(ImageViewUtils.getScaledSize(48), ImageViewUtils.dpToPx(30),
        ImageViewUtils.getScaledSize(48), ImageViewUtils.dpToPx(30));
    // StateListDrawable picks the first matching entry, so a view that is both focused and pressed
    // shows the focused stroke. The empty state set must stay last as the default.
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[] {android.R.attr.state_focused},
        ImageViewUtils.createStrokedBackground(ImageViewUtils.colorAccent, 0xebffffff, 5, 32));
    bg.addState(new int[] {android.R.attr.state_pressed},
        ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 32));
    bg.addState(new int[] {}, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 32));
    layout.setBackgroundDrawable(bg);
    // Focusable so a D-pad or remote can move between the two buttons; onCreate gives TAKE BACK
    // the first focus.
    layout.setFocusable(true);
    layout.setClickable(true);
    return layout;
  }

  private static String getDeviceName() {
    // A null or padded MANUFACTURER/MODEL is treated as empty or trimmed. With "Maker" and "maker
    // Z5" the result is "maker Z5"; with "Maker" and "Z5" it is "Maker Z5".
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    String model = Build.MODEL == null ? "" : Build.MODEL.trim();
    // The prefix check ignores case so the maker name is not repeated when the model already
    // starts with it.
    if (manufacturer.length() == 0 || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
      return model;
    }
    return manufacturer + " " + model;
  }

  private static void populateButton(LinearLayout buttonLayout, TextView titleTv, TextView descTv) {
    // The text colours flip with the parent's focus because the callers enable
    // duplicateParentState on both text views: dark text on the focused (accent) background, white
    // text otherwise.
    ColorStateList titleColor = new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_focused}, new int[] {}},
        new int[] {ImageViewUtils.colorSurfaceHigh, 0xffffffff});
    ColorStateList descColor = new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_focused}, new int[] {}},
        new int[] {0xcc000000 | (ImageViewUtils.colorSurfaceHigh & 0x00ffffff), 0xb3ffffff});
    titleTv.setTextColor(titleColor);
    descTv.setTextColor(descColor);
    descTv.setMaxLines(2);
    // Title is added first and the description second, so the description sits 14 dp below the
    // title.
    buttonLayout.addView(titleTv);
    LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    descLp.topMargin = ImageViewUtils.dpToPx(14);
    buttonLayout.addView(descTv, descLp);
  }

  /** Restore controls and show an error line. */
  public void showFailure(String reason) {
    // Flags are reset before the null check, so a call before onCreate still unblocks back and
    // new-code.
    takingBack = false;
    confirming = false;
    if (takeBackTitleTv == null) {
      return;
    }
    takeBackTitleTv.setText(R.string.moved_take_back);
    takeBackDescTv.setText(R.string.moved_take_back_desc);
    // The exit hint is reused as the error line and switches to the accent colour.
    exitHintTv.setTextColor(ImageViewUtils.colorAccent);
    // An empty or null reason is replaced by the generic unknown-failure text before formatting
    // into R.string.moved_failed.
    String msg = TextUtils.isEmpty(reason) ? getContext().getString(R.string.moved_failed_unknown) : reason;
    exitHintTv.setText(getContext().getString(R.string.moved_failed, msg));
  }

  @Override
  public void dismiss() {
    // Cancels the confirm reset and the 20 s timeout, so neither runs against a closed dialog or
    // calls showFailure afterwards.
    handler.removeCallbacksAndMessages(null);
    super.dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Context context = getContext();

    FrameLayout root = new FrameLayout(context);
    root.setBackgroundColor(SkinManager.remapColor(0xff0a0c12));

    LinearLayout center = new LinearLayout(context);
    center.setOrientation(LinearLayout.VERTICAL);
    center.setGravity(Gravity.CENTER_HORIZONTAL);
    // The content column has a fixed scaled width of 1240 and is centred in the full-screen root;
    // the button row inside matches that width.
    FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
        ImageViewUtils.getScaledSize(1240), LinearLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
    root.addView(center, centerLp);

    View arrow = new ArrowIconView(context);
    center.addView(arrow, new LinearLayout.LayoutParams(
        ImageViewUtils.dpToPx(420), ImageViewUtils.dpToPx(150)));

    TextView titleTv = createTextView(context, 56, 0xffffffff, true);
    titleTv.setGravity(Gravity.CENTER);
    titleTv.setText(R.string.moved_title);
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleLp.topMargin = ImageViewUtils.dpToPx(30);
    center.addView(titleTv, titleLp);

    TextView subTitleTv = createTextView(context, 30, 0xb3ffffff, false);
    subTitleTv.setGravity(Gravity.CENTER);
    subTitleTv.setText(R.string.moved_subtitle);
    LinearLayout.LayoutParams subTitleLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    subTitleLp.topMargin = ImageViewUtils.dpToPx(14);
    center.addView(subTitleTv, subTitleLp);

    LinearLayout infoLayout = new LinearLayout(context);
    infoLayout.setOrientation(LinearLayout.HORIZONTAL);
    infoLayout.setGravity(Gravity.CENTER);
    infoLayout.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x14ffffff, 40));
    infoLayout.setPadding(ImageViewUtils.getScaledSize(40), ImageViewUtils.dpToPx(16),
        ImageViewUtils.getScaledSize(40), ImageViewUtils.dpToPx(16));
    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    infoLp.topMargin = ImageViewUtils.dpToPx(34);
    center.addView(infoLayout, infoLp);
    // Code
    addInfoRow(infoLayout, context.getString(R.string.moved_code),
        formatCode(SpUtils.getInstance().getStringOr("accessToken", "")), false);
    // This Device
    addInfoRow(infoLayout, context.getString(R.string.moved_this_device), getDeviceName(), true);

    LinearLayout buttonLayout = new LinearLayout(context);
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams buttonLayoutLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(236));
    buttonLayoutLp.topMargin = ImageViewUtils.dpToPx(48);
    center.addView(buttonLayout, buttonLayoutLp);

    // Take back button
    takeBackLayout = createButtonLayout(context);
    takeBackTitleTv = createTextView(context, 44, 0xffffffff, true);
    takeBackTitleTv.setText(R.string.moved_take_back);
    // Lets the title and description take on the layout's focused state so the ColorStateLists
    // from populateButton apply.
    takeBackTitleTv.setDuplicateParentStateEnabled(true);
    takeBackDescTv = createTextView(context, 26, 0xb3ffffff, false);
    takeBackDescTv.setText(R.string.moved_take_back_desc);
    takeBackDescTv.setDuplicateParentStateEnabled(true);
    populateButton(takeBackLayout, takeBackTitleTv, takeBackDescTv);
    // Weight 1 with zero width on both buttons splits the row evenly, minus the 36-unit left
    // margin on the second button.
    buttonLayout.addView(takeBackLayout, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    takeBackLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmTakeBack();
      }
    });

    // get the new code button
    newCodeLayout = createButtonLayout(context);
    TextView newCodeTitleTv = createTextView(context, 44, 0xffffffff, true);
    newCodeTitleTv.setText(R.string.moved_new_code);
    newCodeTitleTv.setDuplicateParentStateEnabled(true);
    TextView newCodeDescTv = createTextView(context, 26, 0xb3ffffff, false);
    newCodeDescTv.setText(R.string.moved_new_code_desc);
    newCodeDescTv.setDuplicateParentStateEnabled(true);
    populateButton(newCodeLayout, newCodeTitleTv, newCodeDescTv);
    LinearLayout.LayoutParams newCodeLp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
    newCodeLp.leftMargin = ImageViewUtils.getScaledSize(36);
    buttonLayout.addView(newCodeLayout, newCodeLp);
    newCodeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Ignored while a take-back is pending. Otherwise the dialog is dismissed before the
        // listener is told, so the listener sees it already closed.
        if (!takingBack) {
          dismiss();
          listener.onNewCode();
        }
      }
    });

    exitHintTv = createTextView(context, 28, 0x99ffffff, false);
    exitHintTv.setGravity(Gravity.CENTER);
    exitHintTv.setText(R.string.moved_hint_exit);
    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    hintLp.topMargin = ImageViewUtils.dpToPx(36);
    center.addView(exitHintTv, hintLp);

    setContentView(root);
    // The content view is set before super.onCreate runs.
    super.onCreate(savedInstanceState);

    // no dim and no window animations
    if (getWindow() != null) {
      getWindow().setDimAmount(0f);
      getWindow().setWindowAnimations(0);
    }

    // Starts with TAKE BACK focused, so its focused colours show at once and the first OK press
    // begins confirmation.
    takeBackLayout.requestFocus();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed. While takingBack it does nothing, so the user must wait for
    // showFailure; otherwise it dismisses and reports onCancel.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!takingBack) {
        dismiss();
        listener.onCancel();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Icon showing a dashed screen outline on the left, a filled screen on the right and an
   * arrow pointing from the left screen to the right one.
   */
  private static final class ArrowIconView extends View {

    /**
     * One Paint is reused for every shape, so each step resets the style, colour and path effect
     * it needs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path arrowPath = new Path();

    ArrowIconView(Context context) {
      super(context);
      // Drawing happens in a software layer.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float w = getWidth();
      float h = getHeight();
      // For a 420 × 150 view: screen = 126, p = 93, top = 15, stroke = max(3, 5.25) = 5.25,
      // arrowHalf = 25.2, arrowDrop = 18, corner = 12.
      float screen = w * 0.30f;
      float p = h * 0.62f;
      float top = h * 0.10f;
      float stroke = Math.max(3f, h * 0.035f);
      float arrowHalf = screen * 0.2f;
      float arrowDrop = h * 0.12f;
      float corner = h * 0.08f;

      // source screen: dashed rounded outline
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(stroke);
      paint.setColor(0x66ffffff);
      paint.setPathEffect(new DashPathEffect(new float[] {stroke * 2.2f, stroke * 1.6f}, 0f));
      // The outline is inset by the stroke width from the left edge. In the example it spans x
      // 5.25–131.25 and y 15–108.
      rect.set(stroke, top, stroke + screen, top + p);
      canvas.drawRoundRect(rect, corner, corner, paint);
      // The dash effect is cleared so the stand line and the later shapes are drawn solid.
      paint.setPathEffect(null);

      // stand line below the source screen
      float ax = rect.centerX();
      // The stand line sits arrowDrop below the screen; in the example it is at y = 126, from x =
      // 43.05 to 93.45.
      float ay = top + p + arrowDrop;
      canvas.drawLine(ax - arrowHalf, ay, rect.centerX() + arrowHalf, ay, paint);

      // target screen: solid rounded fill
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ImageViewUtils.colorAccent);
      // Mirrors the left screen against the right edge. In the example it spans x 288.75–414.75.
      rect.set(w - stroke - screen, top, w - stroke, top + p);
      canvas.drawRoundRect(rect, corner, corner, paint);
      paint.setStyle(Paint.Style.STROKE);
      // The style goes back to STROKE so the target's stand line is a line in the accent colour
      // rather than a fill.
      canvas.drawLine(rect.centerX() - arrowHalf, ay, rect.centerX() + arrowHalf, ay, paint);

      // direction arrow between the two screens
      float ty = top + p / 2f;
      float headLen = arrowDrop;
      // The shaft leaves a gap of 7% of the width next to each screen. In the example it runs from
      // x 160.65 to 259.35 at y = 61.5.
      float sx = stroke + screen + w * 0.07f;
      float ex = w - stroke - screen - w * 0.07f;
      paint.setColor(0xffffffff);
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(sx, ty, ex, ty, paint);
      arrowPath.reset();
      // The two head strokes meet at the shaft end, each reaching headLen (18 in the example) back
      // and up or down, forming a 90° point.
      arrowPath.moveTo(ex - headLen, ty - headLen);
      arrowPath.lineTo(ex, ty);
      arrowPath.lineTo(ex - headLen, ty + headLen);
      canvas.drawPath(arrowPath, paint);
    }
  }


}
