/*
 * Builds the settings menu in code: a TextView per group on the left, and focusing or clicking one
 * rebuilds the right column with that group's rows, each running a Runnable. currentGroup records
 * the shown group so repeated focus does nothing, and a refresh Runnable rebuilds it after a
 * network dialog to show the new summary. The login QR flow passes through the presenter:
 * fetchAccount answers in showAccountInfo, which opens or updates the dialog, starts the poll and
 * calls changeKey, whose answer reaches showChangeKeyResult.
 */
package com.zenvaria.fairy.ui.setting;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.fairy.ui.account.SubDeviceAuthFlow;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.fairy.ui.dialog.AccountDialog;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.dialog.PlayerSettingDialog;
import com.zenvaria.fairy.ui.dialog.PlayerSettingDialog2;
import com.zenvaria.fairy.ui.dialog.QrCodeDialog;
import com.zenvaria.fairy.ui.dialog.ServerConfigDialog;
import com.zenvaria.fairy.ui.dialog.UpdateDialog;
import com.newsunshine.turbo.R;

import javax.inject.Inject;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Settings: groups on the left, the focused group's rows on the right. Each row opens its dialog;
 * the account rows drive SettingPresenter (login QR with its registration poll, update check).
 * Started with extra settingAction=transfer it opens the add-device flow at once.
 */
public class SettingActivity extends BaseActivity implements SettingContract.View2 {

    @Inject
    SettingPresenter presenter;

    ViewGroup groupsLayout;
    ViewGroup rowsLayout;
    TextView groupTitleTv;
    ScrollView scrollView;
    TextView versionTv;

    private Unbinder unbinder;
    /**
     * Kept so a later showAccountInfo updates the open dialog instead of opening a second one.
     */
    private QrCodeDialog qrDialog;
    /**
     * -1 matches no group, so the first showGroup always builds; refresh sets it back to -1 to
     * rebuild the same group.
     */
    private int currentGroup = -1;

