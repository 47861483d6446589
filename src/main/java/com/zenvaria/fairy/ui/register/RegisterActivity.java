/*
 * Authorizes this device with either a numeric code of up to 17 digits or a verification code of
 * exactly 6 digits. The code can be typed on the on-screen keypad or hardware number keys, taken
 * from a scanned transfer link, replaced by quick login, or, on TV, sent from a phone that opens a
 * page served by a local PhoneInputServer shown as a QR code. Every input ends in a call on the
 * injected RegisterPresenter, which reports back through the viewer methods: showToast, showError,
 * setButtonEnabled, setProgressVisible, showLoading and setRegisterVisible. The verifyMode flag
 * sets the length limit and the mode of the phone page. pendingRequestId tracks the single phone
 * upload still waiting for an answer; success, a toast, a 25-second timeout or a newer upload
 * settles it. onDestroy stops the phone server, delaying the stop by 5 seconds when a result went
 * out in the last 3 seconds.
 */
package com.zenvaria.fairy.ui.register;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import android.support.annotation.Nullable;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.ui.account.AccountDialog;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.dialog.LanguageDialog;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.fairy.util.DeviceModeUtil;
import com.zenvaria.fairy.util.FastClickUtil;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.zenvaria.fairy.ui.dialog.QrCodeDialog;
import com.zenvaria.fairy.zxing.android.CaptureActivity;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import java.nio.charset.Charset;

import javax.inject.Inject;

