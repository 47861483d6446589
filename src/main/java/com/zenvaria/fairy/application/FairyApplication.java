/*
 * Application subclass that sets up each of the app's processes in onCreate. The p2p process only
 * initializes the network proxy binder and then returns. Other processes set up the skin, the
 * network binder, TLS, DNS, API failover and RxJava error handling. The main process also builds
 * the DI components, diagnostics, HTTP interceptors, player preferences, image loading and node
 * tests. Every non-p2p process ends by switching off the analytics SDK's crash capture and
 * installing CrashHandler. instance is set first in onCreate and is how CrashHandler reaches the
 * application.
 */
package com.zenvaria.fairy.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import android.support.annotation.NonNull;
import app.config.AppConfig;
import app.net.intercept.DeviceInfoInterceptor;
import app.net.intercept.HeaderInterceptor;
import app.net.intercept.SortedParamsInterceptor;
import app.net.intercept.ResponseLogInterceptor;
import app.player.PlayerType;
import app.player.RenderType;
import app.player.ScaleMode;
import app.schedule.Schedulers;

import com.drarilin.android.ForceTV;
import com.zenvaria.bll.application.AppContext;
import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.dal.http.update.UpdateChecker;
import com.zenvaria.dal.http.webapi.ApiFailoverInterceptor;
import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.inject.app.AppComponent;
import com.zenvaria.fairy.inject.app.AppModule;
import com.zenvaria.fairy.inject.app.DaggerAppComponent;
import com.zenvaria.fairy.inject.user.DaggerUserComponent;
import com.zenvaria.fairy.inject.user.UserComponent;
import com.zenvaria.fairy.ui.player.PlayerDecoderSettings;
import com.zenvaria.fairy.ui.setting.NetworkDialogs;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.util.AnalyticsHelper;
import com.zenvaria.fairy.util.ErrorMessages;
import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.zenvaria.fairy.util.Diagnostics;
import com.zenvaria.fairy.util.MainThreadWatchdog;
import com.zenvaria.fairy.util.NetProbe;
import com.zenvaria.fairy.util.NetworkProxyBinder;
import com.zenvaria.fairy.util.NetworkSetup;
import com.zenvaria.fairy.util.PlayerTypeUtil;
import com.zenvaria.fairy.util.ProcessUtil;
import com.zenvaria.fairy.util.ScreenScaler;
import com.zenvaria.fairy.util.net.GlideOkHttpSetup;
import com.zenvaria.support.request.LegacyTlsCompat;
import com.zenvaria.support.request.XHttpManager;
import com.zenvaria.support.request.net.AppDns;
import com.zenvaria.support.request.net.NetHooks;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.DiagnosticUploader;
import com.zenvaria.support.util.StatsReporter;
import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.xlog.FileLogSink;
import com.zenvaria.support.xlog.XLog;
import com.zenvaria.xplayer.PlayerManager;
import com.zenvaria.xplayer.audio.AudioCapabilitiesCache;
import com.zenvaria.xplayer.audio.AudioSettings;
import com.zenvaria.xplayer.options.PlayerOptions;
import com.zenvaria.xplayer.subtitle.SubtitleConfig;
import com.newsunshine.turbo.R;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * description: app入口
 */
public class FairyApplication extends Application {
    public static int port = 32400;

    /**
     * Built only in initComponents, so only in the main process; loadDefaultSource and setUser
     * need it non-null.
     */
    public AppComponent appComponent;
    public UserComponent userComponent;
    public Context context;

    public static final String KEY_VOLUME_LEVELER = "volumeLeveler";
    public static final String KEY_EMBEDDED_SUBTITLE_ENABLED = "embeddedSubtitleEnabled";
    public static final String KEY_EMBEDDED_SUBTITLE_LANGUAGE = "embeddedSubtitleLanguage";
    /**
     * Marks the one-time aspect reset in applyPlayerPrefs as done.
     */
    private static final String KEY_ASPECT_RESET = "aspectResetV1271";

    /**
     * In-memory copy of the "setIsPhone" preference. It is loaded in initComponents and changed
     * through setIsPhone.
     */
    private static boolean isPhone;

