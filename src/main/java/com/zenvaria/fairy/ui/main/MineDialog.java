/*
 * Builds a full-screen account panel entirely in code: a top bar with title and back hint, then a
 * body split into a weighted subscription card on the left and a fixed-width column of five menu
 * items on the right. The card's texts are derived from expireDays counted from baseTimeMillis,
 * and its device code comes from the stored accessToken value. Each menu item's click goes through
 * a private method to the matching MineListener callback, so the panel holds no navigation logic
 * of its own. onCreate builds the whole view tree before setContentView and super.onCreate, then
 * puts focus on the history item for D-pad use, and Back dismisses the dialog.
 */
package com.zenvaria.fairy.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.ui.register.MovedDeviceDialog;
import com.newsunshine.turbo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 「我的」全屏面板：左列为订阅卡片（有效期、剩余天数、设备码），
 * 右列为全高菜单（使用记录、我的收藏、套餐标准、日志上传、设置）。
 */
public class MineDialog extends BaseDialog {

    /**
     * Callbacks for the five menu items, each called once per click with no argument; the dialog
     * does not dismiss itself afterwards, so the receiver decides whether to close it.
     */
    public interface MineListener {
        void onHistoryClick();
        void onFavoritesClick();
        void onStandardClick();
        void onLogClick();
        void onSettingsClick();
    }

    private final MineListener listener;
    /**
     * Days until expiry, counted from baseTimeMillis: a negative value means unknown and hides the
     * date line, zero means it expires today, and a positive value shows a days-left count.
     */
    private final long expireDays;
    /**
     * Reference moment for the expiry calculation; the constructor replaces zero or negative input
     * with the current time, so the date is always computed from a real instant.
     */
    private final long baseTimeMillis;

    /**
     * Kept as a field so onCreate can give initial focus to the first menu item after the window
     * is set up.
     */
    private View historyView;

    public MineDialog(Context context, long expireDays, long baseTimeMillis, MineListener listener) {
        super(context);
        this.listener = listener;
        this.expireDays = expireDays;
        this.baseTimeMillis = baseTimeMillis > 0 ? baseTimeMillis : System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(SkinManager.remapColor(0xff0a0c12));

        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(scaleWidth(96), scaleHeight(60), scaleWidth(96), scaleHeight(44));
        root.addView(outer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createText(context, 56, 0xffffffff, true);
        title.setText(R.string.simple_mine);
        // The title takes weight 1 with zero width, so it fills the bar and pushes the back hint
        // to the right edge.
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView hint = createText(context, 30, 0x9effffff, false);
        hint.setText(R.string.simple_back_hint);
        topBar.addView(hint);
        outer.addView(topBar);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1 lets the body take all vertical space left under the top bar.
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        bodyLp.topMargin = scaleHeight(44);
        outer.addView(body, bodyLp);

        // 左：订阅卡片。
        LinearLayout accountCard = new LinearLayout(context);
        accountCard.setOrientation(LinearLayout.VERTICAL);
        accountCard.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurface, 36));
        accountCard.setPadding(scaleWidth(60), scaleHeight(56), scaleWidth(60), scaleHeight(56));
        // The card has weight 1 while the menu has a fixed width, so the card absorbs any extra
        // screen width.
        body.addView(accountCard, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView planLabel = createText(context, 30, 0xb3ffffff, false);
        planLabel.setText(R.string.simple_mine_member);
        accountCard.addView(planLabel);
        TextView planValue = createText(context, 64, ImageViewUtils.colorAccent, true);
        TextView expireDate = createText(context, 36, 0xffffffff, false);
        // Example: expireDays 30 adds 30 calendar days to the base time for the date line and
        // shows the days-left text with 30; expireDays 0 shows the base day itself plus the
        // highlighted expire-today text; -1 shows the unknown label and an empty second line.
        if (expireDays >= 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(baseTimeMillis);
            calendar.add(Calendar.DAY_OF_YEAR, (int) expireDays);
            // The date uses a fixed yyyy-MM-dd pattern in Locale.US, so its digits and order do
            // not change with the device language.
            planValue.setText(context.getString(R.string.account_expire_date,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime())));
            if (expireDays <= 0) {
                expireDate.setText(R.string.account_expire_today);
                expireDate.setTextColor(ImageViewUtils.colorAccent);
            } else {
                expireDate.setText(context.getString(R.string.account_days_left, expireDays));
            }
        } else {
            planValue.setText(R.string.simple_mine_unknown);
            expireDate.setText("");
        }
        LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pvLp.topMargin = scaleHeight(40);
        accountCard.addView(planValue, pvLp);
        LinearLayout.LayoutParams edLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        edLp.topMargin = scaleHeight(14);
        accountCard.addView(expireDate, edLp);

        // 权重为 1 的填充器吃掉中间空档，把设备码压到卡片底部。
        View filler = new View(context);
        accountCard.addView(filler, new LinearLayout.LayoutParams(1, 0, 1));

