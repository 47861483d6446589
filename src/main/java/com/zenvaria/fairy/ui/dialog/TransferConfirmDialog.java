/*
 * Builds a transfer confirmation dialog whose whole layout is created in code. onCreate puts a
 * centered panel on a darkened full-screen root. The panel holds a custom-drawn comparison
 * graphic, a title, three colored feature rows, a cancel and confirm button pair, and a hint line.
 * Cancel, a tap outside the panel, and confirm all dismiss the dialog, and confirm then runs the
 * supplied callback. The focus redirect in dispatchKeyEvent works only after onCreate has created
 * both buttons.
 */
package com.zenvaria.fairy.ui.dialog;

import static com.zenvaria.fairy.ui.widget.ImageViewUtils.colorAccent;
import static com.zenvaria.fairy.ui.widget.ImageViewUtils.colorSurface;
import static com.zenvaria.fairy.ui.widget.ImageViewUtils.colorSurfaceHigh;
import static com.zenvaria.fairy.ui.widget.ImageViewUtils.createRoundedBackground;
import static com.zenvaria.fairy.ui.widget.ImageViewUtils.dpToPx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.newsunshine.turbo.R;

public class TransferConfirmDialog extends BaseDialog {

    /**
     * Runs after dismissal when confirm is clicked; it may be null, and then confirm only
     * dismisses.
     */
    private final java.lang.Runnable onConfirm;
    /**
     * Both buttons stay null until onCreate runs, which is why dispatchKeyEvent checks them before
     * redirecting focus.
     */
    private TextView cancelButton;
    private TextView confirmButton;

