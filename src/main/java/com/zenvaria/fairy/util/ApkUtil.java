package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.zenvaria.fairy.application.FairyApplication;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer screen. Throws when no installer accepts it, so
 * ApkInstaller can fall back to a PackageInstaller session.
 */
final class ApkUtil {
    private ApkUtil() {}

    static void installApk(File file) {
        Context context = FairyApplication.instance;
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".utilcode.provider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
