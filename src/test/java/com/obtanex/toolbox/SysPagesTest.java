/*
 * Opens each system page after filling Robolectric's shadows with known memory, storage, battery,
 * cache and process figures. It then checks the texts on screen, the toasts and the clipboard
 * against numbers worked out from those figures. Pages that load in the background are awaited
 * with until rather than read at once. The hosts pages read and write the file in hosts, and
 * refusedUnread then points Sys.HOSTS at a missing file to check the failure path, so it comes
 * last in a test.
 */
package com.obtanex.toolbox;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SysPagesTest extends AppRun {

    /**
     * Gives the activity manager fixed totals so that the memory texts are known in advance.
     */
    static void memory(long total, long avail) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = total; mi.availMem = avail;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    @Test public void homeShowsTheDevice() throws Exception {
        // 8 GB total with 5 GB free is expected to read as 3.0 GB used of 8.0 GB.
        memory(8L << 30, 5L << 30);
        // With Robolectric's 4096-byte blocks, 250000 available blocks come to 976.6 MB and
        // 1000000 blocks to 3.8 GB, the second text checked below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 250000);
        // Temperature is given in tenths of a degree, so 315 should read as 31.5°C.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        Files.write(hosts.toPath(), (Pages.MARK_BEGIN + "\n0.0.0.0 a.com\n0.0.0.0 b.com\n" + Pages.MARK_END + "\n").getBytes());
        PageActivity p = open("home");
        assertTrue(shows(p, "3.0 GB / 8.0 GB"));
        assertTrue(shows(p, "976.6 MB / 3.8 GB"));
        assertTrue(shows(p, "80% · 31.5°C"));
        assertTrue(shows(p, "Android 15（SDK 35）"));
        // The blocked count arrives after a background read of the hosts file, so it is waited
        // for; once it shows, the checking text must be gone.
        until(() -> shows(p, "已拦截 2 条"));
        assertFalse(shows(p, "检测中…"));
    }

    @Test public void sysinfoCopiesEverything() {
        PageActivity p = open("sysinfo");
        for (String row : new String[]{"厂商", "型号", "安全补丁", "内核", "ABI", "CPU 核心", "内存", "可用存储", "屏幕", "电量", "温度"})
            assertTrue(row, shows(p, row));
        tap(p, "复制全部信息");
        assertEquals("已复制", toast());
        assertTrue(clip().startsWith("厂商 "));
        assertTrue(clip().contains("CPU " + Runtime.getRuntime().availableProcessors() + " 核"));
    }

    @Test public void cleanEmptiesTheCache() throws Exception {
        Files.write(new File(app().getCacheDir(), "junk.bin").toPath(), new byte[2048]);
        File sub = new File(app().getCacheDir(), "img"); sub.mkdirs();
        Files.write(new File(sub, "t.bin").toPath(), new byte[1024]);
        PageActivity p = open("clean");
        // 2048 bytes at the top plus 1024 in a subfolder give 3072, or 3.0 KB, so nested files
        // have to be counted.
        until(() -> shows(p, "3.0 KB"));
        tap(p, "一键清理");
        assertEquals("已清理 3.0 KB", toast());
        // The subfolder must be removed too, not just emptied, for the cache to list nothing.
        assertEquals(0, app().getCacheDir().listFiles().length);
        assertTrue(shows(p, "0 B"));
    }

    @Test public void perfShowsMemoryAndEndsProcesses() {
        // 2 GB free of 8 GB means 75% in use, the figure awaited below.
        memory(8L << 30, 2L << 30);
        ActivityManager.RunningAppProcessInfo a = new ActivityManager.RunningAppProcessInfo("x", 1, new String[]{"com.x"});
        // This process lists the app's own package as well, yet the toast below still expects both
        // processes to be ended.
        ActivityManager.RunningAppProcessInfo b = new ActivityManager.RunningAppProcessInfo("y", 2, new String[]{"com.y", app().getPackageName()});
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(a, b));
        PageActivity p = open("perf");
        assertTrue(shows(p, "2 个"));
        until(() -> shows(p, "75%"));
        tap(p, "清理后台进程");
        assertEquals("已结束 2 个后台进程", toast());
    }

    @Test public void networkPingsAndRefusesOptions() {
        PageActivity p = open("network");
        for (String row : new String[]{"WiFi", "连接类型", "本机 IP", "IPv6"}) assertTrue(row, shows(p, row));
        // The host field is found by its hint text.
        EditText host = (EditText) find(p, "www.baidu.com");
        // A name starting with a dash is refused, as is a blank one after trimming.
        host.setText("-c");
        tap(p, "开始测试");
        assertTrue(shows(p, "请填域名或 IP 地址。"));
        host.setText("  ");
        tap(p, "开始测试");
        assertTrue(shows(p, "请填域名或 IP 地址。"));
        host.setText("127.0.0.1");
        tap(p, "开始测试");
        // Waits for the ping summary, which expects three packets sent.
        until(() -> shows(p, "3 packets transmitted"));
    }

    /** A hosts file that can't be read is not written over: the tap ends in the failure toast. */
    void refusedUnread(PageActivity p, String button) {
        File unread = new File(tmp.getRoot(), "unread");
        Sys.HOSTS = unread.getPath();
        // The count is taken before the tap, so the wait ends on the new toast rather than on an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        tap(p, button);
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(toast().startsWith("写入失败"));
        assertFalse(unread.exists());
    }

    @Test public void netctlLevelsWriteAndRemoveTheBlock() throws Exception {
        PageActivity p = open("netctl");
        until(() -> shows(p, "未开启"));
        tap(p, "基础拦截");
        // The basic level is expected to write 30 domains, and the strongest level 98.
        until(() -> shows(p, "已开启，正在拦截 30 条域名"));
        assertEquals(30, Pages.countBlocked(read(hosts)));
        tap(p, "最大程度拦截");
        until(() -> shows(p, "已开启，正在拦截 98 条域名"));
        assertEquals(98, Pages.countBlocked(read(hosts)));
        // The block goes in after the localhost line, and switching it off leaves only that line.
        assertTrue(read(hosts).startsWith("127.0.0.1 localhost\n" + Pages.MARK_BEGIN));
        tap(p, "关闭拦截（清空规则）");
        until(() -> shows(p, "已关闭"));
        assertEquals("127.0.0.1 localhost\n", read(hosts));
        refusedUnread(p, "基础拦截");
    }

    @Test public void adblockWritesRemovesAndDiagnoses() throws Exception {
        PageActivity p = open("adblock");
        until(() -> shows(p, "防护未开启"));
        tap(p, "写入拦截规则");
        until(() -> shows(p, "已写入 49 条"));
        assertEquals("规则已写入（直接写入）", toast());
        assertEquals(49, Pages.countBlocked(read(hosts)));
        // A fresh page must read the written rules back from the file.
        PageActivity again = open("adblock");
        until(() -> shows(again, "49 条生效中") && shows(again, "防护已开启"));
        tap(again, "移除拦截规则");
        until(() -> "规则已移除（直接写入）".equals(toast()));
        assertEquals("127.0.0.1 localhost\n", read(hosts));

        // Expected to copy the DNS host name and open the private DNS settings.
        tap(again, "AdGuard 家庭保护");
        assertEquals("family.adguard-dns.com", clip());
        assertEquals("android.settings.PRIVATE_DNS_SETTINGS", shadowOf(again).getNextStartedActivity().getAction());

        tap(again, "重新检测 Root / 看诊断");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(d.getWindow().getDecorView()).toString().contains("su -c id"));
        assertTrue(texts(d.getWindow().getDecorView()).toString().contains("→ 成功"));

        refusedUnread(again, "移除拦截规则");
        // A path whose folder does not exist must fail the write as well.
        Sys.HOSTS = new File(tmp.getRoot(), "nodir/hosts").getPath();
        tap(again, "写入拦截规则");
        until(() -> toast().startsWith("写入失败"));
    }
}
