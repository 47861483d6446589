/*
 * Shows a full-screen list of the main device and its sub-devices, fetched through
 * AccountRequests.subDevices, with controls to add a sub-device or remove one. onCreate lays out a
 * content column with a hidden overlay stacked on top. buildContent then creates the fixed header,
 * notice, scrollable row area and footer, and loadAccounts fills the row area through showMessage
 * for the loading and error states or showAccounts for the list. The focusables list and
 * focusIndex survive each rebuild, so focus returns to the same control after a reload or after
 * the removal confirmation drawn in the overlay is closed. The dismissed flag, set in dismiss,
 * makes late request callbacks return without touching views.
 */
package com.zenvaria.fairy.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvaria.dal.http.response.DeviceListResponse;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;

public class AccountDialog2 extends BaseDialog {
    private final Runnable onDone;
    private final long expireTime;
    /**
     * True when the current auth role is a sub-account; it switches texts and colours, and hides
     * the local main-device row, the remove buttons and the add card.
     */
    private final boolean childMode;
    /**
     * Package-private so RemoveCallback can read it; set in dismiss and checked by each
     * asynchronous callback before it touches any view.
     */
    boolean dismissed;
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;
    private TextView usageView;
    private TextView fullHintView;
    private TextView footerView;
    private LinearLayout rowContainer;
    /**
     * Holds the removal confirmation; it is stacked above contentLayout and clickable, so while
     * visible, touches do not reach the rows beneath.
     */
    private FrameLayout overlayLayout;
    /**
     * Index into focusables of the last clicked remove button or add card; -1 until such a click,
     * then used to put focus back after a rebuild or after the overlay closes.
     */
    private int focusIndex = -1;
    /**
     * Focusable controls of the current list in the order they were added: remove buttons in row
     * order, then the add card, then the close button; cleared whenever the row container is
     * rebuilt.
     */
    private final List<View> focusables = new ArrayList<View>();

    public AccountDialog2(Context context, long expireTime, Runnable onDone) {
        super(context);
        this.onDone = onDone;
        this.expireTime = expireTime;
        childMode = AuthRole.isSubAccount();
    }

