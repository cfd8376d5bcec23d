/*
 * Decides whether su commands run as uid 0 and caches the verdict in static volatile fields shared
 * by every caller. detect() runs up to two probes in order, stopping at the first success, then
 * su -v for the diagnostic text alone, and records a line per step before storing the state and a
 * timestamp. has() reuses that state until it is older than a maximum age. check() runs detect()
 * inside a Runnable given to Ui.bg. exec() underlies every probe.
 */
package com.obtanex.toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Root 状态探测。
 *
 * 依次尝试：
 *   1. su -c id（见到 "uid=0" 即判 true）
 *   2. su -c echo 回显
 *   3. su -v 版本号（只说明装了 su，不代表授权了本应用）
 * su 二进制文件是否存在、su -v 的版本号都只记入诊断文本，不参与判定。
 *
 * 状态三态：UNKNOWN（未检测） / YES（已 Root） / NO（没 Root）。
 */
public class Root {

    public static final int UNKNOWN = -1;
    public static final int NO = 0;
    public static final int YES = 1;

    /** 常见 su 二进制路径，含 Magisk / KernelSU / APatch / debug_ramdisk */
    private static final String[] SU_PATHS = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/data/adb/ksu/bin/su",
        "/data/adb/ap/bin/su",
        "/data/adb/magisk/su",
        "/debug_ramdisk/su",
        "/system/bin/failsafe/su",
        "/vendor/bin/su",
    };

    /** volatile 保证多页面 / 后台线程读取看到的是最新值 */
    private static volatile int state = UNKNOWN;
    /** 上次检测的时间（毫秒），供 has() 判断缓存是否过期 */
    private static volatile long lastCheckTime = 0;
    /** 上次检测的简短诊断文本（每个探测步骤结果） */
    private static volatile String lastDiag = "";

    public interface Cb { void done(boolean rooted); }

    /** 同步：UNKNOWN/YES/NO，瞬时 */
    public static int cached() { return state; }

    /** 带缓存（60 秒）的布尔读取；缓存过期自动重新 detect */
    public static boolean has() {
        return has(60000);
    }

    /**
     * A cached YES or NO is trusted only while younger than maxAgeMs. With the 60000 default, a
     * verdict from 30 s ago is returned at once; one from 61 s ago, or an UNKNOWN state, runs
     * detect() and blocks for the time its commands take.
     */
    public static boolean has(long maxAgeMs) {
        int s = state;
        if (s != UNKNOWN && (System.currentTimeMillis() - lastCheckTime) < maxAgeMs) {
            return s == YES;
        }
        return detect();
    }

    /** 上次 detect() 的诊断文本（每步探测结果）。 */
    public static String diagText() { return lastDiag; }

    /** 清掉缓存，下次 has() 必重新探测 */
    public static void invalidate() { state = UNKNOWN; lastCheckTime = 0; }

    /**
     * 强制重新检测（阻塞执行命令，勿在 UI 线程调用）。
     */
    public static boolean detect() {
        StringBuilder diag = new StringBuilder();
        // The su file check runs first but only feeds the diagnostic text; it never changes the
        // verdict.
        boolean hasSuFile = suBinary();
        diag.append("su 文件: ").append(hasSuFile ? "有" : "没有").append('\n');

        // 主判据：uid=0
        String idOut = exec("su -c id", 12000);
        String idLine = firstLine(idOut);
        diag.append("su -c id: ").append(idLine.length() == 0 ? "（无输出）" : idLine).append('\n');
        boolean uid0 = idOut != null && idOut.contains("uid=0");

        boolean verdict = uid0;
        // The fallbacks run only when the previous step failed. A device passing su -c id costs
        // one command, while a failing one can wait up to 12 + 12 + 4 seconds plus the reader
        // waits.
        if (!verdict) {
            // 兜底 2: 拿到 echo 回显就算已授权
            String echoOut = exec("su -c echo WROOT_OK", 12000);
            diag.append("su -c echo: ").append(firstLine(echoOut)).append('\n');
            verdict = echoOut != null && echoOut.contains("WROOT_OK");
        }
        if (!verdict) {
            // su -v 只记诊断：拒绝授权的 su 照样打印版本号
            String verOut = exec("su -v", 4000);
            String verLine = firstLine(verOut);
            diag.append("su -v: ").append(verLine.length() == 0 ? "（无输出）" : verLine).append('\n');
        }

        diag.append("结果: ").append(verdict ? "已获取 Root" : "没拿到 uid=0");
        lastDiag = diag.toString();
        // The diagnostic text is published before the state, and the timestamp last, so has()
        // measures cache age from the end of this run.
        state = verdict ? YES : NO;
        lastCheckTime = System.currentTimeMillis();
        return verdict;
    }

    /** 工具方法：取首个非空行（最长 80 字符），便于 diagText 一行展示 */
    private static String firstLine(String out) {
        // For example, the output "\n  uid=0(root)\n" yields "uid=0(root)". A null or all-blank
        // output yields an empty string, which detect() prints as no output.
        if (out == null) return "";
        String[] lines = out.split("\n");
        for (String l : lines) {
            String t = l.trim();
            if (t.length() > 0) return t.length() > 80 ? t.substring(0, 80) : t;
        }
        return "";
    }

    /** 异步探测：回调 UI 线程 */
    public static void check(final Cb cb) {
        Ui.bg(new Runnable() {
            @Override public void run() {
                final boolean ok = detect();
                // A null callback still runs detect(), so check(null) just refreshes the cached
                // state.
                if (cb != null) Ui.ui(new Runnable() {
                    @Override public void run() { cb.done(ok); }
                });
            }
        });
    }

    /** 跑命令，超时后结束进程，返回合并后的输出；出错返回 null */
    public static String exec(String cmd, int timeoutMs) {
        Process p = null;
        try {
            // The command goes through sh -c, so strings such as "su -c id" and the which ||
            // command -v chain are parsed by the shell. Stderr is merged into the stream the
            // reader drains.
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            final StringBuilder sb = new StringBuilder();
            final Process proc = p;
            // 独立线程读 stdout，防管道写满卡住
            Thread reader = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
                        String l;
                        while ((l = br.readLine()) != null) {
                            sb.append(l).append('\n');
                            if (sb.length() > 8192) break; // 输出过长就不再读取
                        }
                    } catch (Throwable ignore) {}
                }
            });
            reader.start();

            // Polls every 60 ms until the deadline passes: exitValue throws
            // IllegalThreadStateException while the process is still running and returns once it
            // has exited.
            long deadline = System.currentTimeMillis() + timeoutMs;
            boolean exited = false;
            while (System.currentTimeMillis() < deadline) {
                try {
                    p.exitValue();
                    exited = true;
                    break;
                } catch (IllegalThreadStateException ignore) {
                    try { Thread.sleep(60); } catch (Throwable t) {}
                }
            }
            if (!exited && p.isAlive()) {
                try { p.destroy(); } catch (Throwable t) {}
            }
            // Waits at most 1200 ms more for the reader, so the returned text may be partial when
            // the process was destroyed or was still writing.
            reader.join(1200);
            return sb.toString();
        } catch (Throwable e) {
            if (p != null) try { p.destroy(); } catch (Throwable t) {}
            return null;
        } finally {
            if (p != null) try { p.destroy(); } catch (Throwable t) {}
        }
    }

    /**
     * su 二进制存在性检测（本地常见路径 + which / command -v），仅作辅助提示。
     */
    public static boolean suBinary() {
        // Returns true at the first listed path that exists. A File check that throws is skipped
        // rather than ending the scan.
        for (String s : SU_PATHS) {
            try { if (new File(s).exists()) return true; } catch (Throwable ignore) {}
        }
        // 走 sh 的 which／command -v 也试一下，部分环境能查到 PATH 里的 su
        String out = exec("which su 2>/dev/null || command -v su 2>/dev/null", 4000);
        if (out == null) return false;
        String t = out.trim();
        // Only output starting with "/" counts, so empty output or a shell message without a
        // leading slash gives false.
        return t.length() > 0 && !t.contains("not found") && t.startsWith("/");
    }
}