    /**
     * Assigned first in onCreate and null before it.
     */
    public static FairyApplication instance;


    private void initComponents() {

        ScreenScaler.initScreenMetrics();

        // 初始化App上下文
        AppContext.getInstance().init(new AppConfig()
                .setApplication(this)
                .setDebug(false));

        // 初始化DI组件
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .build();

        // RxBus
        RxBus.setDebug(false);

        // 诊断日志
        DiagLog.init(this);
        XLog.setSink(new FileLogSink());
        // One provider serves both the uploader and DiagLog's secret source.
        DiagnosticInfoProvider infoProvider = new DiagnosticInfoProvider(this);
        DiagnosticUploader.init(this, infoProvider);
        DiagLog.setSecretSource(infoProvider::getSecretValues);
        // 每个日志事件自动带上 p2p 状态 / 公网状态 / 速率
        DiagLog.setExtraFiller(FairyApplication::addStats);

        NetProbe.init(this);
        ErrorMessages.init(this);

        // Supplies the ForceTV log for diagnostic dumps.
        DiagLog.setDumpProvider(FairyApplication::getForceTvInfo);

        StatsReporter.increment("launch");

        Diagnostics.logAppStart(this);
        Diagnostics.scheduleAppStartReport(this);


        XLog.setDebuggable(false);

        Schedulers.scheduleDefault();

        // Retrofit网络模块初始化
        XHttpManager.getInstance()
                .addRequestInterceptor(new HeaderInterceptor())
                .addRequestInterceptor(new DeviceInfoInterceptor())
                .addRequestInterceptor(new SortedParamsInterceptor())
                .addResponseInterceptor(new ResponseLogInterceptor());
        // Runs after appComponent exists; it restores the saved token and builds a user component
        // without saving a user.
        loadDefaultSource();


        // UMeng 第三方接入
        AnalyticsHelper.startAnalytics(this);

        // Loads the persisted flag into the static; setIsPhone writes the same value back to
        // prefs, unchanged.
        setIsPhone(SpUtils.getInstance().getBoolean("setIsPhone"));
    }

    public static boolean isPhone() {
        return isPhone;
    }

    /**
     * 往诊断日志事件里填一组运行状态；任何一项取不到（包括抛出任意 Throwable）都只是少这一项。
     */
    private static void addStats(Map<String, Object> m) {
        // One try covers all three puts, so a throw while getting the p2p status also skips the
        // isp and kbps entries after it.
        try {
            m.put("p2p", ForceTV.describeStatus());
            String isp = PublicIp.describe();
            // describe returns "" when no public IP is known, so the key is left out.
            if (isp.length() > 0) m.put("isp", isp);
            // 当前速率（KB/s，负数=未采到）
            long kbps = DiagLog.getTrafficKbps();
            // For example, -1 is left out, while 0 is recorded.
            if (kbps >= 0) m.put("kbps", kbps);
        } catch (Throwable ignored) {
        }
    }

    private static String getForceTvInfo() {
        return ForceTV.readLog(30720);
    }

    /**
     * RxJava 无法投递的错误：取出包装异常里的原因后忽略，不让它抛到线程默认异常处理导致进程崩溃。
     */
    private static void ignoreUndeliverable(Throwable e) throws Exception {
        // Unwraps only an UndeliverableException that has a cause; any other error is kept as is.
        // Because this method returns normally, RxJava treats the error as handled and does not
        // rethrow it.
        Throwable cause = e instanceof io.reactivex.exceptions.UndeliverableException && e.getCause() != null ? e.getCause() : e;
        new StringBuilder().append("undeliverable error ignored: ")
                .append(cause);
    }

    /** 接口节点失败、改用其他节点时提示一句。 */
    private static void showNodeFallback(Context ctx, int idx) {
        // The message names the node at idx through NetworkDialogs.nodeName.
        ToastCompat.makeToast(ctx, ctx.getString(R.string.node_fallback, NetworkDialogs.nodeName(ctx, idx)),
                Toast.LENGTH_LONG).show();
    }