        // 设备码：标签 + 大字。
        TextView codeLabel = createText(context, 30, 0xb3ffffff, false);
        codeLabel.setText(R.string.account_label_code);
        accountCard.addView(codeLabel);
        TextView code = createText(context, 48, 0xffffffff, true);
        // A missing accessToken falls back to an empty string, so formatCode always receives a
        // non-null value.
        String accessToken = SpUtils.getInstance().getStringOr("accessToken", "");
        code.setText(MovedDeviceDialog.formatCode(accessToken));
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLp.topMargin = scaleHeight(10);
        accountCard.addView(code, codeLp);

        // 右：竖排菜单。
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(
                scaleWidth(680), ViewGroup.LayoutParams.MATCH_PARENT);
        menuLp.leftMargin = scaleWidth(40);
        body.addView(menu, menuLp);

        // Only the first item is added without a top gap; the other four are spaced by the same
        // margin, and all five share the column height equally.
        historyView = addMenuItem(menu, R.drawable.home_ui_ic_history, R.string.simple_mine_history, false,
                this::historyClicked);
        addMenuItem(menu, R.drawable.home_ui_ic_star, R.string.simple_mine_favorites, true, this::favoritesClicked);
        addMenuItem(menu, R.drawable.home_ui_ic_category, R.string.simple_mine_standard, true, this::standardClicked);
        addMenuItem(menu, R.drawable.home_ui_ic_info, R.string.logx_entry, true, this::logClicked);
        addMenuItem(menu, R.drawable.home_ui_ic_settings, R.string.simple_mine_settings, true, this::settingsClicked);

        // The tree is complete before setContentView; the window tweaks come after super.onCreate
        // and are guarded because getWindow can return null.
        setContentView(root);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // A zero dim amount and no window animation make the panel appear at once without
            // darkening whatever lies behind it.
            getWindow().setDimAmount(0.0f);
            getWindow().setWindowAnimations(0);
        }
        // Focus starts on the history item so a remote's D-pad begins at the top of the menu.
        historyView.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the dialog; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Horizontal sizes go through getScaledSize, while vertical sizes and text sizes use dpToPx.
     */
    private static int scaleWidth(int value) {
        return ImageViewUtils.getScaledSize(value);
    }

    private static int scaleHeight(int value) {
        return ImageViewUtils.dpToPx(value);
    }

    /**
     * sizeSp is converted with scaleHeight and applied as raw pixels; labels are single-line and
     * cut with an end ellipsis so long text never wraps the layout, and bold is faked on the
     * paint.
     */
    private static TextView createText(Context context, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleHeight(sizeSp));
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.getPaint().setFakeBoldText(true);
        }
        return textView;
    }

    /** 加一枚左图标 + 右标题的菜单项，各项按权重均分右侧列高。 */
    private View addMenuItem(LinearLayout parent, int iconRes, int titleRes, boolean addGap, View.OnClickListener click) {
        Context context = parent.getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(scaleWidth(44), 0, scaleWidth(32), 0);
        // The whole row is focusable and clickable, so D-pad navigation moves between rows rather
        // than into the icon or label.
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackgroundDrawable(ChannelHomeDialog.createFocusBackground(ImageViewUtils.colorSurface, 28));
        item.setOnClickListener(click);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        ImageViewUtils.tintImage(icon, 0xffffffff);
        item.addView(icon, new LinearLayout.LayoutParams(scaleHeight(48), scaleHeight(48)));

        TextView label = createText(context, 40, 0xffffffff, true);
        label.setText(titleRes);
        label.setTextColor(ChannelHomeDialog.focusTextColor(0xffffffff));
        // The label copies the row's drawable state, so its state-dependent text color follows the
        // row's focus instead of its own.
        label.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelLp.leftMargin = scaleWidth(28);
        item.addView(label, labelLp);

        // The icon has no state list of its own, so its tint is swapped by hand on every focus
        // change.
        item.setOnFocusChangeListener((v, hasFocus) ->
                ImageViewUtils.tintImage(icon, hasFocus ? ImageViewUtils.colorSurfaceHigh : 0xffffffff));

        // Height 0 with weight 1 splits the menu column evenly among the items; addGap only adds
        // the top margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        if (addGap) {
            lp.topMargin = scaleHeight(18);
        }
        parent.addView(item, lp);
        return item;
    }

    /**
     * Each handler calls the listener directly, so a non-null listener must be passed to the
     * constructor before any item can be clicked.
     */
    private void historyClicked(View v) {
        listener.onHistoryClick();
    }

    private void favoritesClicked(View v) {
        listener.onFavoritesClick();
    }

    private void standardClicked(View v) {
        listener.onStandardClick();
    }

    private void logClicked(View v) {
        listener.onLogClick();
    }

    private void settingsClicked(View v) {
        listener.onSettingsClick();
    }
}
