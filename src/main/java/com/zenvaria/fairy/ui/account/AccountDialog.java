/*
 * Shows a full-screen account dialog that collects fixed-length digit codes in one of three modes:
 * a 16-digit renewal code, a 6-digit password typed twice, or a 16-digit account plus 6-digit
 * password. onCreate builds the layout through buildView and then starts a local phone-entry
 * server through loadQrCode; that order matters because loadQrCode finds the QR image and
 * phoneView by tag in the built layout. On-screen keys, hardware digit keys and phone uploads all
 * write into the shared fields list and focusedField, and submit checks those buffers before
 * calling AccountRequests. A successful result either swaps the content for a result screen via
 * resetLayout or dismisses the dialog, and the dismissed flag makes late request callbacks return
 * without touching views.
 */
package com.zenvaria.fairy.ui.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.dal.http.response.VipInfoResponse;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.zenvaria.fairy.ui.dialog.QrCodeDialog;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 账号弹窗。3 种模式：
 * MODE_RENEW：16 位兑换码 → 已续期。
 * MODE_PASSWORD：两次 6 位新密码 → 密码已设置。
 * MODE_UNAUTH：16 位账号 + 6 位密码 → 自助解锁。
 */
public class AccountDialog extends BaseDialog {

    /**
     * Mode values are compared with ==, and every three-way choice in this class treats any value
     * other than MODE_RENEW and MODE_PASSWORD as MODE_UNAUTH.
     */
    public static final int MODE_RENEW = 0;
    public static final int MODE_PASSWORD = 1;
    /** 未授权：输入账号 + 密码 → 自助解锁 */
    public static final int MODE_UNAUTH = 2;

    /**
     * Listener with empty default methods, so a caller overrides only the events it needs; the
     * constructor falls back to an instance of this class when given null.
     */
    public static class AccountCallback {
        public void onRenewed(VipInfoResponse.VipInfo vip) {}
        public void onPasswordSet() {}
        /** 未授权自助解锁成功，account = 输入的账号 */
        public void onUnlocked(String account) {}
    }

    /**
     * Fixed at construction; picks the set of fields, texts and request that buildView and submit
     * use.
     */
    private final int mode;
    /**
     * A negative value hides the remaining-time line in renew mode.
     */
    private final long daysLeft;
    /**
     * When greater than zero, the renew line also shows this time formatted as a date; otherwise
     * it shows only the day count.
     */
    private final long expireTime;
    private final AccountCallback callback;

    /**
     * Holds contentLayout; created in onCreate and set as the dialog content.
     */
    private FrameLayout rootLayout;     // 满屏容器（不滚动）
    /**
     * Every screen (the input form and both result screens) is built by clearing and refilling
     * this layout.
     */
    private LinearLayout contentLayout; // root 内居中内容区

    /**
     * Main-looper handler; dismiss clears its queue so nothing posted to it runs after the dialog
     * closes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a phone-entry server is running; releaseSession stops it and resets this
     * to null.
     */
    private PhoneInputServer webSession;
    /**
     * Input fields in focus order: index 0 is the first field and index 1, when present, the
     * second; renew mode has one field, the other two modes have two.
     */
    private final List<PinField> fields = new ArrayList<>();
    /**
     * Field that keypad and hardware digits go to; it can differ from the view that holds Android
     * focus when an on-screen key has focus.
     */
    private PinField focusedField;
    /**
     * True while a request is in flight; inputChar, deleteChar and submit ignore input while it is
     * set.
     */
    private boolean busy;
    /**
     * Set first thing in dismiss so callbacks arriving afterwards return early.
     */
    private boolean dismissed;
    /**
     * Null after resetLayout, which turns showError and hideError into no-ops on result screens.
     */
    private TextView errorView;
    /**
     * Also used by dispatchKeyEvent: once it is null, hardware digit keys are no longer captured.
     */
    private TextView actionButton; // 主按钮

    /**
     * 定长数字输入框：以单行文本或若干格子显示，masked 时格子内显示圆点。
     */
    private final class PinField {
        /**
         * Exact number of digits the field accepts; isComplete is true only at this count.
         */
        final int length;
        final boolean masked;
        /**
         * Digits entered so far; append stops at length, so the buffer never grows past it through
         * typing.
         */
        final StringBuilder buffer = new StringBuilder();
        /**
         * Focusable view that receives focus and click listeners from bindField: the single text
         * view for 16-digit fields, the row of boxes for 6-digit fields.
         */
        View container;
        /**
         * Set only for single-line fields; refreshFields uses it when present and uses boxes
         * otherwise.
         */
        TextView valueView;
        /**
         * Per-digit boxes, allocated only when length is 6 or less; a 16-digit field leaves this
         * null and relies on valueView.
         */
        final TextView[] boxes;

        PinField(int length, boolean masked) {
            this.length = length;
            this.masked = masked;
            // With length 6 this makes an array of six slots that addPinBoxes fills; with length
            // 16 no boxes exist.
            this.boxes = length <= 6 ? new TextView[length] : null;
        }

