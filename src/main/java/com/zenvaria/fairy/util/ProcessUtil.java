package com.zenvaria.fairy.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileInputStream;
import java.util.List;

/**
 * 当前进程角色判定 + 整数运算辅助工具。
 *
 * <ul>
 *   <li>{@link #isMainProcess(Context)}：区分主进程与 {@code :p2p} 子进程</li>
 *   <li>{@link #isP2pProcess(Context)}：{@code :p2p} 子进程判定</li>
 *   <li>{@link #leastCommonMultiple(int, int)}：两整数最小公倍数</li>
 * </ul>
 *
 * <p>{@code ProcessUtil} 工具类，禁止实例化。
 */
public final class ProcessUtil {

    /** {@code :p2p} 子进程名后缀 */
    public static final String P2P_PROCESS_SUFFIX = ":p2p";
    private static final String TAG = "o";

    /**
     * 私有构造，禁止外部实例化。
     */
    private ProcessUtil() {
    }

    /**
     * 求两整数最小公倍数。
     *
     * <p>从 1 逐个递增到 a*b，找出首个能被 a 与 b 同时整除的数，
     * 未命中则落到 a*b。
     *
     * @param a 第一个整数
     * @param b 第二个整数
     * @return {@code a} 与 {@code b} 的最小公倍数；命中失败返回 {@code a*b}
     */
    public static int leastCommonMultiple(int a, int b) {
        // For example, a=4 and b=6: the loop stops at i=12. If a or b is zero, or the product is
        // negative, the loop never runs and the product is returned.
        int m = a * b;
        for (int i = 1; i <= a * b; i++) {
            if (i % a == 0 && i % b == 0) {
                m = i;
                break;
            }
        }
        return m;
    }

    /**
     * 是否为 {@code :p2p} 子进程。
     *
     * <p>基于 {@code /proc/self/cmdline} 比对，不依赖 {@code ActivityManager}。
     *
     * @param ctx 任意上下文，用于获取包名以拼接 {@link #P2P_PROCESS_SUFFIX}
     * @return {@code true} 表示当前进程是 P2P 子进程
     */
    public static boolean isP2pProcess(Context ctx) {
        String processName = readCmdlineProcessName();
        // The process name must exactly equal the package name plus ":p2p". An unreadable cmdline
        // gives false, with no ActivityManager fallback.
        return processName != null && processName.equals(ctx.getPackageName() + P2P_PROCESS_SUFFIX);
    }

    /**
     * 判定当前进程是否为主进程。
     *
     * <p>判定顺序：
     * <ol>
     *   <li>{@code /proc/self/cmdline} 直读（{@link #readCmdlineProcessName()}）</li>
     *   <li>未命中时退到 {@code ActivityManager.getRunningAppProcesses()}
     *       比对 pid</li>
     *   <li>仍无法判定时兜底返回 {@code true}</li>
     * </ol>
     *
     * @param ctx 任意上下文，用于获取包名与系统服务
     * @return {@code true} 表示当前进程等同于应用包名（即主进程）
     */
    public static boolean isMainProcess(Context ctx) {
        String packageName = ctx.getPackageName();
        String cmdName = readCmdlineProcessName();
        // An empty name counts as unknown and falls through to the ActivityManager lookup.
        if (cmdName != null && cmdName.length() > 0) {
            boolean result = cmdName.equals(packageName);
            return result;
        }
        // 备用方案：通过 ActivityManager 查询
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
            if (procs != null) {
                for (ActivityManager.RunningAppProcessInfo p : procs) {
                    if (p.pid == pid && p.processName != null) {
                        return p.processName.equals(packageName);
                    }
                }
            }
        } catch (Throwable t) {
            new StringBuilder().append("isUIProcess: ").append(t);
        }
        // When the role cannot be determined, the process is treated as the main process.
        return true;
    }

    /**
     * 从 {@code /proc/self/cmdline} 读取当前进程名。
     *
     * <p>cmdline 内容是以 '\0' 分隔的 argv，取第一个段作为进程名；只读前 256 字节。
     *
     * @return 当前进程名；IO 异常 / 空内容返回 {@code null}
     */
    private static String readCmdlineProcessName() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/proc/self/cmdline");
            // Only the first 256 bytes are read, so longer process names come back truncated.
            byte[] buf = new byte[256];
            int n = fis.read(buf);
            if (n > 0) {
                int nameEnd = 0;
                // Stops at the first NUL byte. If there is none, all the bytes read are used.
                while (nameEnd < n && buf[nameEnd] != 0) {
                    nameEnd++;
                }
                // The result can be an empty string, which isMainProcess treats as unknown.
                String cmdName = new String(buf, 0, nameEnd, "UTF-8").trim();
                return cmdName;
            }
        } catch (Throwable ignore) {
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return null;
    }
}