    /**
     * Any Throwable from constructing or showing the dialog is logged with DiagLog and not
     * rethrown to the caller.
     */
    public static void openDialog(Context context, long expireTime, Runnable onDone) {
        try {
            new AccountDialog2(context, expireTime, onDone).show();
        } catch (Throwable error) {
            DiagLog.logWithThrowable("account", "打开子设备失败", error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(ImageViewUtils.colorSurface);
        contentLayout = AccountViews.createColumnLayout(context);
        contentLayout.setPadding(ImageViewUtils.dpToPx(84), ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(84),
                ImageViewUtils.dpToPx(40));
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        overlayLayout = new FrameLayout(context);
        // Semi-transparent black, so the list stays faintly visible behind the confirmation card.
        overlayLayout.setBackgroundColor(0xB3000000);
        overlayLayout.setVisibility(View.GONE);
        overlayLayout.setClickable(true);
        // Added after contentLayout, so the overlay draws above it.
        rootLayout.addView(overlayLayout, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // The window dim is turned off; rootLayout fills the window with its own background
            // colour instead.
            getWindow().setDimAmount(0F);
        }
        // buildContent must run before loadAccounts, because showMessage and showAccounts write
        // into rowContainer, usageView, fullHintView and footerView, which are created there.
        buildContent();
        loadAccounts();
    }

    private void buildContent() {
        Context context = getContext();
        LinearLayout header = AccountViews.createRowLayout(context);
        header.setGravity(Gravity.BOTTOM);

        TextView crumb = AccountViews.createText(context, 42, 0x99FFFFFF);
        crumb.setText(R.string.acct_crumb);
        LinearLayout.LayoutParams crumbParams = AccountViews.createWrapParams();
        crumbParams.rightMargin = ImageViewUtils.dpToPx(22);
        crumbParams.bottomMargin = ImageViewUtils.dpToPx(6);
        header.addView(crumb, crumbParams);

        TextView title = AccountViews.createBoldText(context, 68, 0xFFFFFFFF);
        title.setText(R.string.acct_sub_title);
        header.addView(title, AccountViews.createWrapParams());
        // Zero-width spacer with weight 1 takes the leftover width, pushing fullHintView and
        // usageView to the right end of the header.
        header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));

        fullHintView = AccountViews.createText(context, 28, 0x99FFFFFF);
        fullHintView.setText(R.string.acct_sub_full_hint);
        // Starts hidden; showAccounts shows it only when the main account has reached its limit.
        fullHintView.setVisibility(View.GONE);
        LinearLayout.LayoutParams hintParams = AccountViews.createWrapParams();
        hintParams.rightMargin = ImageViewUtils.dpToPx(20);
        hintParams.bottomMargin = ImageViewUtils.dpToPx(18);
        header.addView(fullHintView, hintParams);

        usageView = AccountViews.createBoldText(context, 32, 0xFFFFFFFF);
        usageView.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt,
                40));
        usageView.setPadding(ImageViewUtils.dpToPx(30), ImageViewUtils.dpToPx(12), ImageViewUtils.dpToPx(30),
                ImageViewUtils.dpToPx(12));
        // INVISIBLE rather than GONE, so the badge keeps its space in the header until
        // showAccounts fills in the numbers.
        usageView.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams usageParams = AccountViews.createWrapParams();
        usageParams.bottomMargin = ImageViewUtils.dpToPx(6);
        header.addView(usageView, usageParams);
        contentLayout.addView(header, AccountViews.createFullWidthParams());

        TextView notice = AccountViews.createText(context, 30, childMode ? 0xFFFFD58A : 0xD9FFFFFF);
        notice.setText(childMode ? R.string.acct_sub_notice_child : R.string.acct_sub_notice);
        notice.setLineSpacing(ImageViewUtils.dpToPx(4), 1F);
        notice.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(childMode ? 0xFF332A16 : 0xFF1A2230,
                24));
        notice.setPadding(ImageViewUtils.dpToPx(30), ImageViewUtils.dpToPx(20), ImageViewUtils.dpToPx(30),
                ImageViewUtils.dpToPx(20));
        LinearLayout.LayoutParams noticeParams = AccountViews.createFullWidthParams();
        noticeParams.topMargin = ImageViewUtils.dpToPx(28);
        contentLayout.addView(notice, noticeParams);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        rowContainer = AccountViews.createColumnLayout(context);
        rowContainer.setPadding(0, ImageViewUtils.dpToPx(8), 0, ImageViewUtils.dpToPx(8));
        scrollView.addView(rowContainer, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take all vertical space left between the
        // notice and the footer.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = ImageViewUtils.dpToPx(18);
        contentLayout.addView(scrollView, scrollParams);

        footerView = AccountViews.createText(context, 26, 0x80FFFFFF);
        footerView.setText(childMode ? R.string.acct_sub_footer_child : R.string.acct_sub_footer);
        LinearLayout.LayoutParams footerParams = AccountViews.createWrapParams();
        footerParams.topMargin = ImageViewUtils.dpToPx(14);
        contentLayout.addView(footerView, footerParams);
    }

    /**
     * Shows a loading message, then requests the sub-device list; a null result becomes a
     * retryable message with the returned error text, anything else goes to showAccounts. Called
     * from onCreate, the retry button, the add flow's completion and a successful removal.
     */
    final void loadAccounts() {
        // No request is started once the dialog has been dismissed.
        if (dismissed) {
            return;
        }
        showMessage(getContext().getString(R.string.acct_loading), false);
        AccountRequests.subDevices(new AccountRequests.ResultCallback<DeviceListResponse.DeviceListData>() {
            @Override
            public void onResult(DeviceListResponse.DeviceListData result, String error) {
                // The reply can arrive after dismissal; returning here avoids touching views of a
                // closed dialog.
                if (dismissed) {
                    return;
                }
                if (result == null) {
                    showMessage(error, true);
                    return;
                }
                showAccounts(result);
            }
        });
    }

    /**
     * Rebuilds rowContainer from the server data: the usage badge and full state in the header, a
     * row for this device on a main account, one row per other device, an empty label or add card,
     * and finally the close button, then restores focus.
     */
    private void showAccounts(DeviceListResponse.DeviceListData data) {
        Context context = getContext();
        rowContainer.removeAllViews();
        focusables.clear();
        // A null list is treated as empty, so the loop and size checks below need no null test.
        List<DeviceListResponse.Device> accounts = data.getList() == null
                ? new ArrayList<DeviceListResponse.Device>() : data.getList();
        // Uses the server count when positive, otherwise the number of listed devices; for example
        // count 0 with three devices gives used 3.
        int used = data.getCount() > 0 ? data.getCount() : accounts.size();
        int max = data.getMax();
        // Only a main account with a positive limit can be full, so max 0 or below means no limit;
        // for example max 5 and used 5 gives full.
        boolean full = !childMode && max > 0 && used >= max;
        // The second value is max(max, used), so it never falls below used; used 6 with max 5
        // passes 6 and 6, and max 0 passes used twice.
        usageView.setText(context.getString(childMode ? R.string.acct_sub_total : R.string.acct_sub_used,
                used, Math.max(max, used)));
        usageView.setBackgroundDrawable(full
                ? ImageViewUtils.createStrokedBackground(ImageViewUtils.colorSurfaceAlt, 0x80F5C451,
                2, 40)
                : ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 40));
        usageView.setVisibility(View.VISIBLE);
        fullHintView.setVisibility(full ? View.VISIBLE : View.GONE);
        if (!childMode) {
            footerView.setText(full ? R.string.acct_sub_footer_full : R.string.acct_sub_footer);
        }
        // The stored MAC identifies which listed device is this one.
        String localMac = DeviceIdUtils.getStoredAuthMac(context);
        if (!childMode) {
            // Blank or missing Build.MODEL falls back to AboutDialog.getDeviceName.
            String model = Build.MODEL == null ? "" : Build.MODEL.trim();
            if (model.length() <= 0) {
                model = AboutDialog.getDeviceName();
            }
            // The local main-device row gets the constructor's expiry time and no remove listener,
            // so it has no remove button and adds nothing to focusables.
            rowContainer.addView(createAccountRow(context.getString(R.string.acct_role_main_local), model,
                    AccountViews.maskMacAddress(localMac) + " · " + context.getString(R.string.acct_using),
                    expireTime, true, null), rowLayoutParams());
        }
        int subRows = 0;
        for (final DeviceListResponse.Device device : accounts) {
            // Marks the listed device matching the local MAC; on a sub-account it is shown as this
            // device's own row.
            boolean current = AccountViews.macEquals(device.getMac(), localMac);
            // The main device already lists this device as its own row
            if (!childMode && current) {
                continue;
            }
            String subtitle = AccountViews.maskMacAddress(device.getMac());
            // The current device shows the in-use label; other devices show their last-use time
            // when positive, otherwise the subtitle stays just the masked MAC.
            String extra = current ? context.getString(R.string.acct_using)
                    : device.getLastUseTime() > 0
                    ? context.getString(R.string.acct_last_use, AccountViews.formatDateTime(device.getLastUseTime()))
                    : "";
            if (extra.length() > 0) {
                subtitle += " · " + extra;
            }
            // An empty model string is replaced by the unknown-model label.
            rowContainer.addView(createAccountRow(context.getString(current
                            ? R.string.acct_role_sub_local : R.string.acct_role_sub),
                    device.getModel().length() > 0 ? device.getModel()
                            : context.getString(R.string.acct_unknown_model),
                    subtitle, device.getExpireTime(), current,
                    childMode ? null : new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembers which remove button was pressed so focus can go back to it
                            // when the confirmation closes or the list reloads.
                            focusIndex = focusables.indexOf(view);
                            showRemoveConfirm(device);
                        }
                    }), rowLayoutParams());
            // Counts only rows actually added, so a main account whose list holds just this device
            // still gets the empty label below.
            subRows++;
        }

        // showMessage clears the row container and focusables, so with an empty list on a
        // sub-account only the message and the close button added below remain.
        if (accounts.isEmpty() && childMode) {
            showMessage(context.getString(R.string.acct_sub_empty), false);
        }
        if (!childMode) {
            if (subRows == 0) {
                TextView empty = AccountViews.createText(context, 28, 0x80FFFFFF);
                empty.setText(R.string.acct_sub_empty);
                empty.setPadding(ImageViewUtils.dpToPx(36), ImageViewUtils.dpToPx(10), 0,
                        ImageViewUtils.dpToPx(10));
                rowContainer.addView(empty, AccountViews.createWrapParams());
            }
            // The add card appears only below the limit; remaining slots are clamped at zero, so
            // used 7 with max 5 passes 0.
            if (!full) {
                rowContainer.addView(createAddButton(true, Math.max(0, max - used), max), rowLayoutParams());
            }
        }
        TextView close = AccountViews.createButton(context, context.getString(R.string.acct_close), false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(300),
                ImageViewUtils.dpToPx(92));
        closeParams.topMargin = ImageViewUtils.dpToPx(22);
        closeParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowContainer.addView(close, closeParams);
        // The close button is always the last entry in focusables and the fallback when nothing
        // else is focusable.
        focusables.add(close);
        // Restore focus to the previously selected item, or the first focusable one
        View target = focusIndex >= 0 && focusIndex < focusables.size() ? focusables.get(focusIndex)
                : focusables.isEmpty() ? null : focusables.get(0);
        if (target != null) {
            target.requestFocus();
        }
    }

    /**
     * Replaces the row area with a centred message; only when canRetry is the action button added
     * and focused, and its tag marks it so a click reloads the list.
     */
    private void showMessage(String message, boolean canRetry) {
        Context context = getContext();
        rowContainer.removeAllViews();
        // Clearing focusables can leave focusIndex out of range; showAccounts and
        // hideRemoveConfirm check the range before using it.
        focusables.clear();
        LinearLayout center = AccountViews.createColumnLayout(context);
        center.setGravity(Gravity.CENTER);
        TextView text = AccountViews.createText(context, 32, 0xC7FFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setText(message);
        center.addView(text, AccountViews.createWrapParams());
        TextView action = AccountViews.createButton(context,
                context.getString(canRetry ? R.string.acct_retry : R.string.acct_ok), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tagged button retries loading, otherwise it closes the dialog
                        if (view.getTag() != null) {
                            loadAccounts();
                        } else {
                            dismiss();
                        }
                    }
                });
        action.setTag(canRetry ? "retry" : null);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, ImageViewUtils.dpToPx(96));
        actionParams.topMargin = ImageViewUtils.dpToPx(30);
        if (canRetry) {
            center.addView(action, actionParams);
            action.requestFocus();
        }
        // Fixed 420dp height gives the message a stable centred area inside the scroll view.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, ImageViewUtils.dpToPx(420));
        rowContainer.addView(center, cardParams);
    }

    /**
     * Builds one account row: a column with role, name and subtitle, an optional expiry label and
     * an optional remove button; local rows get a stroked highlight and accent-coloured role text.
     */
    private View createAccountRow(String role, String title, String subtitle, long expireTime,
                                  boolean local, final View.OnClickListener removeClick) {
        Context context = getContext();
        LinearLayout row = AccountViews.createRowLayout(context);
        row.setPadding(ImageViewUtils.dpToPx(36), ImageViewUtils.dpToPx(24),
                ImageViewUtils.dpToPx(30), ImageViewUtils.dpToPx(24));
        row.setBackgroundDrawable(local
                ? ImageViewUtils.createStrokedBackground(0xFF1F2632, 0x99F5C451, 3, 28)
                : ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 28));
        LinearLayout text = AccountViews.createColumnLayout(context);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView top = AccountViews.createBoldText(context, 26, local ? ImageViewUtils.colorAccent : 0x9EFFFFFF);
        top.setText(role);
        text.addView(top, AccountViews.createWrapParams());
        TextView name = AccountViews.createBoldText(context, 40, 0xFFFFFFFF);
        name.setSingleLine(true);
        name.setText(title);
        LinearLayout.LayoutParams nameParams = AccountViews.createWrapParams();
        nameParams.topMargin = ImageViewUtils.dpToPx(4);
        text.addView(name, nameParams);
        TextView mac = AccountViews.createText(context, 27, 0xA6FFFFFF);
        mac.setSingleLine(true);
        mac.setText(subtitle);
        LinearLayout.LayoutParams macParams = AccountViews.createWrapParams();
        macParams.topMargin = ImageViewUtils.dpToPx(6);
        text.addView(mac, macParams);
        String expire = AccountViews.formatDate(expireTime);
        // When formatDate returns an empty string the expiry label is left out of the row.
        if (expire.length() > 0) {
            TextView expiry = AccountViews.createText(context, 28, 0xB8FFFFFF);
            expiry.setText(context.getString(R.string.acct_expire, expire));
            LinearLayout.LayoutParams expiryParams = AccountViews.createWrapParams();
            expiryParams.leftMargin = ImageViewUtils.dpToPx(24);
            row.addView(expiry, expiryParams);
        }
        if (removeClick != null) {
            TextView remove = AccountViews.createButton(context, context.getString(R.string.acct_remove),
                    false, removeClick);
            // Sets the size in pixels from a dp conversion, overriding the button's default text
            // size.
            remove.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(28));
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(-2,
                    ImageViewUtils.dpToPx(76));
            removeParams.leftMargin = ImageViewUtils.dpToPx(30);
            row.addView(remove, removeParams);
            // Registered as rows are built, so the focus order follows the visual order of the
            // rows.
            focusables.add(remove);
        }
        return row;
    }

    private LinearLayout.LayoutParams rowLayoutParams() {
        LinearLayout.LayoutParams params = AccountViews.createFullWidthParams();
        // Adds an 18dp gap below every row, add card and main row alike.
        params.bottomMargin = ImageViewUtils.dpToPx(18);
        return params;
    }

    /**
     * Builds the dashed add card; enabled cards open the add flow and join focusables, disabled
     * ones show the full-limit hint and are not focusable.
     */
    private View createAddButton(boolean enabled, final int remain, int max) {
        Context context = getContext();
        final LinearLayout card = AccountViews.createColumnLayout(context);
        card.setPadding(ImageViewUtils.dpToPx(36), ImageViewUtils.dpToPx(24),
                ImageViewUtils.dpToPx(30), ImageViewUtils.dpToPx(24));
        card.setFocusable(true);
        card.setClickable(true);
        card.setEnabled(enabled);
        StateListDrawable drawable = new StateListDrawable();
        // The focused state must come first because StateListDrawable uses the first matching
        // entry, and the empty state set added next matches every state.
        drawable.addState(new int[]{android.R.attr.state_focused}, createRoundedDrawable(0x33F5C451,
                ImageViewUtils.colorAccent));
        // Zero fill colour leaves the unfocused card transparent with only its dashed outline.
        drawable.addState(new int[0], createRoundedDrawable(0, enabled ? 0x80FFFFFF
                : 0x33FFFFFF));
        card.setBackgroundDrawable(drawable);
        TextView title = AccountViews.createBoldText(context, 36, enabled ? 0xFFFFFFFF
                : 0x59FFFFFF);
        title.setText("+  " + context.getString(R.string.acct_add));
        card.addView(title, AccountViews.createWrapParams());
        TextView hint = AccountViews.createText(context, 26, enabled ? 0xA6FFFFFF
                : 0x59FFFFFF);
        // Enabled with a positive limit shows the remaining count, for example max 5 and used 3
        // shows 2; with no limit a generic hint; disabled shows the limit.
        hint.setText(enabled ? (max > 0 ? context.getString(R.string.acct_add_sub, remain)
                : context.getString(R.string.acct_add_sub_any))
                : context.getString(R.string.acct_add_full, max));
        LinearLayout.LayoutParams hintParams = AccountViews.createWrapParams();
        hintParams.topMargin = ImageViewUtils.dpToPx(6);
        card.addView(hint, hintParams);
        if (enabled) {
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembers the card's position so focus returns to it when the list is
                    // rebuilt after the add flow.
                    focusIndex = focusables.indexOf(view);
                    openTransferSettings();
                }
            });
            focusables.add(card);
        } else {
            // Undoes the earlier setFocusable(true), so a disabled card cannot take focus.
            card.setFocusable(false);
        }
        return card;
    }

    /**
     * Prefers SubDeviceAuthFlow when an Activity can be found from the context, reloading the list
     * when it completes if the dialog is still showing; otherwise it dismisses, then runs onDone
     * if given or opens the settings screen with the transfer action.
     */
    private void openTransferSettings() {
        Activity activity = SubDeviceAuthFlow.findActivity(getContext());
        if (activity != null) {
            SubDeviceAuthFlow.start(activity, new Runnable() {
                @Override
                public void run() {
                    if (!dismissed && isShowing()) {
                        loadAccounts();
                    }
                }
            });
            return;
        }
        dismiss();
        if (onDone != null) {
            onDone.run();
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("settingAction", "transfer");
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Fills the overlay with a confirmation card for one device; earlier overlay content is
     * removed first, so repeated calls never stack cards.
     */
    private void showRemoveConfirm(final DeviceListResponse.Device device) {
        Context context = getContext();
        overlayLayout.removeAllViews();
        LinearLayout dialog = AccountViews.createColumnLayout(context);
        dialog.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFF171C24, 40));
        dialog.setPadding(ImageViewUtils.dpToPx(60), ImageViewUtils.dpToPx(52),
                ImageViewUtils.dpToPx(60), ImageViewUtils.dpToPx(48));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ImageViewUtils.dpToPx(1000),
                -2, Gravity.CENTER);
        overlayLayout.addView(dialog, params);
        TextView title = AccountViews.createBoldText(context, 50, 0xFFFFFFFF);
        title.setText(R.string.acct_rm_title);
        dialog.addView(title, AccountViews.createWrapParams());
        LinearLayout infoCard = AccountViews.createColumnLayout(context);
        infoCard.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt,
                24));
        infoCard.setPadding(ImageViewUtils.dpToPx(30), ImageViewUtils.dpToPx(20), ImageViewUtils.dpToPx(30),
                ImageViewUtils.dpToPx(20));
        LinearLayout.LayoutParams infoParams = AccountViews.createFullWidthParams();
        infoParams.topMargin = ImageViewUtils.dpToPx(28);
        dialog.addView(infoCard, infoParams);
        TextView model = AccountViews.createBoldText(context, 36, 0xFFFFFFFF);
        model.setText(device.getModel().length() > 0 ? device.getModel()
                : context.getString(R.string.acct_unknown_model));
        infoCard.addView(model, AccountViews.createWrapParams());
        TextView mac = AccountViews.createText(context, 26, 0xA6FFFFFF);
        mac.setText(AccountViews.maskMacAddress(device.getMac())
                + (device.getLastUseTime() > 0 ? " · " + context.getString(R.string.acct_last_use,
                AccountViews.formatDateTime(device.getLastUseTime())) : ""));
        infoCard.addView(mac, AccountViews.createWrapParams());
        TextView body = AccountViews.createText(context, 30, 0xC7FFFFFF);
        body.setLineSpacing(ImageViewUtils.dpToPx(6), 1F);
        body.setText(R.string.acct_rm_body);
        LinearLayout.LayoutParams bodyParams = AccountViews.createFullWidthParams();
        bodyParams.topMargin = ImageViewUtils.dpToPx(24);
        dialog.addView(body, bodyParams);
        final TextView error = AccountViews.createText(context, 28, 0xFFFFB4A6);
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = AccountViews.createFullWidthParams();
        errorParams.topMargin = ImageViewUtils.dpToPx(16);
        dialog.addView(error, errorParams);
        LinearLayout actions = AccountViews.createRowLayout(context);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = AccountViews.createFullWidthParams();
        actionsParams.topMargin = ImageViewUtils.dpToPx(40);
        dialog.addView(actions, actionsParams);
        TextView cancel = AccountViews.createButton(context, context.getString(R.string.acct_cancel),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideRemoveConfirm();
                    }
                });
        actions.addView(cancel, new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(320),
                ImageViewUtils.dpToPx(100)));
        // One-element array shared by reference with RemoveClickListener and RemoveCallback so
        // both see the same in-progress flag; each confirmation gets a fresh array.
        final boolean[] busy = new boolean[]{false};
        final TextView ok = AccountViews.createButton(context, context.getString(R.string.acct_rm_ok),
                false, null);
        // The listener keeps the OK button and error view so the result callback can reset the
        // label or show the failure text.
        ok.setOnClickListener(new RemoveClickListener(this, busy, ok, error, device));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(320),
                ImageViewUtils.dpToPx(100));
        okParams.leftMargin = ImageViewUtils.dpToPx(30);
        actions.addView(ok, okParams);
        overlayLayout.setVisibility(View.VISIBLE);
        // Focus starts on cancel, so an immediate confirm press does not remove the device.
        cancel.requestFocus();
    }

    /**
     * Package-private so RemoveCallback can close the overlay; focus goes back to the remembered
     * control only if its index is still within focusables.
     */
    final void hideRemoveConfirm() {
        overlayLayout.setVisibility(View.GONE);
        overlayLayout.removeAllViews();
        if (focusIndex >= 0 && focusIndex < focusables.size()) {
            focusables.get(focusIndex).requestFocus();
        }
    }

    /**
     * Dashed outline: 3dp stroke in 14dp dashes with 10dp gaps and 28dp rounded corners.
     */
    private static GradientDrawable createRoundedDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(ImageViewUtils.dpToPx(28));
        drawable.setStroke(ImageViewUtils.dpToPx(3), strokeColor, ImageViewUtils.dpToPx(14),
                ImageViewUtils.dpToPx(10));
        return drawable;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the overlay is visible, Back closes only the overlay; both down and up are
        // consumed so the key never reaches the dialog's own back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && overlayLayout != null
                && overlayLayout.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hideRemoveConfirm();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        // Set before super.dismiss so any callback arriving afterwards sees it and returns early.
        dismissed = true;
        super.dismiss();
    }
}
