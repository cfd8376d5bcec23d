/*
 * Reads the device for the pages: memory, storage, battery, uptime, CPU, folder sizes and the
 * network, and formats byte counts. Shell commands go through Root.exec. The hosts file lives at
 * HOSTS (the system property toolbox.hosts overrides it); writeHosts writes it as root, first
 * directly, and only for a file under /system falls back to a remount and then to bind-mounting a
 * copy, which a reboot undoes. Each attempt's steps are kept in lastWriteLog.
 */
package com.obtanex.toolbox;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

/** 设备读数、shell 命令、hosts 读写。 */
public class Sys {
    /** hosts 文件位置 */
    public static String HOSTS = System.getProperty("toolbox.hosts", "/system/etc/hosts");
    /** 最近一次 writeHosts 的每一步记录，Root 诊断里显示 */
    public static volatile String lastWriteLog = "";

    private static ActivityManager.MemoryInfo mem(Context c) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi;
    }
    public static long totalMem(Context c) { return mem(c).totalMem; }
    public static long availMem(Context c) { return mem(c).availMem; }

    /** 数据分区 {总量, 可用} */
    public static long[] storage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{ fs.getTotalBytes(), fs.getAvailableBytes() };
    }

    public static String fmtBytes(long b) {
        if (b < 0) return "未知";
        if (b < 1024) return b + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double v = b; int i = -1;
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return String.format(Locale.US, "%.1f %s", v, u[i]);
    }

    private static Intent battery(Context c) {
        return c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    public static int batteryPct(Context c) {
        Intent i = battery(c);
        if (i == null) return 0;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0), scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level * 100 / scale : 0;
    }
    public static String batteryTemp(Context c) {
        Intent i = battery(c);
        // EXTRA_TEMPERATURE 单位是 0.1°C
        if (i == null || !i.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) return "未知";
        return String.format(Locale.US, "%.1f°C", i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
    }

    public static String uptime() {
        long m = SystemClock.elapsedRealtime() / 60000, d = m / 1440, h = m / 60 % 24;
        if (d > 0) return d + " 天 " + h + " 小时";
        if (h > 0) return h + " 小时 " + m % 60 + " 分";
        return m + " 分";
    }

    public static int cores() { return Runtime.getRuntime().availableProcessors(); }
    public static String abi() { return TextUtils.join(", ", Build.SUPPORTED_ABIS); }

    public static long dirSize(File dir) {
        if (dir == null) return 0;
        File[] kids = dir.listFiles();
        if (kids == null) return dir.isFile() ? dir.length() : 0;
        long s = 0;
        for (File k : kids) s += k.isDirectory() ? dirSize(k) : k.length();
        return s;
    }

    public static String wifiSsid(Context c) {
        try {
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled()) return "未开启";
            WifiInfo wi = wm.getConnectionInfo();
            String s = wi == null ? null : wi.getSSID();
            if (s == null || s.length() == 0 || s.contains("unknown ssid")) return "未连接";
            return s.replace("\"", "");
        } catch (Throwable e) { return "未知"; }
    }

    public static String netType(Context c) {
        try {
            NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) return "未连接";
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI: return "WiFi";
                case ConnectivityManager.TYPE_MOBILE: return "移动数据";
                case ConnectivityManager.TYPE_ETHERNET: return "有线";
                default: return ni.getTypeName();
            }
        } catch (Throwable e) { return "未知"; }
    }

    /** 第一个非回环 IPv4 地址 */
    public static String localIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress ad : Collections.list(ni.getInetAddresses()))
                    if (ad instanceof Inet4Address && !ad.isLoopbackAddress()) return ad.getHostAddress();
        } catch (Throwable ignore) {}
        return "未获取";
    }

    public static String run(String cmd, int timeoutMs) { return Root.exec(cmd, timeoutMs); }

    public static boolean hasRoot() { return Root.has(); }

    public static String readHosts() {
        try { return new String(Files.readAllBytes(new File(HOSTS).toPath()), StandardCharsets.UTF_8); }
        catch (Throwable e) { return null; }
    }

    /** 以 root 写入整份 hosts；返回写入方式，失败返回 null */
    public static String writeHosts(String text) {
        StringBuilder log = new StringBuilder("目标: " + HOSTS + "\n");
        String how = null;
        try {
            File tmp = File.createTempFile("hosts", ".txt");
            FileOutputStream fo = new FileOutputStream(tmp);
            fo.write(text.getBytes(StandardCharsets.UTF_8));
            fo.close();
            String copy = "cat '" + tmp.getAbsolutePath() + "' > '" + HOSTS + "'";
            if (step(log, copy, text)) how = "直接写入";
            else if (HOSTS.startsWith("/system/")) {
                if (step(log, "mount -o rw,remount /system || mount -o rw,remount /; " + copy, text)) how = "重新挂载后写入";
                else if (step(log, "cp '" + tmp.getAbsolutePath() + "' /data/local/tmp/winbox_hosts && chmod 644 /data/local/tmp/winbox_hosts"
                        + " && mount -o bind /data/local/tmp/winbox_hosts '" + HOSTS + "'", text)) how = "bind 挂载，重启后还原";
            }
            tmp.delete();
        } catch (Throwable e) { log.append("出错: ").append(e).append('\n'); }
        log.append("结果: ").append(how == null ? "失败" : how);
        lastWriteLog = log.toString();
        return how;
    }

    /** 用 su 跑一步，再读回 hosts 看内容是否已是 text */
    private static boolean step(StringBuilder log, String cmd, String text) {
        String out = Root.exec("su -c \"" + cmd + "\"", 12000);
        boolean ok = text.equals(readHosts());
        log.append("$ ").append(cmd).append('\n');
        if (out != null && out.trim().length() > 0) log.append(out.trim()).append('\n');
        log.append(ok ? "→ 成功\n" : "→ 未生效\n");
        return ok;
    }
}
