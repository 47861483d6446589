/*
 * Shows an information card listing the app version, account code, account role, device model,
 * Android release, stored MAC, network label, diagnostic hash and current server line, each added
 * as a row through DialogUtils. onCreate builds every row once. The static helpers getDeviceName
 * and getNetworkLabel compute two of those rows and need no dialog instance. A click on the exit
 * view or on the root area dismisses the dialog, and show() focuses the exit view again on each
 * display.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.setting.NetworkDialogs;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.zenvaria.fairy.util.NetworkProxyBinder;
import com.newsunshine.turbo.R;

public class AboutDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Exit button, kept as a field so show() can focus it again on every display; it stays null
     * until onCreate has run.
     */
    private TextView exitTv;

    public AboutDialog(Context context) {
        super(context);
    }

    /**
     * Any exception counts as "not connected", including the NullPointerException raised when cm
     * is null. A null NetworkInfo for a type this device lacks also gives false.
     */
    private static boolean isNetworkConnected(ConnectivityManager cm, int type) {
        try {
            NetworkInfo info = cm.getNetworkInfo(type);
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Drops the manufacturer when the model already starts with it, ignoring case. Example: "Acme"
     * with "X1" gives "Acme X1", but "Acme" with "acme X1" gives just "acme X1". A null or blank
     * manufacturer gives the model alone.
     */
    public static String getDeviceName() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        return (m.length() == 0 || model.toLowerCase().startsWith(m.toLowerCase()))
                ? model : m + " " + model;
    }

    /**
     * Checks ethernet, then Wi-Fi, then mobile, and the first connected type wins. Otherwise it
     * falls back to the active network, where any connected type other than Wi-Fi is labelled
     * ethernet. Any exception while querying leaves the "none" label in place.
     */
    public static String getNetworkLabel(Context ctx) {
        String base = ctx.getString(R.string.about2_net_none);
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (isNetworkConnected(cm, ConnectivityManager.TYPE_ETHERNET)) {
                base = ctx.getString(R.string.about2_net_ethernet);
            } else if (isNetworkConnected(cm, ConnectivityManager.TYPE_WIFI)) {
                base = "Wi-Fi";
            } else if (isNetworkConnected(cm, ConnectivityManager.TYPE_MOBILE)) {
                base = ctx.getString(R.string.about2_net_mobile);
            } else {
                NetworkInfo active = cm.getActiveNetworkInfo();
                if (active != null && active.isConnected()) {
                    base = active.getType() == ConnectivityManager.TYPE_WIFI
                            ? "Wi-Fi" : ctx.getString(R.string.about2_net_ethernet);
                }
            }
        } catch (Throwable ignore) {
        }
        // The VPN suffix is added only when a VPN interface exists. Example: Wi-Fi with the proxy
        // disabled gives "Wi-Fi · VPN". With the proxy enabled, usesVpn() chooses between the
        // "through" and "direct" strings.
        if (NetworkProxyBinder.hasVpnInterface(ctx)) {
            if (!NetworkProxyBinder.isProxyEnabled(ctx)) {
                base += " · VPN";
            } else if (NetworkProxyBinder.usesVpn()) {
                base += " · " + ctx.getString(R.string.about2_vpn_through);
            } else {
                base += " · " + ctx.getString(R.string.about2_vpn_direct);
            }
        }
        return base;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_about);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // A dim amount of zero leaves the screen behind the card undimmed.
            getWindow().setDimAmount(0f);
        }
        Context ctx = getContext();

        exitTv = findViewById(R.id.dialog_about_exit_ftv);
        TextView versionTv = findViewById(R.id.dialog_about_version_tv);
        // The fixed suffix is appended to the version name, and the result is formatted into the
        // about2_version string.
        String appVer = DeviceInfo.getInstance().getVersionName() + " (b40)";
        versionTv.setText(ctx.getString(R.string.about2_version, appVer));

        LinearLayout info = findViewById(R.id.dialog_about_info_ll);
        DialogUtils.styleContainer(info);
        // The account code row reads the "accessToken" preference and shows an empty value when it
        // is absent.
        DialogUtils.addInfoRow(info, ctx.getString(R.string.about2_code),
                SpUtils.getInstance().getStringOr("accessToken", ""));
        DialogUtils.addInfoRow(info, ctx.getString(R.string.auth_role_label),
                ctx.getString(com.zenvaria.dal.prefs.AuthRole.isSubAccount()
                        ? R.string.auth_role_sub_long : R.string.auth_role_main_long));
        DialogUtils.addInfoRow(info, ctx.getString(R.string.about2_model), getDeviceName());
        DialogUtils.addInfoRow(info, ctx.getString(R.string.about2_system), "Android " + Build.VERSION.RELEASE);
        DialogUtils.addInfoRow(info, ctx.getString(R.string.account_label_mac),
                DeviceIdUtils.getStoredAuthMac(ctx));
        DialogUtils.addInfoRow(info, ctx.getString(R.string.about2_network), getNetworkLabel(ctx));
        DialogUtils.addInfoRow(info, ctx.getString(R.string.diag_id_label),
                DiagnosticInfoProvider.computeDeviceHash(ctx));

        // With a custom server, the row joins elements 1 and 2 of parseServerUrl's result with a
        // colon, leaving the colon out when element 2 is empty. Example: {_, "host", "8080"} gives
        // "host:8080". Without a custom server, the row shows the current node label.
        String lineText;
        if (ServerUrls.hasCustomServer()) {
            String[] parts = ServerUrls.parseServerUrl(ServerUrls.getCustomServerBase());
            lineText = parts[1] + (parts[2].isEmpty() ? "" : ":" + parts[2]);
        } else {
            lineText = NetworkDialogs.currentNodeLabel(ctx);
        }
        DialogUtils.addInfoRow(info, ctx.getString(R.string.about2_line), lineText);

        // The exit view and the root area share this listener, so either click dismisses the
        // dialog.
        exitTv.setOnClickListener(this);
        exitTv.setOnFocusChangeListener(DialogUtils.SCALE_ON_FOCUS);

        // Clicking the root area also dismisses the dialog
        View root = findViewById(R.id.dialog_about_root);
        if (root != null) root.setOnClickListener(this);

        // The card animates in, then the exit view takes focus so remote-control navigation starts
        // there.
        DialogUtils.fadeScaleIn(findViewById(R.id.dialog_about_card));
        exitTv.requestFocus();
    }

    @Override
    public void show() {
        super.show();
        if (exitTv != null) {
            exitTv.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }
}