    /** fallback 回调可能来自非 UI 线程——切主线程再弹 Toast。 */
    private static void postNodeFallback(Context ctx, int idx) {
        // The Handler is bound to the main looper whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> showNodeFallback(ctx, idx));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    public static void setIsPhone(boolean is) {
        // The preference is written before the static, so a later launch sees the same value.
        SpUtils.getInstance().putBoolean("setIsPhone", is);
        isPhone = is;
    }

    // ============================================================================================
    public static PlayerType toPlayerType(int selected) {
        // Maps a stored ordinal. Any other value, UNKNOWN_PLAYER or an out-of-range number, falls
        // to SYSTEM_PLAYER.
        if (selected == PlayerType.EXO_PLAYER.ordinal()) return PlayerType.EXO_PLAYER;
        if (selected == PlayerType.IJK_PLAYER_SOFT.ordinal()) return PlayerType.IJK_PLAYER_SOFT;
        return PlayerType.SYSTEM_PLAYER;
    }
    public void configurePlayer(int selected, int scale) {
        PlayerType type = toPlayerType(selected);
        // 0 maps to 16:9, 1 to 4:3 and 2 to stretch; any other value, such as the default 3 from
        // applyPlayerPrefs, maps to CENTER.
        ScaleMode scaleMode = scale == 0 ? ScaleMode.T16_9 :
                scale == 1 ? ScaleMode.T4_3 :
                        scale == 2 ? ScaleMode.STRETCH : ScaleMode.CENTER;
        PlayerManager.getInstance().setOptions(new PlayerOptions.Builder()
                .withPlayerTypes(PlayerType.EXO_PLAYER, PlayerType.SYSTEM_PLAYER, PlayerType.IJK_PLAYER_SOFT)
                .withLooping(false)
                .withRenderType(RenderType.SURFACE_VIEW)
                .withScaleType(scaleMode)
                .withDecoderMode(1)
                .withPlayerTypes(type)
                .build());
    }


    public void loadDefaultSource() {
        // A null or empty token is passed to setUser unchanged.
        String token = appComponent.interactor().getToken(); // the token pref PREFS_GLOBAL_USER_TOKEN
        setUser(token, null);
    }

