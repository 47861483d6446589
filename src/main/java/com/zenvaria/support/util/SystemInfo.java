/*
 * Gathers device details: build fields, storage sizes from StatFs, the active network type, and
 * CPU or memory values read from /proc directly or through a shell command. runCommandAndParse
 * runs a command on its own thread, parses matching lines into a map and hands the map to a
 * ProcInfoCallback. The only mutable shared state is memTotal, which loadMemTotal fills in through
 * that callback and getMemTotal reads. loadMemTotal must therefore run first, and getMemTotal may
 * still return "" while the command is in flight. Failures are logged through XLog and become
 * null, "0" or -1 results.
 */
package com.zenvaria.support.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zenvaria.support.xlog.XLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 系统相关工具
 *
 */
public final class SystemInfo {

    private final static String TAG = "f";
    private static volatile String memTotal = "";

    private SystemInfo() {
    }

    /**
     * 获取当前可用的存储空间
     *
     * @param stat 存储状态对象
     * @return 可用存储空间，单位为GB
     */
    private static float getAvailableGb(StatFs stat) {
        if (stat != null) {
            float available = (float) stat.getAvailableBlocks();
            return available * (stat.getBlockSize() / 1073741824f);
        }
        return 0;
    }

    /**
     * 检查外部存储是否已挂载
     *
     * @return 如果外部存储已挂载返回true，否则返回false
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 格式化文件大小显示，将字节数转换为B、KB或MB
     *
     * @param size 文件大小，单位为字节
     * @return 格式化后的大小字符串
     */
    public static String formatSize(long size) {
        String leftStorageStr = "";
        DecimalFormat df = new DecimalFormat("#0.00");


        // Thresholds are 1024 and 1048576 bytes, shown with two decimals in the default locale's
        // format. 1536 gives "1.50KB", while anything from 1 MB up stays in MB, so 3 GB gives
        // "3072.00MB". Negative sizes fall into the byte branch.
        if (size < 1024) {
            leftStorageStr = df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            leftStorageStr = df.format((double) size / 1024) + "KB";
        } else {
            leftStorageStr = df.format((double) size / (1024 * 1024)) + "MB";
        }
        return leftStorageStr;
    }

    /**
     * 获取手机品牌
     *
     * @return 手机品牌
     */
    public static String getBrand() {

        return Build.BRAND;
    }