    /**
     * Paints two rounded boxes side by side, the left one filled in the accent color and the right
     * one as a dashed outline. A left-to-right arrow joins them, and each box has an underline and
     * a centered label below it. Every size is derived from the view's current width and height at
     * draw time.
     */
    private static final class TransferCompareView extends View {
        /**
         * Paint, rect and path are shared across draws, so each step below sets the style, color
         * and effect it needs before drawing.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private final String leftLabel;
        private final String rightLabel;

        TransferCompareView(Context context, String leftLabel, String rightLabel) {
            super(context);
            this.leftLabel = leftLabel;
            this.rightLabel = rightLabel;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Example for a 920 x 300 px view: labelH 72, iconH 150.48, iconW about 240.8, top 12
            // and stroke 7.8. The 3 px floor takes over only when h is below about 115.
            float w = getWidth();
            float h = getHeight();
            float labelH = h * 0.24f;
            float iconH = (h - labelH) * 0.66f;
            float iconW = iconH * 1.6f;
            float top = h * 0.04f;
            float stroke = Math.max(3f, h * 0.026f);
            float corner = iconH * 0.12f;
            float leftLeft = stroke;
            float leftRight = leftLeft + iconW;
            // The right box mirrors the left against the right edge, so in the example the boxes
            // span x 7.8 to 248.6 and 671.4 to 912.2. They stay apart only while w is greater than
            // 2 * (iconW + stroke).
            float rightLeft = w - stroke - iconW;
            float rightRight = rightLeft + iconW;
            float underlineHalf = iconW * 0.18f;
            // Each underline sits 7% of the height below its box, which is y = 183.48 in the
            // example.
            float underlineY = top + iconH + h * 0.07f;

            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorAccent);
            rect.set(leftLeft, top, leftRight, top + iconH);
            canvas.drawRoundRect(rect, corner, corner, paint);

            // STROKE stays set for the right outline, both underlines, the arrow and the chevron,
            // until FILL is restored for the labels.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(rect.centerX() - underlineHalf, underlineY, rect.centerX() + underlineHalf, underlineY, paint);
            // rect is reused for the right box next, so the left center has to be captured now.
            float leftLabelX = rect.centerX();

            paint.setColor(0x99FFFFFF);
            // Dash length and gap scale with the stroke width, giving 18.72 and 12.48 px in the
            // example.
            paint.setPathEffect(new DashPathEffect(new float[]{stroke * 2.4f, stroke * 1.6f}, 0f));
            rect.set(rightLeft, top, rightRight, top + iconH);
            canvas.drawRoundRect(rect, corner, corner, paint);
            // Cleared so that the right underline and the arrow draw solid rather than dashed.
            paint.setPathEffect(null);
            canvas.drawLine(rect.centerX() - underlineHalf, underlineY, rect.centerX() + underlineHalf, underlineY, paint);
            float rightLabelX = rect.centerX();

            float midY = top + iconH * 0.5f;
            // The arrow keeps a gap of 6% of the width from each box, so in the example it runs
            // from x about 303.8 to 616.2.
            float arrowStart = leftRight + w * 0.06f;
            float arrowEnd = rightLeft - w * 0.06f;
            float arrowHalf = iconH * 0.16f;
            paint.setColor(Color.WHITE);
            canvas.drawLine(arrowStart, midY, arrowEnd, midY, paint);
            // The head is an open two-segment path drawn with the stroke style, so it shows as a
            // chevron rather than a filled triangle.
            path.reset();
            path.moveTo(arrowEnd - arrowHalf, midY - arrowHalf);
            path.lineTo(arrowEnd, midY);
            path.lineTo(arrowEnd - arrowHalf, midY + arrowHalf);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(labelH * 0.72f);
            // The baseline sits 22% of the label band above the bottom; in the example the
            // baseline is 284.16 and the text size is 51.84.
            float labelY = h - labelH * 0.22f;
            paint.setColor(0xCCFFFFFF);
            // A null label draws as empty text instead of throwing.
            canvas.drawText(leftLabel == null ? "" : leftLabel, leftLabelX, labelY, paint);
            paint.setColor(0x99FFFFFF);
            canvas.drawText(rightLabel == null ? "" : rightLabel, rightLabelX, labelY, paint);
        }
    }

    public TransferConfirmDialog(Context context, java.lang.Runnable onConfirm) {
        super(context);
        this.onConfirm = onConfirm;
    }

    // Pulls focus back onto the buttons when a navigation key arrives while neither has focus.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && cancelButton != null && confirmButton != null
                && !cancelButton.isFocused() && !confirmButton.isFocused()) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
                // requestFocusFromTouch also leaves touch mode so the focused look appears.
                // Returning true consumes the key, so this first press only places focus on cancel
                // and never clicks it or moves past it.
                cancelButton.requestFocusFromTouch();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xB3000000); // 70% overlay mask
        // Taps on the dark area outside the panel dismiss the dialog.
        root.setOnClickListener(v -> dismiss());

        int sw = context.getResources().getDisplayMetrics().widthPixels;
        // Caps the panel at dpToPx(1080), but on narrower screens keeps dpToPx(64) free across the
        // width, split evenly by the centered gravity.
        int dialogWidth = Math.min(dpToPx(1080), sw - dpToPx(64));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // Consumes taps inside the panel so they do not fall through to the root's dismiss
        // listener.
        panel.setClickable(true);
        panel.setBackgroundDrawable(createRoundedBackground(colorSurface, 32));
        panel.setPadding(dpToPx(64), dpToPx(48), dpToPx(64), dpToPx(40));
        root.addView(panel, new FrameLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TransferCompareView compare = new TransferCompareView(
                context,
                context.getString(R.string.transfer4_label_this),
                context.getString(R.string.transfer4_label_new)
        );
        // This fixed dpToPx(460) by dpToPx(150) size is the width and height that every
        // measurement in TransferCompareView is derived from.
        panel.addView(compare, new LinearLayout.LayoutParams(dpToPx(460), dpToPx(150)));

        TextView title = createTextView(context, 46, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.transfer3_confirm_title);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dpToPx(22);
        panel.addView(title, titleLp);

        LinearLayout features = new LinearLayout(context);
        features.setOrientation(LinearLayout.VERTICAL);
        features.setBackgroundDrawable(createRoundedBackground(0x14FFFFFF, 24));
        features.setPadding(dpToPx(36), dpToPx(26), dpToPx(36), dpToPx(26));
        LinearLayout.LayoutParams featuresLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        featuresLp.topMargin = dpToPx(30);
        panel.addView(features, featuresLp);

        // Only the first row skips the top margin, so space appears between rows but not above the
        // first one.
        addFeatureRow(features, 0xFF6FCF97, R.string.transfer4_p1_title, R.string.transfer4_p1_desc, false);
        addFeatureRow(features, colorAccent, R.string.transfer4_p2_title, R.string.transfer4_p2_desc, true);
        addFeatureRow(features, 0xFF8AB4F8, R.string.transfer4_p3_title, R.string.transfer4_p3_desc, true);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // Clipping is turned off here and on the panel so that a focused button scaled to 1.06 can
        // draw past its bounds without being cut.
        buttons.setClipChildren(false);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = dpToPx(36);
        panel.addView(buttons, buttonsLp);
        panel.setClipChildren(false);

        cancelButton = createActionButton(context, R.string.transfer3_confirm_cancel);
        confirmButton = createActionButton(context, R.string.transfer3_confirm_go);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(84));
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(84));
        // Only confirm gets a left margin, which creates the gap between the two buttons; each
        // button needs its own LayoutParams object.
        confirmLp.leftMargin = dpToPx(40);
        buttons.addView(cancelButton, buttonLp);
        buttons.addView(confirmButton, confirmLp);

        cancelButton.setOnClickListener(v -> dismiss());
        confirmButton.setOnClickListener(v -> {
            // Dismisses before running the callback, so the callback runs while the dialog is
            // already closing.
            dismiss();
            if (onConfirm != null) onConfirm.run();
        });

        TextView hint = createTextView(context, 24, 0x80FFFFFF, false);
        hint.setGravity(Gravity.CENTER);
        hint.setText(R.string.transfer4_next_hint);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dpToPx(22);
        panel.addView(hint, hintLp);

        setContentView(root);
        super.onCreate(savedInstanceState);
        // Window dimming is turned off because the root's own background color already darkens the
        // screen; with both active the darkening would stack.
        if (getWindow() != null) getWindow().setDimAmount(0f);
        DialogUtils.fadeScaleIn(panel);
        // Cancel gets the first focus, so a D-pad center press right after opening dismisses
        // rather than confirms.
        cancelButton.requestFocus();
    }

    /**
     * Appends one row to parent: a small dot in the given color next to a bold title above a
     * dimmer description. The space flag adds a top margin that separates the row from the one
     * before it.
     */
    private static void addFeatureRow(LinearLayout parent, int color, int titleRes, int descRes, boolean space) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (space) rowLp.topMargin = dpToPx(20);
        parent.addView(row, rowLp);