    /**
     * 把音量拉平、内嵌字幕、播放器内核与画面比例等偏好应用到播放器。
     */
    public void applyPlayerPrefs() {
        AudioSettings.setEnabled(SpUtils.getInstance().getBooleanOr(KEY_VOLUME_LEVELER, true));
        SubtitleConfig.setEnabled(SpUtils.getInstance().getBooleanOr(KEY_EMBEDDED_SUBTITLE_ENABLED, true));
        String subtitleLanguage = SpUtils.getInstance().getString(KEY_EMBEDDED_SUBTITLE_LANGUAGE);
        // An empty or missing language falls back to "zh".
        SubtitleConfig.setLanguage(TextUtils.isEmpty(subtitleLanguage) ? "zh" : subtitleLanguage);

        // These run before playerType is read below, so anything they store under that key is
        // already in place.
        PlayerDecoderSettings.migrateAutoDecoderV2148();
        PlayerDecoderSettings.migrateNoAutoDecoderV2243();
        PlayerDecoderSettings.migrateHisiDecoderV2254();

        int decoder = SpUtils.getInstance().getInt("playerType");
        if (decoder == PlayerType.UNKNOWN_PLAYER.ordinal()) {
            // 还没选过内核——取默认内核并保存
            decoder = PlayerTypeUtil.getPlayerType().ordinal();
            // Saving the default means later launches skip this branch.
            SpUtils.getInstance().putInt("playerType", decoder);
        }

        // 一次性把点播与直播的画面比例重置为 3
        SpUtils sp = SpUtils.getInstance();
        // Overwrites whatever sizes were stored, then sets the flag, so it takes effect only on
        // the first run after the flag is absent.
        if (!sp.getBooleanOr(KEY_ASPECT_RESET, false)) {
            sp.putInt("playerSize", 3);
            sp.putInt("livePlayerSize", 3);
            sp.putBoolean(KEY_ASPECT_RESET, true);
        }

        // Only the on-demand size feeds configurePlayer here; 3, the default, maps to CENTER.
        int videoSize = SpUtils.getInstance().getIntOr("playerSize", 3);
        configurePlayer(decoder, videoSize);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run below and CrashHandler can reach the application.
        instance = this;
        context = this;

        // The p2p process gets neither CrashHandler nor the main-process setup, because of the
        // return below.
        if (ProcessUtil.isP2pProcess(this)) {
            // p2p 进程只初始化网络，其余初始化都不做
            try {
                NetworkProxyBinder.initialize(this);
            } catch (Throwable t) {
                new StringBuilder().append("p2p process DirectNet.init: ").append(t);
            }
            return;
        }

        SkinManager.loadSkin(this);
        NetworkProxyBinder.initialize(this);
        // Installed after NetworkProxyBinder.initialize above, whose state the callback reads.
        P2pHelper.fallbackCheck = new Callable<Boolean>() {
            @Override
            public Boolean call() { return NetworkProxyBinder.usesVpn(); }
        };
        SpUtils.isokListener = new Runnable() {
            @Override
            public void run() {
                DeviceIdUtils.saveAuthMac(FairyApplication.this);
            }
        };

        // RxJava 无法投递的异常统一处理，避免进程崩溃
        RxJavaPlugins.setErrorHandler(FairyApplication::ignoreUndeliverable);

        LegacyTlsCompat.install(this);

        // DNS is primed with the API node hostnames before the failover interceptor is hooked in.
        AppDns.get().init(this, ApiNodeManager.getNodeHostnames());
        NetHooks.setApiInterceptor(new ApiFailoverInterceptor());
        NetworkSetup.init(this);
        ScreenScaler.initScreenMetrics();

        if (ProcessUtil.isMainProcess(this)) {
            initComponents();
            // The lambda captures this application, so the hash is computed with it whenever
            // UpdateChecker asks.
            UpdateChecker.textSource = () -> DiagnosticInfoProvider.computeDeviceHash(this);
            try {
                // Guarded so a failure here is logged and the rest of startup still runs.
                ForceTV.install();
            } catch (Throwable t) {
                Log.e("FairyApplication", "ForceTV.installGuard", t);
            }
            applyPlayerPrefs();
            AudioCapabilitiesCache.refresh(this);
            GlideOkHttpSetup.init(this);
            AppDns.get().autoTestAsync(false);
            ApiNodeManager.scheduleStartupTest(5_000L);
            // 节点切换时提示用户
            ApiNodeManager.setFallbackListener(idx -> postNodeFallback(this, idx));
        }

        // 关闭友盟自带的崩溃捕获（反射调用，SDK 缺这个方法时忽略）
        try {
            // If the method is missing, the reflective lookup throws and the catch below ignores
            // it.
            MobclickAgent.class.getMethod("setCatchUncaughtExceptions", boolean.class).invoke(null, Boolean.FALSE);
        } catch (Throwable ignored) {}
        // Runs last, so any default handler set by code above becomes the delegate target and
        // originalHandler.
        CrashHandler.getInstance().install();
        CrashLogger.initPidTracking(this);
        MainThreadWatchdog.start(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Glide's trimMemory must run on the main thread, and Glide is set up only in the main
        // process.
        if (ProcessUtil.isMainProcess(this) && Looper.myLooper() == Looper.getMainLooper()) {
            com.bumptech.glide.Glide.get(this).trimMemory(level);
        }
    }

    public void setUser(String token, @NonNull User user) {
        // Each call builds a new user component that replaces the previous one.
        userComponent = DaggerUserComponent.builder()
                .appComponent(appComponent)
                .build();
        appComponent.interactor().setToken(token); // writes PREFS_GLOBAL_USER_TOKEN
        // The database is set up for this token before a user is stored.
        AppContext.getInstance().initDatabase(token);
        // loadDefaultSource passes null despite the annotation, so this check is what skips saving
        // on startup.
        if (user != null) {
            userComponent.store().saveUser(user);
        }
    }
}