    /**
     * The index here is the group number used by the switch in showGroup; index 3 reaches its
     * default.
     */
    private static final int[] GROUP_TITLES = {R.string.setting_group_network,
            R.string.setting_group_playback, R.string.setting_group_account, R.string.setting_group_system};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The presenter must be injected before attachView is called on it.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        unbinder = ButterKnife.bind(this);
        versionTv.setText(getString(R.string.about2_version, DeviceInfo.getInstance().getVersionName()));
        for (int i = 0; i < GROUP_TITLES.length; i++) {
            final int group = i;
            TextView item = createItem(getString(GROUP_TITLES[i]), null);
            item.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) showGroup(group);
            });
            item.setOnClickListener(v -> showGroup(group));
            groupsLayout.addView(item, itemParams());
        }
        // Rows are built first, so when focus lands on group 0 its listener finds it already
        // current and returns.
        showGroup(0);
        groupsLayout.getChildAt(0).requestFocus();
        if ("transfer".equals(getIntent().getStringExtra("settingAction"))) {
            SubDeviceAuthFlow.start(this, null);
        }
    }

    /** Fills the right column with the rows of one group. */
    private void showGroup(int group) {
        if (group == currentGroup) return;
        currentGroup = group;
        groupTitleTv.setText(GROUP_TITLES[group]);
        rowsLayout.removeAllViews();
        // Rebuilds this group after a dialog changes a value and refocuses the row at the same
        // position: with focus on row 1 (DNS), the rows are rebuilt and row 1 gets focus with its
        // new summary. With no row focused indexOfChild gives -1 and focus is left as is.
        Runnable refresh = () -> {
            int row = rowsLayout.indexOfChild(rowsLayout.getFocusedChild());
            // Clearing it lets the early return above pass for the same group.
            currentGroup = -1;
            showGroup(group);
            if (row >= 0) rowsLayout.getChildAt(row).requestFocus();
        };
        switch (group) {
            case 0:
                // The summaries are read when the rows are built, so only a rebuild shows a
                // changed value.
                addRow(R.string.setting2_api_node, NetworkDialogs.currentNodeLabel(this),
                        () -> NetworkDialogs.showNodeDialog(this, refresh));
                addRow(R.string.setting2_dns, NetworkDialogs.dnsModeLabel(this),
                        () -> NetworkDialogs.showDnsDialog(this, refresh));
                addRow(R.string.logx_title, null,
                        () -> DiagnosticDialog.showExportDialog(this, getPageTitle()));
                break;
            case 1:
                addRow(R.string.dialog_player_type_tips, null, () -> new PlayerSettingDialog2(this, 0).show());
                addRow(R.string.dialog_player_size_tips, null, () -> new PlayerSettingDialog2(this, 1).show());
                addRow(R.string.activity_setting_auto_live, null, () -> new PlayerSettingDialog(this, 0).show());
                break;
            case 2:
                addRow(R.string.setting_row_account, null, () -> new AccountDialog(this).show());
                addRow(R.string.setting_row_login_qr, null, () -> presenter.fetchAccount());
                break;
            default:
                addRow(R.string.setting_row_update, null, () -> presenter.checkUpdate());
                addRow(R.string.setting_row_about, null, () -> new AboutDialog(this).show());
                break;
        }
        // A new group starts at the top even if the previous one was scrolled.
        scrollView.scrollTo(0, 0);
    }

    private void addRow(int titleRes, String summary, Runnable action) {
        TextView row = createItem(getString(titleRes), summary);
        row.setOnClickListener(v -> action.run());
        rowsLayout.addView(row, itemParams());
    }

    private TextView createItem(String title, String summary) {
        TextView item = new TextView(this);
        // The summary is a second line of the same TextView, so each row stays a single focus
        // target.
        item.setText(summary == null ? title : title + "\n" + summary);
        item.setTextColor(0xFFFFFFFF);
        item.setTextSize(18);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(24, 16, 24, 16);
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackgroundResource(R.drawable.setting_item_bg);
        return item;
    }

    private static LinearLayout.LayoutParams itemParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 8;
        return lp;
    }

    @Override
    public void showUpdateDialog(UpdateResponse data) {
        new UpdateDialog(this, data).show();
    }

    @Override
    public void showNoUpdate() {
        showToast(getString(R.string.setting_no_update));
    }

    /** No login QR is needed: this device is a sub device. */
    @Override
    public void onLoginSuccess() {
        ExitDialog.create(this, R.string.auth_sub_title, R.string.auth_sub_tip, R.string.auth_sub_ok).show();
    }

    /** The registration poll was refused: the app starts over from the splash. */
    @Override
    public void onRegisterTimeout() {
        // Dismissing also fires the dialog's dismiss listener, which cancels the poll before the
        // restart.
        if (qrDialog != null && qrDialog.isShowing()) qrDialog.dismiss();
        ServerConfigDialog.restart(this);
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void showChangeKeyResult(ChangeCodeResponse changeCodeResponse) {
        // Does nothing until showAccountInfo has created a dialog.
        if (qrDialog != null) qrDialog.setVerifyCode(changeCodeResponse.getData().getChangeCode());
    }

    /** Shows the login QR for another device; while it is up the registration is polled. */
    @Override
    public void showAccountInfo(ChangeCodeResponse changeCodeResponse) {
        // A refresh from the open dialog updates it in place without starting another poll; only a
        // new dialog starts one.
        if (qrDialog != null && qrDialog.isShowing()) {
            qrDialog.updateResponse(changeCodeResponse);
        } else {
            qrDialog = new QrCodeDialog(this, changeCodeResponse);
            qrDialog.setRefreshListener(() -> presenter.fetchAccount());
            qrDialog.setOnDismissListener(d -> presenter.cancelRegisterCheck());
            qrDialog.show();
            presenter.startRegisterPolling();
        }
        // Runs on both paths, so each login QR answer is followed by a change-key request.
        presenter.changeKey();
    }

    @Override
    protected void onDestroy() {
        // Stops the poll even when the dialog's dismiss listener has not run, and unbinds before
        // super.
        presenter.cancelRegisterCheck();
        if (unbinder != null) unbinder.unbind();
        super.onDestroy();
    }
}