    /**
     * 从 /proc/cpuinfo 文件中读取 CPU 信息
     *
     * @return CPU 信息字符串，如果读取失败则返回 null
     */
    public static String readCpuInfo() {
        BufferedReader br = null;
        String result = null;
        try {
            // 读取 CPU 信息
            File f = new File("/proc/cpuinfo");
            // Only the first line is read; "processor\t: 0" yields "0". A missing or empty file,
            // or a line without a colon followed by whitespace, raises an exception that is
            // logged, and the method returns null.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
            // 仅获取首行分割后的第二部分
            result = br.readLine().split(":\\s+", 2)[1];
        } catch (Throwable tr) {
            // 记录异常
            XLog.error(TAG, tr);
        } finally {
            // 确保资源被释放
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // 记录关闭异常
                    XLog.error(TAG, e);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前设备的网络类型
     *
     * @param pContext 上下文环境
     * @return 网络类型，返回0表示未连接，1表示WiFi，2表示其他网络
     */
    public static String getNetworkType(Context pContext) {
        // Stays "0" when there is no active network or when any error occurs, for example a null
        // context.
        String strNetworkType = "0";
        try {
            ConnectivityManager conMan = (ConnectivityManager) pContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int int_networkType = activeNetworkInfo.getType();

                // Type 1 is ConnectivityManager.TYPE_WIFI. Every other active type, such as mobile
                // or ethernet, maps to "2".
                if (int_networkType == 1) {
                    strNetworkType = "1";
                } else {
                    strNetworkType = "2";
                }
            }
        } catch (Throwable e) {
            XLog.error(TAG, e);
        }
        return strNetworkType;
    }

    public interface ProcInfoCallback {
        void onResult(Map<String, String> result);
    }

    /**
     * Each call starts a new thread, so the callback fires on that background thread. It receives
     * the parsed map, or null after an IOException or InterruptedException.
     */
    public static void runCommandAndParse(final String cmd, final ProcInfoCallback callback, final ProcInfoType type) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                BufferedReader inputReader = null;
                try {
                    process = Runtime.getRuntime().exec(cmd);


                    inputReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
                    String line = "";
                    Map<String, String> maps = new HashMap<String, String>();

                    // All output is read before waitFor, so the child cannot block on a full
                    // output pipe.
                    while ((line = inputReader.readLine()) != null) {
                        if (type == ProcInfoType.cpu) {
                            if (line.contains("Processor") || line.contains("processor")) {

                                String[] args = line.split(":");

                                // The key is the trimmed text before the first colon. The value
                                // keeps the raw text after it, including leading whitespace.
                                maps.put(args[0].trim(), args[1]);

                            }
                        } else if (type == ProcInfoType.mem) {
                            if (line.contains("MemTotal") || line.contains("MemFree")) {

                                String[] args = line.split(":");
                                String mem = "";
                                try {
                                    // Lower-cases the value, cuts it before the character that
                                    // precedes the last "kb", and converts kB to whole MB. For
                                    // example, " 3887788 kB" becomes 3887788 / 1024 = 3796.
                                    mem = args[1].toLowerCase(Locale.CHINA);
                                    int index = mem.lastIndexOf("kb");
                                    String memStr = mem.substring(0, index - 1).trim();

                                    mem = String.valueOf(Integer.parseInt(memStr) / 1024);
                                } catch (NumberFormatException e) {
                                    XLog.error(TAG, e);
                                    // A value that fails to parse is logged and replaced by a
                                    // fixed fallback string.
                                    mem = "\u03b4\u05aa";
                                }
                                args[1] = mem;
                                maps.put(args[0].trim(), args[1]);
                            }

                        }
                    }
                    process.waitFor();
                    if (callback != null) {
                        callback.onResult(maps);
                    }
                } catch (IOException | InterruptedException e) {
                    XLog.error(TAG, e);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } finally {
                    if (null != inputReader) {
                        try {
                            inputReader.close();
                        } catch (IOException e) {
                            XLog.error(TAG, e);
                        }
                    }

                    if (null != process) {
                        try {
                            // exitValue throws IllegalThreadStateException while the process is
                            // still running, and only in that case is the process destroyed.
                            process.exitValue();
                        } catch (IllegalThreadStateException exception) {
                            XLog.error(TAG, exception);
                            process.destroy();
                        }
                    }
                }
            }
        }).start();


    }

    /**
     * 进程信息类型
     */
    public enum ProcInfoType {
        cpu, mem
    }

    /**
     * 获取设备型号
     *
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns "" until the callback started by loadMemTotal has stored a value.
     */
    public static String getMemTotal() {
        return memTotal;
    }

    public static void loadMemTotal() {

        String cmd = "cat /proc/meminfo";

        // Parsing runs asynchronously. memTotal is volatile, so the value written on the worker
        // thread is visible to readers. A null result leaves the previous value in place.
        runCommandAndParse(cmd, new ProcInfoCallback() {
            @Override
            public void onResult(Map<String, String> result) {
                if (result != null) {
                    try {
                        memTotal = result.get("MemTotal") + "MB";
                    } catch (Throwable e) {
                        XLog.error(TAG, e);
                    }
                }
            }

        }, ProcInfoType.mem);

    }

    /**
     * 获取 Android 系统的发行版本号
     *
     * @return Android 系统的发行版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统总内存字节数
     *
     * @return 系统总内存字节数
     */
    public static long getTotalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Measures the data partition. Block size and count are held as long, so 4096-byte blocks
        // times 30,000,000 blocks give 122,880,000,000 without int overflow.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 获取外部存储器的总内存字节数
     *
     * @return 外部存储器的总内存字节数，如果不存在则返回 -1
     */
    public static long getExternalTotalStorage() {
        try {
            // Returns -1 when external storage is not mounted or when any error is thrown while
            // reading it.
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();

                return totalBlocks * blockSize;
            } else {
                return -1;
            }
        } catch (Throwable e) {
            XLog.error(TAG, e);
        }
        return -1;
    }
}