public class RegisterActivity extends BaseActivity implements RegisterContract.RegisterViewer,
    View.OnFocusChangeListener {

    public static final String TAG = "RegisterActivity";
    /**
     * Extra keys under which CaptureActivity returns its result; onActivityResult reads the text
     * content and passes it to handleScanResult.
     */
    private static final String CODED_CONTENT_KEY = "codedContent"; // 二维码内容
    private static final String CODED_BITMAP_KEY = "codedBitmap";


    /**
     * ButterKnife fills these views in onCreate, so they are null until bind runs and must not be
     * touched before it.
     */
    @BindView(R.id.activity_register_id_tv)
    ZuiTextView idTv;
    @BindView(R.id.activity_register_qr_tv)
    ZuiTextView scanTv;
    @BindView(R.id.activity_register_num_tv)
    ZuiTextView numTv;
    @BindView(R.id.activity_register_mac_tv)
    ZuiTextView macTv;
    @BindView(R.id.activity_register_verify_code)
    ZuiTextView verifyCodeTv;
    @BindView(R.id.activity_quick_login)
    ZuiTextView quickLoginTv;
    /**
     * Filled by createViewerComponent().inject in onCreate; attachView then lets the presenter
     * call the viewer methods below.
     */
    @Inject
    RegisterPresenter presenter;
    private TextView codeTabTv;
    private TextView verifyTabTv;
    /**
     * False means code entry of at most 17 digits, true means a verification code of exactly 6;
     * change it only through setVerifyMode so the tabs, hint, input and phone page stay in step.
     */
    private boolean verifyMode;
    /**
     * Holds the auth-lost text or the last non-empty toast; RegisterPageHelper reads it through a
     * supplier, so it always gets the latest value.
     */
    private String authLostMessage;
    /**
     * Non-null only on TV after the QR panel was built, and only until onDestroy; every
     * phone-related method returns early when it is null.
     */
    private PhoneInputServer localServer;
    /**
     * Holds the whole card rather than the image; once set, it stops showLocalQrCode from building
     * a second panel.
     */
    private View qrView;
    private TextView phoneStatusTv;
    /**
     * -1 means no phone upload is waiting; any value of 0 or more is the request id that still
     * needs a setResult answer.
     */
    private int pendingRequestId = -1;
    private static final long TIMEOUT_MS = 25000L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so showTransferDialog can refuse a second copy, showError can put failures inside it,
     * and onDestroy can dismiss it.
     */
    private MovedDeviceDialog transferDialog;
    /**
     * Comes from the boolean intent extra "haha" and switches the screen into the take-back flow;
     * quickLogin comes from the "quick_Login" preference.
     */
    boolean scanMode;
    boolean quickLogin;
    /** 上次向手机回报结果的时刻（uptimeMillis），用于退出时延迟停服。 */
    private long lastQrRefreshTime;
    /**
     * Used as a supplier, so the message is read when called rather than when passed; later toasts
     * are therefore seen.
     */
    private String getAuthLostMessage(){
        return authLostMessage;
    }
    /**
     * The limit for the keypad, the number keys and phone uploads: in code mode an 18th digit is
     * ignored or rejected, and in verify mode a 7th is.
     */
    private int getMaxCodeLength() {
        return verifyMode ? 6 : 17;
    }

    /**
     * Puts a focus listener on every key so focused keys scale up, fills the MAC and ID labels,
     * then picks one of three layouts: take-back, plain code entry or quick login.
     */
    private void initViews() {
        findViewById(R.id.activity_register_num_0).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_1).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_2).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_3).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_4).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_5).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_6).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_7).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_8).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_9).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_del).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_num_ok).setOnFocusChangeListener(this);
        findViewById(R.id.activity_register_qr_tv).setOnFocusChangeListener(this);
        findViewById(R.id.activity_quick_login).setOnFocusChangeListener(this);
        verifyCodeTv.setOnFocusChangeListener(this);
        // setVerifyMode(false) runs inside this; verifyMode is already false at that point, so it
        // only sets the hint and tab selection and does not clear numTv.
        setupTabs();
        macTv.setText("MAC:" + DeviceUtils.getMacAddress());
        idTv.setText("ID:" + DeviceInfo.getInstance().getDeviceUniqueId());
        // 电视端不显示扫码入口
        scanTv.setVisibility(DeviceModeUtil.isTv(this) ? View.GONE : View.VISIBLE);
        if (scanMode) {
            scanTv.setVisibility(View.VISIBLE);
            scanTv.setText(getString(R.string.moved_take_back));
            setQuickLoginVisible(false);
            findViewById(R.id.activity_register_num_1).requestFocus();
            // Posting defers the dialog until the current message has finished, so it opens after
            // onCreate completes rather than inside it.
            scanTv.post(new Runnable() {
                @Override
                public void run() {
                    showTransferDialog();
                }
            });
        } else if(!quickLogin){
            setQuickLoginVisible(false);
            findViewById(R.id.activity_register_num_1).requestFocus();
        } else {
            // Quick login hides the code input, keypad and scan button; setRegisterVisible(false)
            // shows them again if the presenter turns quick login down.
            presenter.queryQuickLogin();
            setQuickLoginVisible(true);
            findViewById(R.id.rl_input_code).setVisibility(View.GONE);
            findViewById(R.id.ll_number_ley).setVisibility(View.GONE);
            findViewById(R.id.activity_register_qr_tv).setVisibility(View.GONE);
            quickLoginTv.requestFocus();
        }
    }

    /** 手机把授权码发到本机时回调。 */
    private void onPhoneReceived(final int requestId, byte[] contentBytes) {
        if (isFinishing() || localServer == null) {
            return;
        }
        String value = new String(contentBytes, Charset.forName("UTF-8")).replaceAll("\\D", "");
        if (value.length() == 0) {
            localServer.setResult(requestId, false, getString(R.string.register_phone_bad));
            return;
        }
        // 验证码输入模式必须精确 6 位
        if (verifyMode && value.length() != 6) {
            localServer.setResult(requestId, false, getString(R.string.register_phone_need6));
            return;
        }
        // 输入长度上限：码 17、验证码 6
        if (value.length() > getMaxCodeLength()) {
            localServer.setResult(requestId, false, getString(R.string.register_phone_too_long));
            return;
        }
        // Only one upload may wait at a time, so an older one still pending is answered as a
        // failure before the new id replaces it.
        if (pendingRequestId >= 0) {
            localServer.setResult(pendingRequestId, false, getString(R.string.register_phone_fail_generic));
        }
        pendingRequestId = requestId;
        // 超时兜底：presenter 不回调就按失败结算，不让手机端空等
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (pendingRequestId == requestId) {
                    reportPhoneResult(false, getString(R.string.register_phone_fail_generic));
                }
            }
        }, TIMEOUT_MS);
        // The digits are shown in numTv before submission, and the verify path passes the current
        // time in milliseconds as a string.
        numTv.setText(value);
        setStatusText(getString(R.string.register_phone_got), true);
        if (verifyMode) {
            presenter.verifyCode(value, System.currentTimeMillis() + "");
        } else {
            presenter.register(value);
        }
    }

    /**
     * Does nothing when no upload is pending, so a success that follows a failure toast, or two
     * success callbacks in a row, answer the phone only once. The time of the answer is saved for
     * onDestroy's delayed stop.
     */
    private void reportPhoneResult(boolean ok, String message) {
        if (pendingRequestId < 0 || localServer == null) {
            return;
        }
        localServer.setResult(pendingRequestId, ok, message);
        pendingRequestId = -1;
        lastQrRefreshTime = SystemClock.uptimeMillis();  // 记下回报时刻，供退出时延迟停服
        setStatusText(message, ok);
    }

    /**
     * dpToPx converts the size to pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
     * it twice.
     */
    private TextView createStatusView(int sizeDp, int color) {
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));
        view.setTextColor(color);
        return view;
    }

    /**
     * Does nothing before showLocalQrCode creates the status view; a success gets a leading dot
     * and green text, anything else translucent white.
     */
    private void setStatusText(String message, boolean ok) {
        if (phoneStatusTv == null) {
            return;
        }
        phoneStatusTv.setText((ok ? "● " : "") + message);
        phoneStatusTv.setTextColor(ok ? 0xFF4ADE80 : 0x73FFFFFF);
    }

    /**
     * The surrounding box may be missing from the layout and is null-checked; quickLoginTv is
     * bound by ButterKnife and is used directly.
     */
    private void setQuickLoginVisible(boolean visible) {
        quickLoginTv.setVisibility(visible ? View.VISIBLE : View.GONE);
        View box = findViewById(R.id.register2_quick_box);
        if (box != null) {
            box.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The tabs may be missing from the layout, and then no tab logic is set up. Both click and
     * focus select a mode, so moving D-pad focus onto a tab is enough to switch.
     */
    private void setupTabs() {
        codeTabTv = findViewById(R.id.register2_tab_code);
        verifyTabTv = findViewById(R.id.register2_tab_verify);
        if (codeTabTv == null || verifyTabTv == null) {
            return;
        }
        TextView[] tabs = new TextView[]{codeTabTv, verifyTabTv};
        for (TextView tab : tabs) {
            tab.setBackgroundDrawable(createTabBackground());
            tab.setTextColor(createTabTextColors());
            tab.setClickable(true);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVerifyMode(view == verifyTabTv);
                }
            });
            tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        setVerifyMode(view == verifyTabTv);
                    }
                }
            });
        }
        // The screen always starts in code-entry mode.
        setVerifyMode(false);

        TextView unauthBtn = findViewById(R.id.register2_tab_unauth);
        if (unauthBtn != null) {
            unauthBtn.setBackgroundDrawable(createTabBackground());
            unauthBtn.setTextColor(createTabTextColors());
            unauthBtn.setClickable(true);
            unauthBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AccountDialog.show2(RegisterActivity.this, 2, -1L, 0L, new AccountDialog.AccountCallback() {
                        @Override public void onUnlocked(String newCode) {
                            // The dialog callback can arrive after the activity has started
                            // finishing, so nothing is touched then.
                            if (isFinishing()) return;
                            // The mode switches before the text is set, because a mode change
                            // clears numTv and would wipe newCode.
                            setVerifyMode(false);
                            numTv.setText(newCode);
                            codeTabTv.requestFocus();
                            showToast(getString(R.string.acct_unauth_done));
                        }
                    });
                }
            });
        }
    }

    /**
     * changed is computed before the assignment, so the phone page is refreshed and the input
     * cleared only on a real switch; repeated focus events on the same tab keep the typed digits.
     */
    private void setVerifyMode(boolean enabled) {
        boolean changed = verifyMode != enabled;
        verifyMode = enabled;
        if (codeTabTv != null && verifyTabTv != null) {
            codeTabTv.setSelected(!enabled);
            verifyTabTv.setSelected(enabled);
        }
        if (changed) {// 模式变化时刷新手机端页面
            refreshQrCode();
        }
        numTv.setHint(enabled ? R.string.register3_hint_verify : R.string.register2_hint);
        if (changed) {
            numTv.setText("");
        }
    }

    /** 电视端在登录页左侧展示二维码，起本地收码服务。 */
    private void showLocalQrCode() {
        if (!DeviceModeUtil.isTv(this) || qrView != null) {
            return;          // 仅 TV
        }
        ViewGroup left = findViewById(R.id.register2_left);
        if (left == null) {
            return;
        }
        String appName = getString(R.string.app_name);
        localServer = new PhoneInputServer(appName, new PhoneInputServer.PhoneInputListener() {
            @Override
            public void onSearch(String query) {
            }
            @Override
            public void onIndexOpened() {
                setStatusText(getString(R.string.register_phone_connected), true);
            }
        });
        // The page is installed before start() begins serving, so the phone gets the page for the
        // current mode on its first request.
        refreshQrCode();// 加载手机端页面
        localServer.setUploadHandler(new PhoneInputServer.UploadListener() {
            @Override public void onUpload(int requestId, String filename, byte[] data) {
                onPhoneReceived(requestId, data);
            }
        }, 64);
        String url = localServer.start();
        Bitmap bmp = url == null ? null : QrCodeDialog.createQrBitmap(url, ImageViewUtils.dpToPx(170), ImageViewUtils.dpToPx(170), null);
        if (bmp == null) {// 二维码生成失败则停掉服务器
            localServer.stop();
            localServer = null;
            return;
        }
        // 左侧面板：玻璃卡 [白底二维码] + [引导文案] + [状态]
        int pad = ImageViewUtils.dpToPx(4);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x14FFFFFF, 20));
        card.setPadding(pad * 6, pad * 5, pad * 6, pad * 5);

        FrameLayout qrFrame = new FrameLayout(this);
        qrFrame.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFFFFFFFF, 10));
        int qrPad = pad * 2;
        qrFrame.setPadding(qrPad, qrPad, qrPad, qrPad);
        ImageView qrView = new ImageView(this);
        qrView.setScaleType(ImageView.ScaleType.FIT_XY);
        qrView.setImageBitmap(bmp);
        qrFrame.addView(qrView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(qrFrame, new LinearLayout.LayoutParams(pad * 45, pad * 45));

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the QR frame and
        // margin.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = pad * 7;
        card.addView(textCol, textParams);

        TextView title = createStatusView(28, 0xFFFFFFFF);
        title.getPaint().setFakeBoldText(true);
        title.setText(R.string.register_phone_title);
        textCol.addView(title);
        TextView sub = createStatusView(22, 0x99FFFFFF);
        sub.setLineSpacing(pad, 1.0f);
        sub.setText(R.string.register_phone_sub);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = qrPad;
        textCol.addView(sub, subParams);
        // From here on setStatusText has a view to write to; before this it returns early.
        phoneStatusTv = createStatusView(22, 0x73FFFFFF);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = pad * 3;
        textCol.addView(phoneStatusTv, statusParams);
        setStatusText(getString(R.string.register_phone_wait), false);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.topMargin = pad * 8;
        left.addView(card, cardParams);
        // The field is qualified because a local ImageView has the same name; storing the card
        // here is what stops a later call from building the panel again.
        this.qrView = card;
    }

    /**
     * Opens only if the activity is not finishing and no transfer dialog is showing. Take back
     * asks the presenter to recall the authorization, cancel finishes the activity, and new code
     * moves focus to the keypad.
     */
    private void showTransferDialog() {
        if (isFinishing() || transferDialog != null && transferDialog.isShowing()) {
            return;
        }
        transferDialog = new MovedDeviceDialog(this, new MovedDeviceDialog.TakeBackListener() {
            @Override
            public void onTakeBack() {
                OperationLog.logTap("收回授权");
                presenter.takeBackAuth();//收回授权
            }

            @Override
            public void onCancel() {
                //退出
                OperationLog.logTap("退出（授权已转移）");
                finish();
            }

            @Override
            public void onNewCode() {
                //输入新的授权码
                OperationLog.logTap("输入新授权码");
                findViewById(R.id.activity_register_num_1).requestFocus();
            }
        });
        transferDialog.show();
        OperationLog.logOpen("授权已转移提示");
    }

    /**
     * An authLostCode of 0 in the intent means nothing was lost, and the take-back flow skips
     * this. A saved accessToken of 1 to 17 digits is put back into the input, except under quick
     * login.
     */
    private void checkAuthLost() {
        int authLostCode = getIntent().getIntExtra("authLostCode", 0);
        if (authLostCode != 0 && !scanMode)
        {
            String code = SpUtils.getInstance().getStringOr("accessToken", "");
            if(!quickLogin && code != null && code.matches("\\d{1,17}"))
                numTv.setText(code);
            // Only this value selects the expired message; any other non-zero code selects the
            // unbound one.
            int messageResId = (authLostCode == 664543)
                ? R.string.login_lost_expired : R.string.login_lost_unbound;
            // Built as title, full-width colon, message, then the code in full-width brackets;
            // showToast may overwrite it later.
            authLostMessage = getString(R.string.login_lost_title) + "："
                + getString(messageResId) + "（" + authLostCode + "）";
            ExitDialog.create(this, R.string.login_lost_title, messageResId, R.string.login_lost_ok).show();
        }
    }

    /** 输入方式切换按钮的背景。 */
    private static android.graphics.drawable.Drawable createTabBackground() {
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        int accent = ImageViewUtils.colorAccent;
        int width = 4;
        int radius = 31;
        bg.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected}, ImageViewUtils.createStrokedBackground(accent, 0xEBFFFFFF, width, radius));
        bg.addState(new int[]{android.R.attr.state_focused}, ImageViewUtils.createStrokedBackground(0x33FFFFFF, accent, width, radius));
        bg.addState(new int[]{android.R.attr.state_selected}, ImageViewUtils.createRoundedBackground(accent, radius));
        bg.addState(new int[]{}, ImageViewUtils.createStrokedBackground(0x14FFFFFF, 0x33FFFFFF, 2, radius));
        return bg;
    }

    /** 切换按钮的文字颜色。 */
    private static android.content.res.ColorStateList createTabTextColors() {
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
        int[] colors = new int[]{ImageViewUtils.colorSurfaceHigh, 0xD9FFFFFF};
        return new android.content.res.ColorStateList(states, colors);
    }

    /**
     * Reloads code.html on each call and replaces {{MODE}} with "verify" or "code", so the phone
     * page asks for the kind of input the screen expects; if the page fails to load, the server
     * keeps its previous HTML.
     */
    private void refreshQrCode() {
        if (localServer == null) {
            return;
        }
        String page = PhoneInputServer.loadPage(this, "code.html",
            getString(R.string.app_name));
        if (page != null) {
            localServer.setCustomHtml(page.replace("{{MODE}}", verifyMode ? "verify" : "code"));
        }
    }

    /**
     * Saves the authorized flag read later by showLoading. If checkFirstInit is true it goes
     * straight to the splash screen; otherwise the user picks a language first, and the locale is
     * applied before moving on.
     */
    private void onLoginSuccess() {
        SpUtils.getInstance().putBoolean("isok", true);
        if (LocaleManager.checkFirstInit(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            LanguageDialog dialog = new LanguageDialog(this);
            dialog.setLanguageChangeListener(new LanguageDialog.LanguageChangeListener() {
                @Override
                public void onLanguageChanged() {
                    saveDeviceInfo();
                    startActivity(new Intent(RegisterActivity.this, SplashActivity.class));
                    finish();
                }
            });
            dialog.show();
        }
    }

    private void saveDeviceInfo() {
        LocaleManager.updateLocale(this, LocaleManager.getUserLocale(this));
    }


    /**
     * Request code 1122 is the one onActivityResult checks for.
     */
    public void openScanner() {
        Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 1122);
    }

    //二维码扫描内容
    public void handleScanResult(String url) {
        if (url == null) {
            return;
        }
        url = url.trim();
        if (url.equals("")) {
            return;
        }

        String urlParameter = "";
        String[] params = url.split("\\?");
        if (params.length == 1) {
            return;
        }
        String[] items = params[1].split("&");
        String changeCode = "";
        for (String kv : items) {
            String[] itemkv = kv.split("=");
            if (itemkv.length < 2) continue;
            if ("changeCode".equals(itemkv[0])) {
                changeCode = itemkv[1];
            } else {
                urlParameter = itemkv[1];
            }
        }
        presenter.changeDevice(changeCode, urlParameter);

    }

    /**
     * Each non-empty message is kept for the auth-lost supplier and, if a phone upload is pending,
     * sent to the phone as its failure reason.
     */
    @Override
    public void showToast(String message) {
        super.showToast(message);
        if (message != null && message.length() > 0) {
            authLostMessage = message;
        }
        if (pendingRequestId >= 0 && message != null && message.length() > 0) {
            reportPhoneResult(false, message);
        }
    }

    /**
     * While the transfer dialog is open the error appears inside it; otherwise it goes through
     * showToast, which also fails a pending phone upload.
     */
    @Override
    public void showError(String message) {
        OperationLog.logTapDetail("收回授权", "没成功 " + message);
        if (transferDialog != null && transferDialog.isShowing()) {
            transferDialog.showFailure(message);
        } else {
            showToast(message);
        }
    }

    /**
     * Leaves this screen either for the main screen, once the authorized flag is set, or for a
     * fresh RegisterActivity, and finishes this instance.
     */
    @Override
    public void showLoading() {
        if (SpUtils.getInstance().getBoolean("isok")) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, RegisterActivity.class));
        }
        finish();
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        if (enabled) {
            // 验码成功 → 通知手机成功
            reportPhoneResult(true, getString(R.string.register_phone_ok));
            onLoginSuccess();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (visible) {
            // 验码成功 → 通知手机成功
            reportPhoneResult(true, getString(R.string.register_phone_ok));
            onLoginSuccess();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //处理扫描结果
        if (requestCode == 1122) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }

                String content = data.getStringExtra(CODED_CONTENT_KEY);
                Bitmap bitmap = data.getParcelableExtra(CODED_BITMAP_KEY);
                handleScanResult(content);
                XLog.info("qrscan", "xRequest 解析结果:" + content);
            }
        }
    }

    @OnClick({R.id.activity_register_num_0, R.id.activity_register_num_1, R.id.activity_register_num_2, R.id.activity_register_num_3, R.id.activity_register_num_4, R.id.activity_register_num_5, R.id.activity_register_num_6, R.id.activity_register_num_7, R.id.activity_register_num_8, R.id.activity_register_num_9, R.id.activity_register_num_del, R.id.activity_register_num_ok, R.id.activity_register_qr_tv, R.id.activity_quick_login, R.id.activity_register_verify_code})
    public void onClick(View view) {

        if (view.getId() == R.id.activity_quick_login
            || view.getId() == R.id.activity_register_verify_code
            || view.getId() == R.id.activity_register_num_ok
            || view.getId() == R.id.activity_register_qr_tv) {
            if (FastClickUtil.isFastClick())
                return;
        }
        // On a device detected as a phone, touch mode decides the flag; on other devices any
        // non-TV device counts as a phone.
        if (DeviceModeUtil.isAutoDetectedPhone(this)) {
            FairyApplication.setIsPhone(view.isInTouchMode());
        } else {
            FairyApplication.setIsPhone(!DeviceModeUtil.isTv(this));
        }
        if (view.getId() == R.id.activity_register_qr_tv) {
            if(scanMode){
                showTransferDialog();
            } else {
                // The scanner opens here only when camera permission is already granted; otherwise
                // permission is requested with code 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    openScanner();
                }
            }
            return;
        }
        if (view.getId() == R.id.activity_quick_login) {
            presenter.quickLogin();
            return;
        }
        if (view.getId() == R.id.activity_register_verify_code) {
            // Submits whatever is in numTv, without the 6-digit check the OK key applies in verify
            // mode.
            presenter.verifyCode(numTv.getText().toString(), System.currentTimeMillis() + "");
            return;
        }
        String code = numTv.getText().toString();

        // Delete and OK act only on non-empty input; with an empty field they fall through to the
        // digit switch, match no case, and do nothing.
        if (code.length() >= 1 && view.getId() == R.id.activity_register_num_del || code.length() >= 1 && view.getId() == R.id.activity_register_num_ok) {
            if (view.getId() == R.id.activity_register_num_del) {
                numTv.setText(code.substring(0, code.length() - 1));
            } else {
                // In code mode any non-empty length is submitted. In verify mode exactly 6 digits
                // are needed, so "12345" only shows a toast, which also fails a pending phone
                // upload.
                if (!verifyMode) {
                    presenter.register(numTv.getText().toString());
                } else if (numTv.getText().length() != 6) {
                    showToast(getString(R.string.register3_need_6));
                } else {
                    presenter.verifyCode(numTv.getText().toString(), System.currentTimeMillis() + "");

                }
            }
            return;
        }

        // Appends a digit only below the limit: in verify mode "123456" has length 6, which is not
        // under 6, so further digits are ignored.
        if (code.length() < getMaxCodeLength()) {
            switch (view.getId()) {
                case R.id.activity_register_num_1:
                    numTv.setText(String.format("%s1", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_2:
                    numTv.setText(String.format("%s2", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_3:
                    numTv.setText(String.format("%s3", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_4:
                    numTv.setText(String.format("%s4", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_5:
                    numTv.setText(String.format("%s5", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_6:
                    numTv.setText(String.format("%s6", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_7:
                    numTv.setText(String.format("%s7", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_8:
                    numTv.setText(String.format("%s8", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_9:
                    numTv.setText(String.format("%s9", numTv.getText().toString()));
                    break;
                case R.id.activity_register_num_0:
                    numTv.setText(String.format("%s0", numTv.getText().toString()));
                    break;
            }
        }
    }

    /**
     * The order matters. Views are bound and the presenter attached before initViews, since the
     * quick-login branch calls it. The flags are read before initViews and checkAuthLost, which
     * depend on them. The phone server starts only without quick login, because
     * setRegisterVisible(false) starts it later in that case.
     */
    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        createViewerComponent().inject(this);
        presenter.attachView(this);
        scanMode = getIntent().getBooleanExtra("haha",false);
        quickLogin = SpUtils.getInstance().getBooleanOr("quick_Login",false);
        AuthState.reset();
        initViews();
        checkAuthLost();
        if(!quickLogin){
            showLocalQrCode();  // 起手机输入服务器 + 渲染二维码，失败则不显示
        }
        // A lambda is passed instead of a string, so the helper gets the message as it stands when
        // it asks.
        RegisterPageHelper.show3(this,() -> getAuthLostMessage());

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window does not outlive the
        // activity.
        if (transferDialog != null && transferDialog.isShowing()) {
            transferDialog.dismiss();
        }
        // This also drops any pending phone timeouts, so none of them runs after the activity is
        // gone.
        mainHandler.removeCallbacksAndMessages(null);
        final PhoneInputServer server = localServer;
        // localServer is cleared before stopping, so late upload callbacks see null and return at
        // once.
        localServer = null;
        if (server != null) {
            long sinceQr = SystemClock.uptimeMillis() - lastQrRefreshTime;
            // If a result went out less than 3 s ago, the stop waits 5 s so the phone can finish
            // reading the answer. lastQrRefreshTime starts at 0, so without a report the
            // difference is uptime and the stop is normally immediate.
            if (sinceQr < 3000L) {
                // 3 秒内刚向手机回报过结果：不立刻关服务器，让手机端收完响应再释放
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        server.stop();
                    }
                }, 5000L);
            } else {
                server.stop();
            }
        }
        super.onDestroy();
    }

    /** 获得焦点时放大。 */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.08f : 1.0f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
    }
    //让数字手机和键盘都可以点击
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//点击数字键盘会自动输入数字
        String code = numTv.getText().toString();
        if(code.length() < getMaxCodeLength()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                    numTv.setText(String.format("%s1", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_2:
                    numTv.setText(String.format("%s2", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_3:
                    numTv.setText(String.format("%s3", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_4:
                    numTv.setText(String.format("%s4", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_5:
                    numTv.setText(String.format("%s5", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_6:
                    numTv.setText(String.format("%s6", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_7:
                    numTv.setText(String.format("%s7", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_8:
                    numTv.setText(String.format("%s8", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_9:
                    numTv.setText(String.format("%s9", numTv.getText().toString()));
                    break;
                case KeyEvent.KEYCODE_0:
                    numTv.setText(String.format("%s0", numTv.getText().toString()));
                    break;
                default:
                    break;
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {//申请权限结果回调
    switch (requestCode) {
        case 111:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    macTv.setText("MAC:" + DeviceUtils.getMacAddress());
                }
            }
            break;

        default:
            break;
    }
}

    @Override
    public void setRegisterVisible(boolean show) {
        if(show){

        } else {
            SpUtils.getInstance().putBoolean("quick_Login",false);
            quickLogin = false;
            showLocalQrCode();
            findViewById(R.id.rl_input_code).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_number_ley).setVisibility(View.VISIBLE);
            scanTv.setVisibility(DeviceModeUtil.isTv(this) ? View.GONE : View.VISIBLE);
            setQuickLoginVisible(false);
            findViewById(R.id.activity_register_num_1).requestFocus();
        }
    }

}