        View dot = new View(context);
        dot.setBackgroundDrawable(createRoundedBackground(color, 8));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        dotLp.topMargin = dpToPx(13);
        dotLp.rightMargin = dpToPx(22);
        row.addView(dot, dotLp);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 gives the text column all the width left after the dot, so
        // long descriptions wrap inside the row.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView rowTitle = createTextView(context, 32, Color.WHITE, true);
        rowTitle.setText(titleRes);
        text.addView(rowTitle);

        TextView rowDesc = createTextView(context, 26, 0xA6FFFFFF, false); 
        rowDesc.setText(descRes);
        rowDesc.setLineSpacing(dpToPx(4), 1f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = dpToPx(4);
        text.addView(rowDesc, descLp);
    }

    /**
     * Builds a single-line, ellipsized, focusable button whose background and text color change
     * together between the focused or pressed look and the normal look. It grows to 1.06 scale
     * over 120 ms while it holds focus.
     */
    private static TextView createActionButton(Context context, int textRes) {
        TextView button = createTextView(context, 34, Color.WHITE, false);
        button.setText(textRes);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setFocusable(true);
        button.setClickable(true);

        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable picks the first entry that matches, so the empty catch-all state must
        // come last; placed first, it would hide the focused and pressed looks.
        bg.addState(new int[]{android.R.attr.state_focused}, createRoundedBackground(colorAccent, 42));
        bg.addState(new int[]{android.R.attr.state_pressed}, createRoundedBackground(colorAccent, 42));
        bg.addState(new int[]{}, createRoundedBackground(0x26FFFFFF, 42));
        button.setBackgroundDrawable(bg);

        // The same first-match order holds here: focused or pressed text uses colorSurfaceHigh,
        // and any other state uses white.
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
                new int[]{colorSurfaceHigh, colorSurfaceHigh, Color.WHITE}
        ));

        button.setOnFocusChangeListener((v, focused) -> v.animate()
                .scaleX(focused ? 1.06f : 1f)
                .scaleY(focused ? 1.06f : 1f)
                .setDuration(120)
                .start());
        return button;
    }

    private static TextView createTextView(Context context, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        // Size is set in pixels from dpToPx, so text follows screen density but ignores the user's
        // font-size setting; bold is faked on the paint instead of coming from a bold typeface.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(sizeDp));
        if (bold) view.getPaint().setFakeBoldText(true);
        return view;
    }

}