        /**
         * Characters beyond the field length are dropped, so a seventh digit into a full 6-digit
         * field changes nothing.
         */
        void append(char c) {
            if (buffer.length() < length) {
                buffer.append(c);
            }
        }

        /**
         * Deleting from an empty buffer does nothing; deleteChar moves to the previous field
         * before calling this.
         */
        void deleteLast() {
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
            }
        }

        boolean isComplete() {
            return buffer.length() == length;
        }
    }

    /**
     * Only stores values; views are not built until onCreate runs.
     */
    public AccountDialog(Context context, int mode, long daysLeft, long expireTime, AccountCallback callback) {
        super(context);
        this.mode = mode;
        this.daysLeft = daysLeft;
        this.expireTime = expireTime;
        // Substituting a no-op callback lets the request handlers call callback methods without
        // null checks.
        this.callback = callback != null ? callback : new AccountCallback();
    }

    /** 清空内容区，返回居中的结果列 */
    private LinearLayout resetLayout() {
        Context ctx = getContext();
        // The result screens have no fields, so phone uploads would have nowhere to go.
        releaseSession();
        // 移除旧的子View
        contentLayout.removeAllViews();
        fields.clear();
        focusedField = null;
        actionButton = null;
        errorView = null;

        LinearLayout col = AccountViews.createColumnLayout(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.addView(col, lp);
        col.setGravity(Gravity.CENTER);
        return col;
    }

    /**
     * While busy, the main button shows the busy text; clearing the flag restores the mode's
     * normal button text from getButtonText.
     */
    private void setBusy(boolean value) {
        this.busy = value;
        if (actionButton != null) {
            actionButton.setText(value ? getContext().getString(R.string.acct_busy) : getButtonText());
        }
    }

    private TextView phoneView;

    /**
     * Shows the text with a leading bullet in green; does nothing before buildView has created
     * phoneView.
     */
    private void setPhoneStatus(String text) {
        if (phoneView != null) {
            phoneView.setText("● " + text);
            phoneView.setTextColor(0xFF4ADE80);
        }
    }

    /**
     * Shows the message in the error box built by buildView; after resetLayout the box is gone and
     * the call does nothing.
     */
    private void showError(String msg) {
        if (errorView != null) {
            errorView.setText(msg);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private static final int TITLE_COLOR = 0xFF7FDBA8;

    /**
     * Builds one rounded tile with a small label above a large bold value; showSuccess uses it for
     * the days-left and expiry tiles.
     */
    private View createInfoItem(String label, String value) {
        Context ctx = getContext();
        LinearLayout item = AccountViews.createColumnLayout(ctx);
        item.setGravity(Gravity.CENTER);
        item.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 30));
        TextView labelTv = AccountViews.createText(ctx, 28, 0x9EFFFFFF);
        labelTv.setText(label);
        item.addView(labelTv, AccountViews.createWrapParams());
        TextView valueTv = AccountViews.createBoldText(ctx, 60, ImageViewUtils.colorAccent);
        valueTv.setText(value);
        LinearLayout.LayoutParams p = AccountViews.createWrapParams();
        p.topMargin = ImageViewUtils.dpToPx(8);
        item.addView(valueTv, p);
        return item;
    }

    /**
     * Redraws every field from its buffer. Single-line fields show the underscore mask while empty
     * and the grouped digits otherwise. Box fields fill one box per digit, using a dot when
     * masked, and outline the next box to type in on the focused field.
     */
    private void refreshFields() {
        for (PinField f : fields) {
            boolean focused = f == focusedField;
            if (f.valueView != null) {
                // Empty single-line fields show the placeholder from maskOf in a faint color
                // instead of grouped digits.
                if (f.buffer.length() == 0) {
                    f.valueView.setText(maskOf(f.length));
                    f.valueView.setTextColor(0x40FFFFFF);
                    continue;
                }
                f.valueView.setText(AccountViews.groupByFour(f.buffer.toString()));
                f.valueView.setTextColor(Color.WHITE);
                continue;
            }
            // Reached only for fields without valueView, which are the 6-digit box fields, so
            // boxes is non-null here.
            for (int i = 0; i < f.boxes.length; i++) {
                TextView b = f.boxes[i];
                b.setText(i < f.buffer.length() ? (f.masked ? "●" : String.valueOf(f.buffer.charAt(i))) : "");
                // 高亮焦点框中的下一个待输入格
                boolean current = focused && i == Math.min(f.buffer.length(), f.length - 1);
                b.setBackgroundDrawable(ImageViewUtils.createStrokedBackground(
                        ImageViewUtils.colorSurfaceAlt, current ? ImageViewUtils.colorAccent : 0, 4, 22));
            }
        }
    }

    // ---- 结构构建 ----

    private void buildView() {
        Context ctx = getContext();
        contentLayout.removeAllViews();
        fields.clear();

        LinearLayout titleRow = AccountViews.createRowLayout(ctx);
        titleRow.setGravity(Gravity.BOTTOM);
        // Unauthorized mode shows only the title, without the leading crumb text.
        if (mode != MODE_UNAUTH) {
            TextView crumb = AccountViews.createText(ctx, 42, 0x99FFFFFF);
            crumb.setText(R.string.acct_crumb);
            LinearLayout.LayoutParams crumbP = AccountViews.createWrapParams();
            crumbP.rightMargin = ImageViewUtils.dpToPx(22);
            crumbP.bottomMargin = ImageViewUtils.dpToPx(6);
            titleRow.addView(crumb, crumbP);
        }
        TextView title = AccountViews.createBoldText(ctx, 68, Color.WHITE);
        title.setText(getTitle());
        titleRow.addView(title, AccountViews.createWrapParams());
        contentLayout.addView(titleRow, AccountViews.createFullWidthParams());

        LinearLayout body = AccountViews.createRowLayout(ctx);
        body.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f);
        bodyParams.topMargin = ImageViewUtils.dpToPx(30);
        contentLayout.addView(body, bodyParams);

        LinearLayout leftCol = AccountViews.createColumnLayout(ctx);
        // Weight 1 with zero width gives the left column whatever width the 620 dp right column
        // leaves.
        body.addView(leftCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        LinearLayout rightCol = AccountViews.createColumnLayout(ctx);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(620), LinearLayout.LayoutParams.FILL_PARENT);
        rp.leftMargin = ImageViewUtils.dpToPx(56);
        body.addView(rightCol, rp);

        // 剩余时长 + 文案
        if (mode == MODE_RENEW) {
            if (daysLeft >= 0) {
                TextView remain = AccountViews.createText(ctx, 32, 0xB8FFFFFF);
                // With an expiry time above zero the text includes the formatted date; otherwise
                // the shorter days-only text is used.
                String text = expireTime > 0
                        ? ctx.getString(R.string.acct_renew_now, daysLeft, AccountViews.formatDate(expireTime))
                        : ctx.getString(R.string.acct_renew_now_days, daysLeft);
                remain.setText(text);
                leftCol.addView(remain, AccountViews.createWrapParams());
            }
            addLabel(leftCol, ctx.getString(R.string.acct_renew_label), 18);
            addInputField(leftCol);
        } else if (mode == MODE_PASSWORD) {
            TextView desc = AccountViews.createText(ctx, 30, 0xB8FFFFFF);
            desc.setText(R.string.acct_pwd_desc);
            desc.setLineSpacing(ImageViewUtils.dpToPx(6), 1.0f);
            leftCol.addView(desc, AccountViews.createFullWidthParams());
            addLabel(leftCol, ctx.getString(R.string.acct_pwd_new), 20);
            addPinBoxes(leftCol);
            addLabel(leftCol, ctx.getString(R.string.acct_pwd_again), 16);
            addPinBoxes(leftCol);
        } else {
            TextView desc = AccountViews.createText(ctx, 30, 0xB8FFFFFF);
            desc.setText(R.string.acct_unauth_desc);
            desc.setLineSpacing(ImageViewUtils.dpToPx(6), 1.0f);
            leftCol.addView(desc, AccountViews.createFullWidthParams());
            addLabel(leftCol, ctx.getString(R.string.acct_unauth_acc), 16);
            addInputField(leftCol);
            addLabel(leftCol, ctx.getString(R.string.acct_unauth_pwd), 16);
            addPinBoxes(leftCol);
        }

        addKeypad(leftCol);

        TextView hint = AccountViews.createText(ctx, 26, 0x8CFFFFFF);
        // Only renew mode gets its own hint; the other two modes share the password hint.
        hint.setText(mode == MODE_RENEW ? R.string.acct_renew_hint : R.string.acct_pwd_hint);
        LinearLayout.LayoutParams hintParams = AccountViews.createWrapParams();
        hintParams.topMargin = ImageViewUtils.dpToPx(14);
        leftCol.addView(hint, hintParams);

        errorView = AccountViews.createText(ctx, 28, 0xFFFFB4A6);
        errorView.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFF3A2420, 20));
        errorView.setPadding(ImageViewUtils.dpToPx(24), ImageViewUtils.dpToPx(14),
                ImageViewUtils.dpToPx(24), ImageViewUtils.dpToPx(14));
        // Starts hidden; showError makes it visible and hideError hides it again on the next edit.
        errorView.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = AccountViews.createFullWidthParams();
        errorParams.topMargin = ImageViewUtils.dpToPx(14);
        leftCol.addView(errorView, errorParams);

        LinearLayout qrCard = AccountViews.createRowLayout(ctx);
        qrCard.setBackgroundDrawable(ImageViewUtils.createStrokedBackground(
                0xFF141920, 0xFF262D38, 1, 36));
        qrCard.setPadding(ImageViewUtils.dpToPx(28), ImageViewUtils.dpToPx(28),
                ImageViewUtils.dpToPx(28), ImageViewUtils.dpToPx(28));
        rightCol.addView(qrCard, AccountViews.createFullWidthParams());

        FrameLayout qrBox = new FrameLayout(ctx);
        qrBox.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(Color.WHITE, 14));
        qrBox.setPadding(ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(10),
                ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(10));
        // The "qrbox" and "qr" tags let loadQrCode find these views later, to fill in the bitmap
        // or hide the box.
        qrBox.setTag("qrbox");
        ImageView qrImg = new ImageView(ctx);
        qrImg.setScaleType(ImageView.ScaleType.FIT_XY);
        qrImg.setTag("qr");
        qrBox.addView(qrImg, new FrameLayout.LayoutParams(-1, -1));
        qrCard.addView(qrBox, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(200), ImageViewUtils.dpToPx(200)));

        LinearLayout qrInfo = AccountViews.createColumnLayout(ctx);
        LinearLayout.LayoutParams qiParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        qiParams.leftMargin = ImageViewUtils.dpToPx(24);
        qrCard.addView(qrInfo, qiParams);

        TextView qrTitle = AccountViews.createBoldText(ctx, 34, Color.WHITE);
        qrTitle.setText(R.string.acct_phone_title);
        qrInfo.addView(qrTitle);
        phoneView = AccountViews.createText(ctx, 25, 0xA6FFFFFF);
        phoneView.setLineSpacing(ImageViewUtils.dpToPx(4), 1.0f);
        phoneView.setText(mode == MODE_RENEW ? R.string.acct_phone_renew
                : mode == MODE_PASSWORD ? R.string.acct_phone_pwd : R.string.acct_phone_unauth);
        LinearLayout.LayoutParams pvParams = AccountViews.createWrapParams();
        pvParams.topMargin = ImageViewUtils.dpToPx(10);
        qrInfo.addView(phoneView, pvParams);

        TextView note = AccountViews.createText(ctx, 26, 0xC7FFFFFF);
        note.setLineSpacing(ImageViewUtils.dpToPx(4), 1.0f);
        note.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 24));
        note.setPadding(ImageViewUtils.dpToPx(26), ImageViewUtils.dpToPx(20),
                ImageViewUtils.dpToPx(26), ImageViewUtils.dpToPx(20));
        if (mode == MODE_RENEW) {
            note.setText(R.string.acct_renew_note);
        } else if (mode == MODE_PASSWORD) {
            // The password note changes once PasswordSetMarker reports that a password has been
            // saved, which the password success handler records.
            if (PasswordSetMarker.isMarkerSet()) {
                note.setText(ctx.getString(R.string.acct_pwd_note_set));
            } else {
                note.setText(R.string.acct_pwd_note);
            }
        } else {
            note.setText(R.string.acct_unauth_note);
        }
        LinearLayout.LayoutParams noteParams = AccountViews.createFullWidthParams();
        noteParams.topMargin = ImageViewUtils.dpToPx(24);
        rightCol.addView(note, noteParams);
        // Weighted empty spacer that pushes the action button to the bottom of the right column.
        rightCol.addView(new View(ctx), new LinearLayout.LayoutParams(1, 0, 1.0f));

        actionButton = AccountViews.createButton(ctx, getButtonText(), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) { submit(); }
        });
        actionButton.setTextSize(0, ImageViewUtils.dpToPx(42));
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, ImageViewUtils.dpToPx(124));
        rightCol.addView(actionButton, btnParams);

        // Every mode adds at least one field above, so index 0 exists here.
        focusedField = fields.get(0);
        refreshFields();
        // Requesting Android focus also fires the listener from bindField, which sets focusedField
        // and refreshes again.
        fields.get(0).container.requestFocus();
    }

    /**
     * Button text for the current mode; setBusy also uses it to restore the label after a request.
     */
    private String getButtonText() {
        Context ctx = getContext();
        return ctx.getString(mode == MODE_RENEW ? R.string.acct_renew_btn
                : mode == MODE_PASSWORD ? R.string.acct_pwd_btn : R.string.acct_unauth_btn);
    }

    // ---- 输入与校验 ----

    private void focusFieldWithError(PinField field, String msg) {
        this.focusedField = field;
        field.container.requestFocus();
        refreshFields();
        showError(msg);
    }

    /**
     * Appends a digit to the focused field and, only on the keystroke that completes it, advances
     * to the next field or the main button. Ignored while busy or when there is no focused field.
     */
    private void inputChar(char c) {
        if (busy || focusedField == null) return;
        hideError();
        // Remembering whether the field was already full means typing into a full field does not
        // jump again; a 6-digit field at 5 digits advances on the 6th digit only.
        boolean wasComplete = focusedField.isComplete();
        focusedField.append(c);
        refreshFields();
        // 输入到达上限后自动跳转
        if (!wasComplete && focusedField.isComplete()) {
            PinField cur = focusedField;
            int idx = fields.indexOf(cur);
            // Android focus moves only if the field itself held it; when an on-screen key has
            // focus, just focusedField changes, so the keypad keeps focus for further digits.
            boolean hasFocus = cur.container.hasFocus();
            if (idx + 1 < fields.size()) {
                focusedField = fields.get(idx + 1);
                if (hasFocus) focusedField.container.requestFocus();
                refreshFields();
            } else if (hasFocus && actionButton != null) {
                actionButton.requestFocus();
            }
        }
    }

    /**
     * Backspace: on an empty field with an earlier field, first steps back to that field, then
     * removes that field's last digit. For example, an empty second PIN after a full first PIN
     * leaves the first PIN at 5 digits.
     */
    private void deleteChar() {
        if (busy || focusedField == null) return;
        // 当前框已空时退格，后退到上一个框；然后删当前框最后一位
        if (focusedField.buffer.length() == 0) {
            int idx = fields.indexOf(focusedField);
            // The first field has no previous field; deleting in it while empty changes nothing.
            if (idx > 0) {
                boolean hasFocus = focusedField.container.hasFocus();
                focusedField = fields.get(idx - 1);
                if (hasFocus) focusedField.container.requestFocus();
            }
        }
        focusedField.deleteLast();
        hideError();
        refreshFields();
    }

    private String getTitle() {
        Context ctx = getContext();
        return ctx.getString(mode == MODE_RENEW ? R.string.acct_title_renew
                : mode == MODE_PASSWORD ? R.string.acct_title_pwd : R.string.acct_title_unauth);
    }

    /**
     * Adds a 16-digit unmasked single-line field. The same view is both the focus container and
     * the value display, so refreshFields takes its text path.
     */
    private void addInputField(LinearLayout parent) {
        final PinField field = new PinField(16, false);
        TextView input = AccountViews.createBoldText(getContext(), 52, Color.WHITE);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setSingleLine(true);
        input.setPadding(ImageViewUtils.dpToPx(34), 0, ImageViewUtils.dpToPx(34), 0);
        input.setFocusable(true);
        input.setClickable(true);
        input.setBackgroundDrawable(createFieldBackground(26));
        field.container = input;
        field.valueView = input;
        bindField(field);
        parent.addView(input, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(760), ImageViewUtils.dpToPx(108)));
        fields.add(field);
    }

    /**
     * Checks the buffers for the current mode and, if valid, sends the request and shows a busy
     * label until the result arrives. Does nothing while a request is already in flight.
     */
    private void submit() {
        if (busy) return;
        Context ctx = getContext();
        if (mode == MODE_RENEW) {
            final PinField code = fields.get(0);
            if (!code.isComplete()) {
                focusFieldWithError(code, ctx.getString(R.string.acct_need16));
                return;
            }
            setBusy(true);
            AccountRequests.renewal(code.buffer.toString(), new AccountRequests.ResultCallback<VipInfoResponse.VipInfo>() {
                @Override
                public void onResult(VipInfoResponse.VipInfo data, String error) {
                    // After dismiss the views are gone, so the result is dropped.
                    if (dismissed) return;
                    setBusy(false);
                    // A null data value means failure; the error string from AccountRequests is
                    // shown as is.
                    if (data == null) {
                        showError(error);
                    } else {
                        callback.onRenewed(data);
                        // The callback runs before the form is replaced by the success screen,
                        // which also stops the phone server through resetLayout.
                        showSuccess(data);
                    }
                }
            });
        } else if (mode == MODE_PASSWORD) {
            final PinField pwdA = fields.get(0);
            final PinField pwdB = fields.get(1);
            if (!pwdA.isComplete()) {
                focusFieldWithError(pwdA, ctx.getString(R.string.acct_need6));
                return;
            }
            if (!pwdB.isComplete()) {
                focusFieldWithError(pwdB, ctx.getString(R.string.acct_need6));
                return;
            }
            // Only the second entry is cleared on mismatch, so the user types the confirmation
            // again while the first entry is kept.
            if (!pwdA.buffer.toString().equals(pwdB.buffer.toString())) {
                pwdB.buffer.setLength(0);
                focusFieldWithError(pwdB, ctx.getString(R.string.acct_pwd_diff));
                return;
            }
            setBusy(true);
            AccountRequests.updatePwd(pwdA.buffer.toString(), new AccountRequests.ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data, String error) {
                    if (dismissed) return;
                    setBusy(false);
                    if (data == null) {
                        showError(error);
                    } else {
                        // Recorded before notifying the caller, so buildView shows the already-set
                        // note the next time the password form is opened.
                        PasswordSetMarker.saveMarker();
                        callback.onPasswordSet();
                        showResult(getContext().getString(R.string.acct_pwd_done),
                                getContext().getString(R.string.acct_pwd_done_sub));
                    }
                }
            });
        } else {
            final PinField acct = fields.get(0);
            final PinField pwd = fields.get(1);
            if (!acct.isComplete()) {
                focusFieldWithError(acct, ctx.getString(R.string.acct_need16));
                return;
            }
            if (!pwd.isComplete()) {
                focusFieldWithError(pwd, ctx.getString(R.string.acct_need6));
                return;
            }
            // Captured before the request so the callback reports the account that was sent, even
            // if the field changes later.
            final String account16 = acct.buffer.toString();
            setBusy(true);
            AccountRequests.selfUnauth(account16, pwd.buffer.toString(), new AccountRequests.ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean data, String error) {
                    if (dismissed) return;
                    setBusy(false);
                    if (data == null) {
                        showError(error);
                    } else {
                        // Unlocking closes the dialog before notifying the caller, and does not
                        // show a result screen.
                        dismiss();
                        callback.onUnlocked(account16);
                    }
                }
            });
        }
    }

    /**
     * Replaces the form with a centered title, message and OK button; the password success path
     * uses it.
     */
    private void showResult(String title, String msg) {
        Context ctx = getContext();
        LinearLayout col = resetLayout();
        TextView t = AccountViews.createBoldText(ctx, 64, TITLE_COLOR);
        t.setText(title);
        col.addView(t, AccountViews.createWrapParams());
        TextView m = AccountViews.createText(ctx, 32, 0xB8FFFFFF);
        m.setText(msg);
        m.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = AccountViews.createWrapParams();
        mp.topMargin = ImageViewUtils.dpToPx(20);
        col.addView(m, mp);
        addOkButton(col, 56);
    }

    /**
     * Replaces the form with the renewal result: added days, a tile for days left and, when a date
     * can be formatted, a tile for the expiry date, then a tip and an OK button.
     */
    private void showSuccess(VipInfoResponse.VipInfo vip) {
        Context ctx = getContext();
        LinearLayout col = resetLayout();
        TextView title = AccountViews.createBoldText(ctx, 72, TITLE_COLOR);
        title.setText(R.string.acct_done_title);
        col.addView(title, AccountViews.createWrapParams());

        TextView sub = AccountViews.createText(ctx, 36, 0xD9FFFFFF);
        sub.setText(ctx.getString(R.string.acct_done_added, vip.getAddDays()));
        LinearLayout.LayoutParams subParams = AccountViews.createWrapParams();
        subParams.topMargin = ImageViewUtils.dpToPx(16);
        col.addView(sub, subParams);

        LinearLayout info = AccountViews.createRowLayout(ctx);
        LinearLayout.LayoutParams infoParams = AccountViews.createWrapParams();
        infoParams.topMargin = ImageViewUtils.dpToPx(48);
        col.addView(info, infoParams);
        info.addView(createInfoItem(ctx.getString(R.string.acct_done_left),
                ctx.getString(R.string.acct_days, vip.getDayCount())),
                new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(440), ImageViewUtils.dpToPx(200)));
        String expire = AccountViews.formatDate(vip.getExpireTime());
        // The expiry tile is added only when formatDate yields non-empty text; otherwise the row
        // holds the days-left tile alone.
        if (expire.length() > 0) {
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(440), ImageViewUtils.dpToPx(200));
            ep.leftMargin = ImageViewUtils.dpToPx(30);
            info.addView(createInfoItem(ctx.getString(R.string.acct_done_expire), expire), ep);
        }

        TextView tip = AccountViews.createText(ctx, 28, 0x8CFFFFFF);
        tip.setText(R.string.acct_done_tip);
        LinearLayout.LayoutParams tipParams = AccountViews.createWrapParams();
        tipParams.topMargin = ImageViewUtils.dpToPx(36);
        col.addView(tip, tipParams);
        addOkButton(col, 40);
    }

    /**
     * The OK button only dismisses the dialog; requesting focus on it lets remote or D-pad users
     * confirm right away.
     */
    private void addOkButton(LinearLayout col, int topDp) {
        TextView ok = AccountViews.createButton(getContext(),
                getContext().getString(R.string.acct_ok), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) { dismiss(); }
        });
        ok.setTextSize(0, ImageViewUtils.dpToPx(40));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(420), ImageViewUtils.dpToPx(116));
        p.topMargin = ImageViewUtils.dpToPx(topDp);
        col.addView(ok, p);
        ok.requestFocus();
    }

    // ---- 手机录入（二维码 + LAN 网页） ----

    private void loadQrCode() {
        // Stops any earlier server so only one session runs at a time.
        releaseSession();
        final Context ctx = getContext();
        final String appName = ctx.getString(R.string.app_name);

        webSession = new PhoneInputServer(appName, new PhoneInputServer.PhoneInputListener() {
            @Override public void onSearch(String kw) {} // 账号页不使用搜索
            @Override public void onIndexOpened() {
                setPhoneStatus(ctx.getString(R.string.acct_phone_connected));
            }
        });
        String homePage = PhoneInputServer.loadPage(ctx, "account.html", appName);
        // When the page template loads, its {{MODE}} placeholder becomes renew, password or unauth
        // to match the fields in this dialog; otherwise the server keeps its own page.
        if (homePage != null) {
            String modeStr = mode == MODE_RENEW ? "renew" : mode == MODE_PASSWORD ? "password" : "unauth";
            webSession.setCustomHtml(homePage.replace("{{MODE}}", modeStr));
        }
        // 接收网页提交的内容，回填输入框并把结果回写给网页
        webSession.setUploadHandler(new PhoneInputServer.UploadListener() {
            @Override public void onUpload(int seq, String mime, byte[] data) {
                onPhoneSmsReceived(seq, data);
            }
        }, 2048);

        // A null address means the server could not provide one, which sends this method to the
        // fallback branch below.
        String url = webSession.start();
        View faceView = contentLayout.findViewWithTag("qr");
        Bitmap qr = url != null ? QrCodeDialog.createQrBitmap(url, ImageViewUtils.dpToPx(180), ImageViewUtils.dpToPx(180), null) : null;
        if (qr != null && faceView instanceof ImageView) {
            ((ImageView) faceView).setImageBitmap(qr);
        } else {
            View qrbox = contentLayout.findViewWithTag("qrbox");
            if (qrbox != null) qrbox.setVisibility(View.GONE);
            if (phoneView != null) phoneView.setText(R.string.acct_phone_none);
            releaseSession();
        }
    }

    /**
     * 网页提交了 JSON：a = 第一框内容，b = 第二框内容，只保留数字。
     * 长度须与对应输入框一致，否则回写错误；成功则回填输入框。
     */
    private void onPhoneSmsReceived(final int seq, final byte[] data) {
        final Context ctx = getContext();
        // Uploads are ignored once dismissed, after the server was released, or on a result screen
        // where fields is empty.
        if (dismissed || webSession == null || fields.isEmpty()) return;
        try {
            String text = new String(data, Charset.forName("UTF-8"));
            JSONObject obj = new JSONObject(text);
            String code = AccountRequests.digitsOnly(obj.optString("a", ""));
            String pwd = AccountRequests.digitsOnly(obj.optString("b", ""));

            final PinField f1 = fields.get(0);
            final PinField f2 = fields.size() > 1 ? fields.get(1) : null;
            // Any length mismatch rejects the whole upload and leaves both buffers untouched.
            if (code.length() != f1.length || (f2 != null && pwd.length() != f2.length)) {
                webSession.setResult(seq, false, ctx.getString(R.string.acct_phone_bad));
                return;
            }
            // Existing input is replaced rather than appended to, so partial typing does not mix
            // with the uploaded digits.
            f1.buffer.setLength(0);
            f1.buffer.append(code);
            if (f2 != null) {
                f2.buffer.setLength(0);
                f2.buffer.append(pwd);
            }
            hideError();
            refreshFields();
            setPhoneStatus(ctx.getString(R.string.acct_phone_got));
            webSession.setResult(seq, true, ctx.getString(R.string.acct_phone_done, getButtonText()));
            // Focus moves to the submit button so the user can confirm with one press; during a
            // request it stays where it is.
            if (actionButton != null && !busy) actionButton.requestFocus();
        } catch (Exception exception) {
            webSession.setResult(seq, false, ctx.getString(R.string.acct_phone_bad));
        }
    }

    /**
     * Safe to call repeatedly: after the first stop the field is null and later calls do nothing.
     */
    private void releaseSession() {
        if (webSession != null) {
            webSession.stop();
            webSession = null;
        }
    }

    // ---- 数字键盘 + 显式焦点链 ----

    private void addLabel(LinearLayout col, String text, int topDp) {
        TextView label = AccountViews.createText(getContext(), 30, 0x9EFFFFFF);
        label.setText(text);
        LinearLayout.LayoutParams params = AccountViews.createWrapParams();
        params.topMargin = ImageViewUtils.dpToPx(topDp);
        params.bottomMargin = ImageViewUtils.dpToPx(12);
        col.addView(label, params);
    }

    /**
     * Adds a 6-digit masked field drawn as six boxes inside one focusable row. The row takes focus
     * and the boxes only display digits.
     */
    private void addPinBoxes(LinearLayout parent) {
        Context ctx = getContext();
        final PinField field = new PinField(6, true);
        LinearLayout row = AccountViews.createRowLayout(ctx);
        row.setFocusable(true);
        row.setClickable(true);
        row.setPadding(ImageViewUtils.dpToPx(6), ImageViewUtils.dpToPx(6),
                ImageViewUtils.dpToPx(6), ImageViewUtils.dpToPx(6));
        row.setBackgroundDrawable(AccountViews.createStateBackground(
                Color.TRANSPARENT, 0x33F5C451, 28));
        for (int i = 0; i < 6; i++) {
            TextView box = AccountViews.createBoldText(ctx, 54, Color.WHITE);
            box.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(110), ImageViewUtils.dpToPx(116));
            if (i > 0) {
                params.leftMargin = ImageViewUtils.dpToPx(18);
            }
            row.addView(box, params);
            field.boxes[i] = box;
        }
        field.container = row;
        bindField(field);
        parent.addView(row, AccountViews.createWrapParams());
        fields.add(field);
    }

    /**
     * Builds twelve keys in two rows of six: digits 1 to 9 and 0, then delete and clear. Each key
     * is focusable so remote users can reach it.
     */
    private void addKeypad(LinearLayout parent) {
        Context ctx = getContext();
        String[] keys = new String[] {
                "1", "2", "3", "4", "5", "6",
                "7", "8", "9", "0",
                ctx.getString(R.string.acct_key_del),
                ctx.getString(R.string.acct_key_clear)
        };
        LinearLayout grid = AccountViews.createColumnLayout(ctx);
        LinearLayout.LayoutParams gridParams = AccountViews.createWrapParams();
        gridParams.topMargin = ImageViewUtils.dpToPx(22);
        parent.addView(grid, gridParams);

        LinearLayout currentRow = null;
        for (int i = 0; i < keys.length; i++) {
            // A new row starts at index 0 and 6; only the second row gets a top gap.
            if (i % 6 == 0) {
                currentRow = AccountViews.createRowLayout(ctx);
                LinearLayout.LayoutParams rowParams = AccountViews.createWrapParams();
                if (i > 0) {
                    rowParams.topMargin = ImageViewUtils.dpToPx(14);
                }
                grid.addView(currentRow, rowParams);
            }
            final int index = i;
            TextView key = AccountViews.createBoldText(ctx, i < 10 ? 40 : 30,
                    i < 10 ? Color.WHITE : 0xC0FFFFFF);
            key.setText(keys[i]);
            key.setGravity(Gravity.CENTER);
            key.setFocusable(true);
            key.setClickable(true);
            key.setBackgroundDrawable(AccountViews.createStateBackground(
                    ImageViewUtils.colorSurfaceAlt, ImageViewUtils.colorAccent, 20));
            key.setTextColor(AccountViews.createFocusColors(i < 10 ? Color.WHITE : 0xC0FFFFFF));
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indexes 0 to 8 map to '1' to '9' (index 7 gives '1' + 7 = '8'), index 9 is
                    // '0', 10 is delete, and 11 clears the focused field.
                    if (index < 9) {
                        inputChar((char) ('1' + index));
                    } else if (index == 9) {
                        inputChar('0');
                    } else if (index == 10) {
                        deleteChar();
                    } else {
                        if (focusedField != null) {
                            // Clear empties only the focused field and moves nothing.
                            focusedField.buffer.setLength(0);
                        }
                        refreshFields();
                    }
                }
            });
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(124), ImageViewUtils.dpToPx(84));
            if (i % 6 > 0) {
                keyParams.leftMargin = ImageViewUtils.dpToPx(14);
            }
            currentRow.addView(key, keyParams);
        }
    }

    /**
     * The focused state is added first because the empty state set matches every state; in the
     * reverse order the accent outline would never show.
     */
    private static StateListDrawable createFieldBackground(int radius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_focused },
                ImageViewUtils.createStrokedBackground(ImageViewUtils.colorSurfaceAlt,
                        ImageViewUtils.colorAccent, 4, radius));
        drawable.addState(new int[] {},
                ImageViewUtils.createStrokedBackground(ImageViewUtils.colorSurfaceAlt, Color.TRANSPARENT, 4, radius));
        return drawable;
    }

    /**
     * Connects a field view to the shared focus state: gaining focus makes it the focused field,
     * any focus change redraws highlights, and clicking a full field moves on.
     */
    private void bindField(final PinField field) {
        field.container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusedField = field;
                }
                // Runs on focus loss as well, so the box highlight leaves the field that lost
                // focus.
                refreshFields();
            }
        });
        field.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field.isComplete()) {
                    moveFocusNext(field);
                }
            }
        });
    }

    /**
     * Moves Android focus to the next field in the list or, after the last field, to the main
     * button; the focus listener then updates focusedField.
     */
    private void moveFocusNext(PinField current) {
        int index = fields.indexOf(current);
        if (index + 1 < fields.size()) {
            fields.get(index + 1).container.requestFocus();
        } else if (actionButton != null) {
            actionButton.requestFocus();
        }
    }

    /** 按 0-9（含小键盘）直接输入焦点框，删除键退格。 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Digits and backspace are captured only on key down while the input form is showing, with
        // a focused field and an attached first field; on result screens the keys go to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && actionButton != null && !dismissed
                && focusedField != null && fields.size() > 0
                && fields.get(0).container.getParent() != null) {
            int keyCode = event.getKeyCode();
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 plus '0' gives
                // '7'; the number pad range below is handled the same way.
                inputChar((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
                return true;
            }
            if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                inputChar((char) ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                deleteChar();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called on each edit, so an error disappears as soon as the user changes the input.
     */
    private void hideError() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
    }

    // ---- public entry ----

    public static void show2(Context context, int mode, long daysLeft, long expireTime, AccountCallback callback) {
        try {
            new AccountDialog(context, mode, daysLeft, expireTime, callback).show();
        } catch (Throwable t) {
            DiagLog.logWithThrowable("account", "\u6253\u5f00\u8d26\u53f7\u9875\u5931\u8d25", t);
        }
    }

    // ---- utils ----

    private static String maskOf(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append('_');
        }
        return sb.toString();
    }

    @Override
    public void dismiss() {
        // Set before anything else so request callbacks and uploads that arrive during teardown
        // stop early.
        dismissed = true;
        mainHandler.removeCallbacksAndMessages(null);
        releaseSession();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context ctx = getContext();

        rootLayout = new FrameLayout(ctx);
        rootLayout.setBackgroundColor(ImageViewUtils.colorSurface);

        contentLayout = AccountViews.createColumnLayout(ctx);
        contentLayout.setPadding(ImageViewUtils.dpToPx(84), ImageViewUtils.dpToPx(56),
                ImageViewUtils.dpToPx(84), ImageViewUtils.dpToPx(44));
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);

        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // A dim amount of zero leaves whatever is behind the dialog window undimmed.
            getWindow().setDimAmount(0f);
        }
        buildView();
        // Must follow buildView, which creates the tagged QR views and phoneView that this call
        // fills in.
        loadQrCode();
    }
}
