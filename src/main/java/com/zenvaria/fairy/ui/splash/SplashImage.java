package com.zenvaria.fairy.ui.splash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvaria.dal.prefs.PrefsKeys;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.request.HttpBytes;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The opening image over the splash. preload() fetches the image at the stored PREFS_SPLASH_URL
 * into the app's files for the next start; show() puts the fetched image over the activity for a
 * few seconds (a key press ends it early) and then runs onDone. Without a fetched image nothing
 * shows and isShowing() is false from the start.
 */
public class SplashImage {
    private static final long SHOW_MS = 3000L;
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final String FILE_NAME = "splash_image";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable onDone;
    private ImageView imageView;

    private SplashImage(Runnable onDone) {
        this.onDone = onDone;
    }

    public static SplashImage show(Activity activity, Runnable onDone) {
        SplashImage gate = new SplashImage(onDone);
        File file = new File(activity.getFilesDir(), FILE_NAME);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            gate.imageView = new ImageView(activity);
            gate.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gate.imageView.setImageBitmap(bitmap);
            activity.addContentView(gate.imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gate.handler.postDelayed(gate::finish, SHOW_MS);
        }
        return gate;
    }

    /** Fetches the image of the stored URL in the background; a failed fetch keeps the old one. */
    public static void preload(Context context) {
        final String url = SpUtils.getInstance().getString(PrefsKeys.SPLASH_URL);
        if (TextUtils.isEmpty(url)) return;
        final File file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        new Thread(() -> {
            try {
                byte[] data = HttpBytes.get(url, MAX_BYTES);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "splash-image").start();
    }

    public boolean isShowing() {
        return imageView != null;
    }

    /** Any key released while the image shows ends it. */
    public void onKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) finish();
    }

    /** Removes the image without running onDone (the activity is going away). */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        removeImage();
    }

    private void finish() {
        if (imageView == null) return;
        release();
        onDone.run();
    }

    private void removeImage() {
        if (imageView != null && imageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        imageView = null;
    }
}
