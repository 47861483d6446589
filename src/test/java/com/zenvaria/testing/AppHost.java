package com.zenvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: starts the Activities the app asks for (each
 * startActivity), finishes the ones that finish, runs the main looper in step with real time so background
 * work (Rx, OkHttp, threads) and delayed tasks both go on, sends keys to the foreground window (top dialog or
 * Activity), reads the texts on screen and draws it into a PNG (needs @GraphicsMode(NATIVE)).
 */
public final class AppHost {

    private static final long STEP_MS = 50;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int toastsSeen;

    private AppHost() {
    }

    /** Starts the Activity of the intent, as the system does for the launcher or another app. */
    public static AppHost launch(Intent intent) {
        AppHost host = new AppHost();
        host.start(intent);
        host.runFor(0);
        return host;
    }

    /** Starts the manifest's launcher Activity. */
    public static AppHost launchLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets the main looper and background work run for ms of real time (the looper's clock moves with it). */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            sync();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until cond holds (true) or timeoutMs passes (false). */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            sync();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /** Runs the main looper alone (no host): a test that started its Activity itself can wait with it. */
    public static boolean until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    private static void step() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    public Activity foreground() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The showing dialogs of the foreground Activity (or of no Activity), bottom first. */
    public List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            out.remove(d); // listed once per show(): a reopened dialog stands where it was last shown
            if (d.isShowing() && (!(c instanceof Activity) || c == foreground())) out.add(d);
        }
        return out;
    }

    /**
     * The device: a TV box of 2 GB driven by a remote (windows start out of touch mode), with the leanback feature
     * and no touchscreen, phone radio, camera or accelerometer, whose MediaPlayer plays what each source holds: it
     * reads the source that the app opens (through the ExoPlayer stand-in's readers) and takes the duration from the
     * file; a source it cannot read fails just after the start, as on a device.
     */
    public static void setUpDevice(Application app) {
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ShadowPackageManager features = shadowOf(app.getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        features.setSystemFeature(PackageManager.FEATURE_ETHERNET, true);
        for (String none : new String[] {PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TELEPHONY,
                PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_SENSOR_ACCELEROMETER}) {
            features.setSystemFeature(none, false);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = memory.totalMem / 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
            if (!"http".equals(uri.getScheme())) return null;
            DefaultHttpDataSourceFactory http = new DefaultHttpDataSourceFactory("AppHost", null, 8000, 8000, true);
            try {
                long ms = (uri.getPath().endsWith(".m3u8") ? new HlsMediaSource.Factory(http).createMediaSource(uri)
                        : new ProgressiveMediaSource.Factory(http).createMediaSource(uri)).prepareSource().durationMs;
                // a live stream has no end: it plays on (ShadowMediaPlayer completes one without a duration at once)
                return new ShadowMediaPlayer.MediaInfo(ms == C.TIME_UNSET ? Integer.MAX_VALUE : (int) ms, 0);
            } catch (IOException e) {
                // the error comes just after the start, past the 1 ms that the app seeks to when prepared
                ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
                failing.scheduleErrorAtOffset(2, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return failing;
            }
        });
    }

    /** Presses and releases a key in the foreground window. */
    public void key(int keyCode) {
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
    }

    /** Types text as key events of a virtual keyboard. */
    public void text(String text) {
        KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (keys == null) throw new IllegalArgumentException("cannot type: " + text);
        for (KeyEvent e : keys) dispatch(e);
    }

    /** Sends the key to the top window; an arrow that no view takes moves focus there, as the input pipeline does. */
    private void dispatch(KeyEvent e) {
        List<Dialog> ds = dialogs();
        Dialog dialog = ds.isEmpty() ? null : ds.get(ds.size() - 1);
        if (dialog == null && foreground() == null) return;
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(e) : foreground().dispatchKeyEvent(e);
        int direction = switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
            default -> 0;
        };
        if (!handled && direction != 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
            ViewGroup decor = (ViewGroup) (dialog != null ? dialog.getWindow() : foreground().getWindow()).getDecorView();
            View focused = decor.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) decor.restoreDefaultFocus();
            else if (next == null || next == focused || !next.requestFocus(direction)) decor.dispatchUnhandledMove(focused, direction);
        }
        sync();
    }

    /** The foreground Activity and dialog, host events and new toasts since the last call, and the texts on screen. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = foreground();
        sb.append(a == null ? "(no activity)" : a.getClass().getSimpleName());
        for (Dialog d : dialogs()) sb.append(" > ").append(d.getClass().getSimpleName());
        sb.append('\n');
        for (String e : events) sb.append("  host: ").append(e).append('\n');
        events.clear();
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) sb.append("  toast: ").append(textOf(toasts.get(i))).append('\n');
        toastsSeen = toasts.size();
        for (String t : visibleTexts()) sb.append("  | ").append(t).append('\n');
        return sb.toString();
    }

    private static String textOf(android.widget.Toast toast) {
        View v = toast.getView();
        if (v == null) return String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toast), "text"));
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return String.join(" ", out);
    }

    /** Texts of the shown TextViews of the foreground Activity and its dialogs, in drawing order. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        if (foreground() != null) collectTexts(foreground().getWindow().getDecorView(), out);
        for (Dialog d : dialogs()) collectTexts(d.getWindow().getDecorView(), out);
        return out;
    }

    /** Whether one of the shown texts holds text. */
    public boolean shows(String text) {
        for (String t : visibleTexts()) if (t.contains(text)) return true;
        return false;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    /**
     * The first TextView under v whose text equals text (exact) or contains it; with visibleOnly, a view that is not
     * shown is skipped with all it holds.
     */
    public static View findText(View v, String text, boolean exact, boolean visibleOnly) {
        if (visibleOnly && v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text, exact, visibleOnly);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Draws the foreground Activity and its dialogs into a PNG. */
    public void shot(File png) throws Exception {
        View decor = foreground().getWindow().getDecorView();
        int w = foreground().getResources().getDisplayMetrics().widthPixels;
        int h = foreground().getResources().getDisplayMetrics().heightPixels;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : lp.gravity, dv.getWidth(), dv.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            dv.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ------------------------------------------------------------- the system's part

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts what the app asked to start, and ends what finished. */
    private void sync() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) start(next);
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean wasTop = c == top();
            stack.remove(c);
            if (wasTop) {
                c.pause();
                if (top() != null) top().restart().resume();
            }
            c.stop().destroy();
            events.add("finished " + c.get().getClass().getSimpleName());
        }
    }

    private void start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && foreground() != null) {
            // the system's permission prompt, answered as a user allowing it
            ShadowActivity.PermissionsRequest r = shadowOf(foreground()).getLastRequestedPermission();
            int[] results = new int[r.requestedPermissions.length];
            shadowOf(app).grantPermissions(r.requestedPermissions);
            events.add("permission prompt " + java.util.Arrays.toString(r.requestedPermissions) + ": allowed");
            foreground().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            return;
        }
        ComponentName cn = intent.getComponent();
        String name = cn != null && app.getPackageName().equals(cn.getPackageName()) ? cn.getClassName() : null;
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName)) name = ri.activityInfo.name;
        }
        Class<? extends Activity> cls;
        try {
            cls = name == null ? null : Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null) {
            events.add("not an Activity of the app, not started: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (top() != null) {
                ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
                c.pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> old = top();
        if (old != null) old.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
        stack.add(started);
        // getCurrentFocus() follows the window's focus, as on a device
        View decor = started.get().getWindow().getDecorView();
        shadowOf(started.get()).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(started.get()).setCurrentFocus(now));
        if (old != null) old.stop();
        events.add("started " + cls.getSimpleName());
    }
}
