/*
 * Checks a downloaded APK file against the running app before an update and returns one of five
 * string codes. checkApkUpdate reads the archive's package info with signatures, then checks in
 * order that it is readable, has the same package name, has a strictly higher versionCode, and has
 * matching signatures; the first failing check decides the result. Any exception, a null apk
 * included, gives BAD.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvaria.support.util.DiagLog;

import java.io.File;

/**
 * 安装包检查。
 */
public final class ApkChecker {

    /** 安装包没问题 */
    public static final String OK = "ok";
    /** 安装包是坏的 */
    public static final String BAD = "bad";
    /** 安装包包名不对 */
    public static final String PACKAGE = "package";
    /** 版本不比当前新 */
    public static final String NOT_NEWER = "not_newer";
    /** 签名和当前版本不一样 */
    public static final String SIGNATURE = "signature";

    private ApkChecker() {
    }

    /**
     * Compares the two sets of char-string forms, so order and duplicates are ignored: [A,B]
     * matches [B,A], but [A] does not match [A,B].
     */
    private static boolean signaturesMatch(
        android.content.pm.Signature[] a,
        android.content.pm.Signature[] b) {
        java.util.Set<String> x = new java.util.HashSet<>();
        for (android.content.pm.Signature s : a) {
            x.add(s.toCharsString());
        }
        java.util.Set<String> y = new java.util.HashSet<>();
        for (android.content.pm.Signature s : b) {
            y.add(s.toCharsString());
        }
        return x.equals(y);
    }

    public static String checkApkUpdate(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo withCert = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A file that cannot be parsed as a package gives null here.
            if (withCert == null) {
                return BAD;
            }
            String myPackage = ctx.getPackageName();
            if (!myPackage.equals(withCert.packageName)) {
                DiagLog.log("update", "安装包包名不对：" + withCert.packageName);
                return PACKAGE;
            }
            PackageInfo mine = pm.getPackageInfo(myPackage, PackageManager.GET_SIGNATURES);
            // Equal versions count as not newer: the same versionCode as the installed app returns
            // NOT_NEWER.
            if (withCert.versionCode <= mine.versionCode) {
                DiagLog.log("update", "安装包版本 " + withCert.versionCode + " 不比本机 " + mine.versionCode + " 新");
                return NOT_NEWER;
            }
            android.content.pm.Signature[] archiveSig = withCert.signatures;
            android.content.pm.Signature[] mineSig = mine.signatures;
            // Signatures are compared only when both sides yield at least one. If either is null
            // or empty, the package passes on name and version alone.
            if (archiveSig != null && archiveSig.length > 0
                && mineSig != null && mineSig.length > 0) {
                if (!signaturesMatch(archiveSig, mineSig)) {
                    DiagLog.log("update", "安装包签名和本机不一样");
                    return SIGNATURE;
                }
            }
            DiagLog.log("update",
                "安装包检查通过：" + withCert.versionName
                    + " (" + withCert.versionCode + ")"
                    + ((archiveSig == null || archiveSig.length == 0) ? "，读不到签名，跳过签名检查" : ""));
            return OK;
        } catch (Throwable e) {
            DiagLog.log("update", "安装包检查出错 " + e);
            return BAD;
        }
    }
}
