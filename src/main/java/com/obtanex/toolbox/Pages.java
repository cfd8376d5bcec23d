package com.obtanex.toolbox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** home · sysinfo · clean · perf · network · netctl · adblock · security · crash */
public class Pages {

    // ========== 页面分发 ==========
    public static void build(Activity act, String page, LinearLayout body) {
        // Every screen appends through a.add, so callers must pass a PageActivity; any other
        // Activity throws ClassCastException here, before any key is tested.
        PageActivity a = (PageActivity) act;
        // Keys are compared exactly and case-sensitively, and the first match returns. equals is
        // called on the literal, so a null page matches nothing and reaches the unknown-page card.
        if ("home".equals(page)) { home(a); return; }
        if ("sysinfo".equals(page)) { sysinfo(a); return; }
        if ("clean".equals(page)) { clean(a); return; }
        if ("perf".equals(page)) { perf(a); return; }
        if ("network".equals(page)) { network(a); return; }
        if ("netctl".equals(page)) { netctl(a); return; }
        if ("adblock".equals(page)) { adblock(a); return; }
        if ("appnet".equals(page)) { PagesApps.appnet(a); return; }
        if ("security".equals(page)) { security(a); return; }
        if ("crash".equals(page)) { crash(a); return; }
        if ("appmgr".equals(page)) { PagesApps.appmgr(a); return; }
        if ("phoneonly".equals(page)) { PagesApps.phoneonly(a); return; }
        if ("godmode".equals(page)) { PagesApps.godmode(a); return; }
        if ("quick".equals(page)) { PagesApps.quick(a); return; }
        if ("utils".equals(page)) { PagesApps.utils(a); return; }
        if ("led".equals(page)) { PagesFun.led(a); return; }
        if ("wheel".equals(page)) { PagesFun.wheel(a); return; }
        if ("gomoku".equals(page)) { PagesFun.gomoku(a); return; }
        if ("timecalc".equals(page)) { PagesFun.timecalc(a); return; }
        if ("cert".equals(page)) { PagesFun.cert(a); return; }
        if ("imagetool".equals(page)) { PagesFun.imagetool(a); return; }
        if ("zip".equals(page)) { PagesFun.zip(a); return; }
        if ("frame".equals(page)) { PagesFun.frame(a); return; }
        if ("plugins".equals(page)) { Plugins.page(a); return; }
        if ("update".equals(page)) { Update.page(a); return; }
        // Fallback card shows the unmatched key as its subtitle, which makes a misspelled key
        // visible on screen.
        a.add(Ui.cardBlock(a, "未知页面", page));
    }

    // ========== 首页 ==========
    static void home(final PageActivity a) {
        // 顶部欢迎卡
        LinearLayout hero = Ui.card(a);
        hero.setBackground(Ui.round(a, 0xFF0E1626, 16f, 0xFF1E3450, 1f));
        hero.addView(Ui.text(a, "你好，这台手机我接管了", 16, Ui.TEXT, true));
        TextView hs = Ui.text(a, "左边栏那一套，搬进兜里了。", 12.5f, Ui.SUB, false);
        hs.setPadding(0, Ui.dp(a, 6), 0, 0);
        hero.addView(hs);
        Ui.gap(hero, 14);
        // 资源面板：内存 / 存储
        long[] mem = new long[]{ Sys.totalMem(a),
                          Sys.totalMem(a) - Sys.availMem(a)};
        // Storage is read once as {total, free}; the tile below shows free space but draws its bar
        // from the used share.
        long[] st = Sys.storage(); // {total, free}
        LinearLayout mrow = Ui.row(a);
        // Bar fraction is used/total memory, e.g. 3 GB used of 8 GB gives 0.375, which metric
        // draws as 37. The total > 0 guard avoids division by zero when the total can't be read.
        mrow.addView(metric(a, "内存已用",
            Sys.fmtBytes(mem[1]) + " / " + Sys.fmtBytes(mem[0]),
            mem[0] > 0 ? (float) mem[1] / mem[0] : 0f, 0xFF00AEFF), Ui.wgt(1));
        // Fixed spacer between the two weight-1 tiles, so they share the remaining width equally.
        mrow.addView(new View(a), Ui.lpm(a, 10, 1));
        // Fraction is 1 - free/total, so 32 GB free of 128 GB fills the bar to 0.75, while the
        // text shows free over total.
        mrow.addView(metric(a, "存储可用",
            Sys.fmtBytes(st[1]) + " / " + Sys.fmtBytes(st[0]),
            st[0] > 0 ? 1f - (float) st[1] / st[0] : 0f, 0xFF00D68F), Ui.wgt(1));
        hero.addView(mrow);
        a.add(hero);

        // 快捷入口（左边栏核心，搬进兜里）
        LinearLayout qcard = Ui.cardBlock(a, "常用入口", null);
        LinearLayout r1 = Ui.row(a);
        // Each tile's last argument is a page key handed to PagesApps.openPage, so it must match
        // one of the keys dispatched in build.
        r1.addView(quickTile(a, "清理加速", "✧", 0xFF00D68F, "clean"), Ui.wgt(1));
        r1.addView(gap8(a));
        r1.addView(quickTile(a, "应用断网", "⊘", 0xFFFF5C5C, "appnet"), Ui.wgt(1));
        r1.addView(gap8(a));
        r1.addView(quickTile(a, "手持弹幕", "▮", 0xFFFF3CA0, "led"), Ui.wgt(1));
        qcard.addView(r1);
        Ui.gap(qcard, 8);
        LinearLayout r2 = Ui.row(a);
        r2.addView(quickTile(a, "系统信息", "i", 0xFF00AEFF, "sysinfo"), Ui.wgt(1));
        r2.addView(gap8(a));
        r2.addView(quickTile(a, "病毒拦截", "⛨", 0xFFFFD23C, "adblock"), Ui.wgt(1));
        r2.addView(gap8(a));
        r2.addView(quickTile(a, "帧率监测", "⌁", 0xFF9B7BFF, "frame"), Ui.wgt(1));
        qcard.addView(r2);
        a.add(qcard);

        // 状态卡（Root / hosts）—— 详情异步填
        LinearLayout sc = Ui.cardBlock(a, "当前状态", null);
        // Placeholders that the background task below overwrites; they are final so the inner
        // runnables can capture them.
        final TextView rootV = Ui.value(a, "检测中…");
        final TextView hostV = Ui.value(a, "检测中…");
        kvView(a, sc, "Root 权限", rootV);
        kvView(a, sc, "hosts 拦截", hostV);
        Ui.kv(sc, a, "电池", Sys.batteryPct(a) + "% · " + Sys.batteryTemp(a));
        Ui.kv(sc, a, "开机时长", Sys.uptime());
        Ui.kv(sc, a, "版本", "Android " + Build.VERSION.RELEASE + "（SDK " + Build.VERSION.SDK_INT + "）");
        a.add(sc);

        // The Root probe and the hosts read may block, so they run off the UI thread; only the
        // view updates are posted back through Ui.ui.
        Ui.bg(new Runnable() { public void run() {
            final boolean r = Sys.hasRoot();
            // Counts only entries inside the marker block, so hosts lines written by anything else
            // never show as active blocking.
            final int blocked = countBlocked(Sys.readHosts());
            Ui.ui(new Runnable() { public void run() {
                rootV.setText(r ? "已获取" : "未获取（部分功能受限）");
                rootV.setTextColor(r ? 0xFF00D68F : 0xFFFFD23C);
                // Zero covers both an absent block and an unreadable file, because countBlocked
                // returns 0 for null.
                hostV.setText(blocked > 0 ? "已拦截 " + blocked + " 条" : "未开启");
                hostV.setTextColor(blocked > 0 ? 0xFF00D68F : Ui.SUB);
            }});
        }});
    }

    // ========== 网络状态 ==========
    static void network(final PageActivity a) {
        LinearLayout c = Ui.cardBlock(a, "网络状态", null);
        // These four reads run synchronously on the UI thread while the page is built.
        Ui.kv(c, a, "WiFi", Sys.wifiSsid(a));
        Ui.kv(c, a, "连接类型", Sys.netType(a));
        Ui.kv(c, a, "本机 IP", Sys.localIp());
        // True as soon as any interface has a non-loopback IPv6 address; link-local addresses
        // count too.
        Ui.kv(c, a, "IPv6", hasV6() ? "支持" : "未获取");
        a.add(c);

        // Ping 测试
        LinearLayout pc = Ui.cardBlock(a, "Ping 测试", "填域名或 IP，走系统命令，结果可能慢一点。");
        final EditText target = Ui.input(a, "example.com");
        // Prefilled text replaces the hint, so a single tap tests a default host.
        target.setText("www.baidu.com");
        pc.addView(target, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final TextView out = Ui.text(a, "", 12, Ui.SUB, false);
        out.setBackground(Ui.round(a, 0xFF0F1520, 10));
        out.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 10));
        out.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(a, 10), 0, 0);
        pc.addView(out, lp);
        TextView bRun = Ui.btn(a, "开始测试", 0);
        bRun.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Input is read at click time and copied into a final so the background runnable can
            // use it.
            final String t = target.getText().toString().trim();
            if (t.length() == 0) return;
            // The string is spliced into a command line, so only host characters are accepted and
            // a leading '-' is refused; otherwise the value could be read as a ping option.
            if (!isHostArg(t)) { out.setText("请填域名或 IP 地址。"); return; }
            out.setText("正在 ping " + t + " …");
            Ui.bg(new Runnable() { public void run() {
                // -c 3 sends three echo requests and -W 2 waits up to two seconds per reply; the
                // whole output text is shown unparsed.
                String res = Sys.run("ping -c 3 -W 2 " + t, 9000);
                // Null or blank output is reported as no reply, on the assumption that ICMP is
                // blocked.
                final String show = (res == null || res.trim().length() == 0) ? "没有返回，可能被系统限制 ICMP。" : res;
                Ui.ui(new Runnable() { public void run() { out.setText(show); }});
            }});
        }});
        pc.addView(bRun);
        a.add(pc);

        // DNS / 代理
        LinearLayout dc = Ui.cardBlock(a, "DNS / 代理", "系统 DNS 一般走运营商，想换可去私有 DNS 设置。");
        TextView bSet = Ui.btnInCard(a, "打开网络设置", 1);
        bSet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // If the wireless settings screen cannot start, the general settings screen opens
            // instead.
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); }
            catch (Throwable e) { a.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
        }});
        dc.addView(bSet);
        a.add(dc);
    }
    // 只接受域名 / IPv4 / IPv6 的字符，且不以 '-' 开头
    private static boolean isHostArg(String s) {
        // 253 is the longest textual DNS name, so longer input is refused before the pattern
        // check.
        if (s.length() == 0 || s.length() > 253 || s.charAt(0) == '-') return false;
        return s.matches("[A-Za-z0-9._:%\\-]+");
    }
    static boolean hasV6() {
        try {
            // getNetworkInterfaces may return null. Collections.list would then throw, and the
            // catch below turns that, and any permission error, into false.
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
                for (java.net.InetAddress ad : java.util.Collections.list(ni.getInetAddresses()))
                    if (ad instanceof java.net.Inet6Address && !ad.isLoopbackAddress()) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    // ========== 系统信息 ==========
    static void sysinfo(PageActivity a) {
        // One snapshot of storage and memory feeds every row below.
        long[] st = Sys.storage(); long mTotal = Sys.totalMem(a), mAvail = Sys.availMem(a);
        LinearLayout dev = Ui.cardBlock(a, "设备", null);
        Ui.kv(dev, a, "厂商", Build.MANUFACTURER);
        Ui.kv(dev, a, "型号", Build.MODEL);
        Ui.kv(dev, a, "设备代号", Build.DEVICE);
        Ui.kv(dev, a, "品牌", Build.BRAND);
        Ui.kv(dev, a, "主板", Build.BOARD);
        a.add(dev);

        LinearLayout os = Ui.cardBlock(a, "系统", null);
        Ui.kv(os, a, "Android", Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
        // Build.VERSION.SECURITY_PATCH is null on devices without a patch level, so "未知" is shown
        // instead.
        Ui.kv(os, a, "安全补丁", Build.VERSION.SECURITY_PATCH == null ? "未知" : Build.VERSION.SECURITY_PATCH);
        // Kernel release string as reported by the runtime's os.version property.
        Ui.kv(os, a, "内核", System.getProperty("os.version"));
        Ui.kv(os, a, "ABI", Sys.abi());
        Ui.kv(os, a, "开机时长", Sys.uptime());
        a.add(os);

        LinearLayout hw = Ui.cardBlock(a, "硬件", null);
        Ui.kv(hw, a, "CPU 核心", Sys.cores() + " 核");
        Ui.kv(hw, a, "内存", Sys.fmtBytes(mTotal - mAvail) + " / " + Sys.fmtBytes(mTotal));
        // Used storage is derived as total minus free, the same pair the next row shows as
        // available.
        Ui.kv(hw, a, "存储", Sys.fmtBytes(st[0] - st[1]) + " / " + Sys.fmtBytes(st[0]));
        Ui.kv(hw, a, "可用存储", Sys.fmtBytes(st[1]));
        android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
        Ui.kv(hw, a, "屏幕", dm.widthPixels + " × " + dm.heightPixels + " · " + dm.densityDpi + "dpi");
        a.add(hw);

        LinearLayout bat = Ui.cardBlock(a, "电池", null);
        Ui.kv(bat, a, "电量", Sys.batteryPct(a) + "%");
        Ui.kv(bat, a, "温度", Sys.batteryTemp(a));
        a.add(bat);

        TextView copy = Ui.btn(a, "复制全部信息", 3);
        // The clipboard text is rebuilt by buildInfoText at click time, not copied from the rows,
        // so its values can differ from what is on screen.
        copy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("sysinfo", buildInfoText()));
            Ui.toast(a, "已复制");
        }});
        a.add(copy);
    }
    /**
     * Newline-separated summary for the clipboard; it has no memory, screen or battery lines, and
     * the storage line lists free space before total.
     */
    static String buildInfoText() {
        long[] st = Sys.storage();
        return "厂商 " + Build.MANUFACTURER + "\n型号 " + Build.MODEL + "\n设备 " + Build.DEVICE
            + "\n系统 Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
            + ")\n补丁 " + Build.VERSION.SECURITY_PATCH + "\nABI " + Sys.abi()
            + "\nCPU " + Sys.cores() + " 核\n存储 " + Sys.fmtBytes(st[1])
            + " 可用 / " + Sys.fmtBytes(st[0]);
    }

    // ========== 空间清理（扫可扫的 + 一键清应用自己的缓存 + 引到系统清理）==========
    static void clean(final PageActivity a) {
        // 顶部：总览
        final long[] sizes = new long[]{ 0 };
        // Large headline text that holds "扫描中…" until the background scan posts the byte total.
        final TextView totalV = Ui.text(a, "扫描中…", 26, Ui.TEXT, true);
        LinearLayout top = Ui.card(a);
        top.addView(Ui.text(a, "应用缓存", 13, Ui.SUB, false));
        totalV.setPadding(0, Ui.dp(a, 6), 0, 0);
        top.addView(totalV);
        TextView note = Ui.text(a, "只清自家缓存 + 系统可清理项，不碰你的照片文件。", 11.5f, Ui.DIM, false);
        note.setPadding(0, Ui.dp(a, 8), 0, 0);
        top.addView(note);
        TextView btnClean = Ui.btn(a, "一键清理", 0);
        // Stays disabled until the first scan finishes, so a click cannot run while the initial
        // size calculation is still going.
        btnClean.setEnabled(false);
        top.addView(btnClean);
        a.add(top);

        // 深度清理入口
        LinearLayout deep = Ui.cardBlock(a, "深度清理",
            "系统缓存得借系统界面下手，点下面直达。");
        TextView bStorage = Ui.btnInCard(a, "打开系统存储设置", 1);
        bStorage.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)); }
            catch (Throwable e) { a.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
        }});
        deep.addView(bStorage);
        a.add(deep);

        Ui.bg(new Runnable() { public void run() {
            // sizes is a one-element array so the background runnable can store a value that the
            // UI runnable reads.
            sizes[0] = cacheSize(a);
            Ui.ui(new Runnable() { public void run() {
                totalV.setText(Sys.fmtBytes(sizes[0])); btnClean.setEnabled(true);
            }});
        }});
        // Deleting and rescanning run on the UI thread, so a large cache blocks the interface
        // until the click handler returns.
        btnClean.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The freed amount comes from clearCaches' before/after difference, not from summing
            // deleted files.
            long freed = clearCaches(a);
            totalV.setText(Sys.fmtBytes(cacheSize(a)));
            Ui.toast(a, "已清理 " + Sys.fmtBytes(freed));
        }});

        LinearLayout det = Ui.cardBlock(a, "本轮可清理项", null);
        Ui.kv(det, a, "应用缓存目录", "系统私有，可清");
        Ui.kv(det, a, "代码缓存", "dex 优化产物，可清");
        Ui.kv(det, a, "外部缓存", "图片缩略图等，可清");
        Ui.kv(det, a, "其他应用缓存", "需系统界面授权", Ui.SUB);
        a.add(det);
    }
    /**
     * Sums this app's own internal, external and code cache directories; no other app's storage is
     * measured.
     */
    static long cacheSize(Context c) {
        long s = 0;
        s += Sys.dirSize(c.getCacheDir());
        s += Sys.dirSize(c.getExternalCacheDir());
        s += Sys.dirSize(c.getCodeCacheDir());
        return s;
    }
    /**
     * Clamped at zero so growth during deletion cannot give a negative figure, e.g. 5 MB before
     * and 1 MB after reports 4 MB.
     */
    static long clearCaches(Context c) {
        long before = cacheSize(c);
        deleteInside(c.getCacheDir());
        deleteInside(c.getExternalCacheDir());
        deleteInside(c.getCodeCacheDir());
        return Math.max(0, before - cacheSize(c));
    }
    /**
     * Empties dir recursively but keeps dir itself. A null dir, or a listFiles failure, stops
     * quietly.
     */
    static void deleteInside(java.io.File dir) {
        if (dir == null) return;
        java.io.File[] kids = dir.listFiles(); if (kids == null) return;
        // Recursing first empties a subdirectory before its own delete; File.delete does not
        // remove a non-empty directory. Delete results are ignored.
        for (java.io.File k : kids) { if (k.isDirectory()) deleteInside(k); k.delete(); }
    }

    // ========== 性能优化 ==========
    static void perf(final PageActivity a) {
        // Shows "—" until the background task posts the used-memory percentage.
        final TextView memV = Ui.text(a, "—", 26, Ui.TEXT, true);
        LinearLayout mem = Ui.card(a);
        mem.addView(Ui.text(a, "内存占用", 13, Ui.SUB, false));
        memV.setPadding(0, Ui.dp(a, 6), 0, 0);
        mem.addView(memV);
        TextView soft = Ui.text(a, "", 11.5f, Ui.DIM, false);
        soft.setPadding(0, Ui.dp(a, 6), 0, 0);
        mem.addView(soft);
        a.add(mem);

        LinearLayout cpu = Ui.cardBlock(a, "运行状态", null);
        Ui.kv(cpu, a, "CPU 核心", Sys.cores() + " 核");
        // Process count is read synchronously while the page is built, using runningProcs.
        Ui.kv(cpu, a, "后台进程", runningProcs(a) + " 个");
        Ui.kv(cpu, a, "开机时长", Sys.uptime());
        a.add(cpu);

        TextView bg = Ui.btn(a, "清理后台进程", 0);
        bg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // killBg runs on the UI thread. The toast number counts kill requests that did not
            // throw, not processes that actually ended.
            int n = killBg(a); Ui.toast(a, "已结束 " + n + " 个后台进程");
        }});
        a.add(bg);

        LinearLayout adv = Ui.cardBlock(a, "进阶",
            "系统级的电源与进程策略都在设置里。");
        LinearLayout r = Ui.row(a);
        TextView bDev = Ui.btn(a, "开发者选项", 1);
        bDev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
            catch (Throwable e) { a.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
        }});
        TextView bDoze = Ui.btn(a, "电池优化", 1);
        bDoze.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable e) { a.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
        }});
        // Both buttons take weight 1, and the 5 dp inner margins on each side give a 10 dp gap
        // between them.
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); l1.setMargins(0, Ui.dp(a, 12), Ui.dp(a, 5), 0);
        r.addView(bDev, l1);
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); l2.setMargins(Ui.dp(a, 5), Ui.dp(a, 12), 0, 0);
        r.addView(bDoze, l2);
        adv.addView(r);
        a.add(adv);

        Ui.bg(new Runnable() { public void run() {
            long total = Sys.totalMem(a), avail = Sys.availMem(a);
            // Long arithmetic, multiplied before dividing, so there is neither overflow nor early
            // truncation: 8e9 total and 2e9 available gives 6e11/8e9 = 75.
            final int pct = total > 0 ? (int) ((total - avail) * 100 / total) : 0;
            Ui.ui(new Runnable() { public void run() {
                memV.setText(pct + "%");
                // Above 80 and above 60 select the two warning colours; 60 or less uses the normal
                // colour.
                memV.setTextColor(pct > 80 ? Ui.DANGER : pct > 60 ? 0xFFFFD23C : 0xFF00D68F);
                // Memory is read again on the UI thread, so these byte figures may differ slightly
                // from the percentage computed above.
                soft.setText(Sys.fmtBytes(Sys.totalMem(a) - Sys.availMem(a))
                    + " 已用 / " + Sys.fmtBytes(Sys.totalMem(a)) + " 总量");
            }});
        }});
    }
    /**
     * A null list or any exception gives 0.
     */
    static int runningProcs(Context c) {
        try { ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getRunningAppProcesses() == null ? 0 : am.getRunningAppProcesses().size(); }
        catch (Throwable e) { return 0; }
    }
    /**
     * Walks every package of every running process and skips only this app's own package; a
     * package that appears in several processes is requested and counted once per appearance.
     */
    static int killBg(Context c) {
        int n = 0; try { ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses(); if (ps == null) return 0;
            for (ActivityManager.RunningAppProcessInfo p : ps) {
                if (p.pkgList == null) continue;
                for (String pkg : p.pkgList) {
                    if (pkg.equals(c.getPackageName())) continue;
                    // A failure on one package is swallowed so the loop moves on to the next; an
                    // outer failure returns the count reached so far.
                    try { am.killBackgroundProcesses(pkg); n++; } catch (Throwable ig) {}
                }
            }
        } catch (Throwable e) {} return n;
    }

    // ========== 安全检测 ==========
    static void security(final PageActivity a) {
        // All eleven checks are added as rows into this one card, in order.
        LinearLayout c = Ui.cardBlock(a, "本机检查", null);

        // 1 Root
        final TextView rD = addCheck(c, a, "Root 状态", "检测中…", true);
        // The Root row keeps "检测中…" until Root.check delivers its result through this callback.
        Root.check(new Root.Cb() { public void done(boolean r) {
            rD.setText(r ? "已获取 Root，hosts 拦截可用" : "未授权 Root，病毒拦截走免 Root 私有 DNS");
            rD.setTextColor(r ? 0xFF00D68F : Ui.SUB);
        }});

        // 2 USB 调试
        boolean adb = false; try { adb = android.provider.Settings.Global.getInt(a.getContentResolver(),
            android.provider.Settings.Global.ADB_ENABLED, 0) == 1; } catch (Throwable e) {}
        // ok is the negation, so enabled USB debugging draws the warning mark.
        addCheck(c, a, "USB 调试", adb ? "已开启，注意别乱插线" : "已关闭", !adb);

        // 3 密码 / 屏幕锁
        boolean sec = false; try { android.app.KeyguardManager km = (android.app.KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
            // Any failure, including a missing keyguard service, leaves sec false and reports no
            // screen lock.
            if (km != null && km.isDeviceSecure()) sec = true; } catch (Throwable e) {}
        addCheck(c, a, "屏幕锁", sec ? "已设置密码/图案" : "没有锁屏密码", sec);

        // 4 安全补丁
        String patch = Build.VERSION.SECURITY_PATCH;
        // Only the presence of a patch string counts as ok; the patch date is never compared with
        // anything.
        addCheck(c, a, "安全补丁", patch == null ? "未知" : patch, patch != null);

        // 5 未知来源（查不到时按允许算）
        boolean unk = true; try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) unk = a.getPackageManager().canRequestPackageInstalls(); else unk = true; } catch (Throwable e) {}
        // Below API 26, and on any exception, unk stays true, so the row always warns on those
        // devices.
        addCheck(c, a, "未知来源安装", unk ? "允许，装东西方便但有风险" : "已限制", !unk);

        // 6 加密
        String enc = "未知";
        try { DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Every status other than the two accepted ones, including unsupported, is shown as
            // not encrypted; "未知" remains only when the manager is null or the call throws.
            if (dpm != null) { int es = dpm.getStorageEncryptionStatus(); enc = (es == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || es == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) ? "已加密" : "未加密"; } } catch (Throwable e) {}
        addCheck(c, a, "存储加密", enc, "已加密".equals(enc));

        // 7 无障碍服务
        String acc = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Counts colon-separated component names in the secure setting; a null or blank value
        // means none are enabled.
        int accN = countServices(acc);
        addCheck(c, a, "无障碍服务", accN == 0 ? "没有授权，安全" : accN + " 个应用有这个权限", accN == 0);

        // 8 通知使用权
        String notif = Settings.Secure.getString(a.getContentResolver(), "enabled_notification_listeners");
        int notifN = countServices(notif);
        addCheck(c, a, "通知使用权", notifN == 0 ? "没有授权" : notifN + " 个应用能读你所有通知", notifN == 0);

        // 9 设备管理员
        int admins = 0; try { DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins returns null when no admin is active, which is treated the same as
            // zero.
            admins = dpm == null || dpm.getActiveAdmins() == null ? 0 : dpm.getActiveAdmins().size(); } catch (Throwable e) {}
        addCheck(c, a, "设备管理员", admins == 0 ? "没有应用托管本机" : admins + " 个应用有管理权", admins == 0);

        // 10 VPN
        addCheck(c, a, "VPN 连接", VpnBlockService.running ? "正在跑（WinBox 断网）" : "当前没有 VPN", true);

        // 11 私有 DNS
        boolean spec = "hostname".equals(Pages.readGlobal(a, "private_dns_mode"));
        // Only mode "hostname", a named provider, counts as enabled; any other mode value is shown
        // as not enabled.
        addCheck(c, a, "私有 DNS", spec ? "已启用过滤解析" : "未启用", spec);

        a.add(c);

        // 明细与去处
        LinearLayout det = Ui.cardBlock(a, "风险入口明细",
            "上面那三个只要有一项不为零，就点开看看是谁——木马最爱的就是无障碍和通知使用权。");
        TextView bA = Ui.btnInCard(a, "查看无障碍服务", 1);
        bA.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
            catch (Throwable e) { Ui.toast(a, "打不开"); }
        }});
        det.addView(bA);
        TextView bN = Ui.btnInCard(a, "查看通知使用权", 1);
        bN.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
            catch (Throwable e) { Ui.toast(a, "打不开"); }
        }});
        det.addView(bN);
        TextView bAdmin = Ui.btnInCard(a, "查看设备管理员", 1);
        bAdmin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { a.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)); }
            catch (Throwable e) { Ui.toast(a, "打不开"); }
        }});
        det.addView(bAdmin);
        a.add(det);

        a.add(Ui.cardBlock(a, "提醒",
            "手机端没有电脑那种实时文件监控，这里做的是「能查的都查一遍」，结论按状态给。"));
        TextView re = Ui.btn(a, "重新检查", 1);
        re.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A full rebuild re-reads every setting and starts a new Root.check, instead of
            // patching individual rows.
            a.getBody().removeAllViews(); security(a);
        }});
        a.add(re);
    }
    /**
     * Returns the state TextView so an asynchronous check can rewrite it later. Masking the colour
     * with 0x22ffffff keeps its RGB and lowers the alpha to at most 0x22, which gives a faint
     * badge background.
     */
    static TextView addCheck(LinearLayout parent, Context c, String name, String state, boolean ok) {
        LinearLayout r = Ui.row(c);
        r.setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 8));
        TextView dot = Ui.text(c, ok ? "✓" : "!", 13, ok ? 0xFF00D68F : 0xFFFFD23C, true);
        dot.setGravity(Gravity.CENTER); dot.setBackground(Ui.round(c, (ok ? 0xFF00D68F : 0xFFFFD23C) & 0x22ffffff, 8f));
        dot.setLayoutParams(Ui.lpm(c, 26, 26));
        r.addView(dot);
        LinearLayout mid = Ui.col(c);
        mid.addView(Ui.text(c, name, 13, Ui.TEXT, true));
        TextView sub = Ui.text(c, state, 11.5f, Ui.SUB, false); mid.addView(sub);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        mp.setMargins(Ui.dp(c, 10), 0, 0, 0); r.addView(mid, mp);
        parent.addView(r); return sub;
    }
    /**
     * Splits on ':' and skips empty pieces, so "a/.S:b/.T:" gives 2, and null or whitespace gives
     * 0.
     */
    static int countServices(String s) {
        if (s == null || s.trim().length() == 0) return 0;
        String[] parts = s.split(":"); int n = 0;
        for (String p : parts) if (p.trim().length() > 0) n++; return n;
    }

    // ========== 崩溃记录 ==========
    static void crash(final PageActivity a) {
        LinearLayout c = Ui.cardBlock(a, "崩溃记录",
            "自家崩溃会写成日志，方便回头查是哪一步炸的。");
        // listFiles returns null when the directory does not exist or cannot be listed, which is
        // treated as zero logs.
        java.io.File[] files = App.crashDir(a).listFiles();
        int n = files == null ? 0 : files.length;
        Ui.kv(c, a, "日志条数", String.valueOf(n));
        Ui.kv(c, a, "存放位置", "应用私有目录 /crash");
        a.add(c);

        if (n == 0) a.add(Ui.cardBlock(a, "暂无记录", "一路顺风。"));
        else {
            LinearLayout lc = Ui.cardBlock(a, "最近记录", null);
            // Sorted newest first by modification time, so the rows below show the most recent
            // logs.
            java.util.Arrays.sort(files, new Comparator<java.io.File>() { public int compare(java.io.File x, java.io.File y) {
                return Long.compare(y.lastModified(), x.lastModified());
            }});
            // At most eight rows are listed; the count card above still reports the total.
            int show = Math.min(files.length, 8);
            for (int i = 0; i < show; i++) {
                final java.io.File f = files[i];
                LinearLayout row = Ui.row(a);
                row.setPadding(0, Ui.dp(a, 9), 0, Ui.dp(a, 9));
                LinearLayout left = Ui.col(a);
                left.addView(Ui.text(a, f.getName(), 12.5f, Ui.TEXT, true));
                // Size and a month-day hour:minute timestamp, formatted with a fixed Chinese
                // locale.
                left.addView(Ui.text(a, Sys.fmtBytes(f.length()) + " · "
                    + new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA)
                        .format(new java.util.Date(f.lastModified())), 11, Ui.DIM, false));
                row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                TextView v = Ui.text(a, "查看", 12, Ui.ACCENT, true);
                row.addView(v);
                row.setClickable(true);
                // f is a fresh final on each iteration, so each row opens its own file.
                row.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { showLog(a, f); } });
                lc.addView(row);
            }
            a.add(lc);
        }

        TextView clr = Ui.btn(a, "清空日志", 2);
        clr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            java.io.File[] all = App.crashDir(a).listFiles();
            // Delete results are ignored; the rebuild lists the directory again, so any file that
            // was not removed still appears.
            if (all != null) for (java.io.File f : all) f.delete();
            a.getBody().removeAllViews(); crash(a); Ui.toast(a, "已清空");
        }});
        a.add(clr);

        // 测试崩溃：直接抛 RuntimeException
        TextView test = Ui.btn(a, "制造一次测试崩溃（会闪退）", 3);
        test.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Thrown straight from the click handler and caught nowhere in this code, so the app
            // process terminates.
            throw new RuntimeException("WinBox 测试崩溃");
        }});
        a.add(test);
    }
    static void showLog(Context c, java.io.File f) {
        // The whole file is read into a buffer sized from its length and decoded as UTF-8; any
        // exception puts the error text in the dialog instead.
        String body; try { byte[] b = new byte[(int) f.length()]; java.io.FileInputStream in = new java.io.FileInputStream(f); in.read(b); in.close(); body = new String(b, "UTF-8"); }
        catch (Throwable e) { body = "读取失败：" + e; }
        ScrollView sv = new ScrollView(c); TextView t = Ui.text(c, body, 11, Ui.SUB, false);
        t.setTypeface(Typeface.MONOSPACE); t.setTextIsSelectable(true);
        t.setPadding(Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16), Ui.dp(c, 16));
        sv.addView(t);
        // The positive button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(c).setTitle(f.getName()).setView(sv).setPositiveButton("关闭", null).show();
    }

    // ========== Root 诊断弹窗 ==========
    static void showRootDiag(final PageActivity a) {
        // Root's diagnostic text is followed by a header line and Sys.lastWriteLog, the log of the
        // latest hosts write.
        String txt = Root.diagText() + "\n--- 最近一次写 hosts ---\n" + Sys.lastWriteLog;
        ScrollView sv = new ScrollView(a);
        TextView t = Ui.text(a, txt.length()==0 ? "还没有检测记录，点一次「重新检测 Root」。" : txt, 12, Ui.SUB, false);
        t.setTypeface(Typeface.MONOSPACE); t.setTextIsSelectable(true);
        t.setPadding(Ui.dp(a,16),Ui.dp(a,16),Ui.dp(a,16),Ui.dp(a,16));
        sv.addView(t);
        new AlertDialog.Builder(a).setTitle("Root 诊断").setView(sv)
            .setPositiveButton("复制", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                ((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("diag", txt));
                Ui.toast(a,"诊断内容已复制");}})
            .setNegativeButton("关闭",null).show();
    }

    // ========== 病毒拦截（hosts 两段式，加 BEGIN/END 标记便于精确撤除）==========
    public static final String MARK_BEGIN = "# >>> WinBox Android Block BEGIN";
    /**
     * countBlocked and stripBlock compare trimmed lines to these exact strings. Changing either
     * one would leave blocks already written to hosts files unrecognised and never removed.
     */
    public static final String MARK_END   = "# <<< WinBox Android Block END";

    // 内置拦截源：恶意 / 弹窗 / 挖矿 / 短链域名
    public static final String[] MAL_BASE = {
        // 挖矿 / 脚本
        "coin-hive.com","coin-hive.org","crypto-loot.com","webminepool.com","authedmine.com",
        "jsecoin.com","webmine.pro","crypto-webminer.com",
        // 弹窗广告联盟
        "popads.net","popcash.net","poptm.com","propellerads.com","propellerpops.com",
        "clickadu.com","hilltopads.net","adcash.com","exoclick.com","exdynsrv.com",
        "realsrv.com","juicyads.com","trafficjunky.net","plugrush.com","ero-advertising.com",
        // 常见广告/推广联盟
        "revcontent.com","mgid.com","bidvertiser.com","adsterra.com","clickaine.com",
        "admaven.com","galaksion.com","mondiad.com","onclickalgo.com","adnium.com",
        "trafficstars.com","tsyndicate.com","adspyglass.com",
        // 短链
        "adf.ly","sh.st","linkbucks.com","ouo.io","ouo.press","bc.vc","cuty.io",
        "adfoc.us","linkshrink.net","shrinkme.io","shorte.st",
        // 弹窗广告联盟
        "revenuehits.com","popmyads.com"
    };
    // 广告 / 统计域名，按档位取前若干条
    public static final String[] AD_BASE = {
        "doubleclick.net","googlesyndication.com","googleadservices.com","adservice.google.com",
        "ads.yahoo.com","adnxs.com","adsrvr.org","rubiconproject.com","pubmatic.com",
        "openx.net","criteo.com","criteo.net","taboola.com","outbrain.com","zedo.com",
        "adcolony.com","applovin.com","unityads.unity3d.com","vungle.com","chartboost.com",
        "inmobi.com","mopub.com","startapp.com","tapjoy.com","supersonicads.com",
        "umeng.com","umeng.co","cnzz.com","talkingdata.com","growingio.com","sensorsdata.cn",
        "hm.baidu.com","pos.baidu.com","cpro.baidu.com","union.baidu.com","tanx.com",
        "alimama.com","simba.taobao.com","gdt.qq.com","e.qq.com","pgdt.gtimg.cn",
        "adsmind.gdtimg.com","mi.ad.xiaomi.com","ads.mi.com","ad.huawei.com","pps.huawei.com",
        "adcolony.mobi","adsdk.yandex.ru","ads.tiktok.com","analytics.tiktok.com",
        "ad.360yield.com","adform.net","smartadserver.com","yieldmo.com","sharethrough.com",
        "triplelift.com","teads.tv","spotxchange.com","springserve.com","beachfront.com",
        "district-m.net","loopme.me","smaato.net","adups.com","adsage.cn","iresearch.cn",
        "miaozhen.com","admaster.com.cn"
    };

    // 全局分级拦截：0=基础(最常见)… 4=最大程度。level = -1 表示「关闭拦截」改走清空
    static void applyAdBlock(final PageActivity a, final int level, final int[] tierSizes, final TextView statusV) {
        // The whole read-strip-append-write cycle of the hosts file runs off the UI thread; only
        // the status update is posted back.
        Ui.bg(new Runnable() { public void run() {
            // Any earlier block is removed first, so choosing a level replaces the current rules
            // instead of stacking them.
            String old = Sys.readHosts();
            String cur = stripBlock(old);
            int written = 0;
            if (level >= 0) {
                StringBuilder sb = new StringBuilder(cur);
                // Makes MARK_BEGIN start its own line.
                if (!cur.endsWith("\n")) sb.append('\n');
                sb.append(MARK_BEGIN).append('\n');
                // 广告分级源 + 恶意/挖矿按分级递进加量
                int adCount = Math.min(tierSizes[level], AD_BASE.length);
                for (int i = 0; i < adCount; i++) { sb.append("0.0.0.0 ").append(AD_BASE[i]).append('\n'); written++; }
                // Malicious entries grow six per level: level 0 gives 6, level 2 gives 18, level 4
                // gives 30 of MAL_BASE's 49. Level 0 writes 24 + 6 = 30 lines, and level 4 writes
                // 68 + 30 = 98.
                int malCount = Math.min(MAL_BASE.length, (level + 1) * 6);
                for (int i = 0; i < malCount; i++) { sb.append("0.0.0.0 ").append(MAL_BASE[i]).append('\n'); written++; }
                sb.append(MARK_END).append('\n');
                cur = sb.toString();
            }
            // writeHosts returns null on failure, otherwise a description of how the file was
            // written, which the toast shows. With level -1 the stripped file is written back, so
            // only the marker block disappears. A file that could not be read is not written at
            // all, so its own entries are never replaced by the block alone.
            final String how = old == null ? null : Sys.writeHosts(cur);
            // Copied into a final for capture by the UI runnable.
            final int n = written;
            Ui.ui(new Runnable() { public void run() {
                if (how == null) { Ui.toast(a, "写入失败：系统分区完全只读时这条走不通，用上面免 Root 的私有 DNS 效果一样"); }
                else { statusV.setText(n>0 ? "已开启，正在拦截 "+n+" 条域名" : "已关闭");
                    statusV.setTextColor(n>0 ? 0xFF00D68F : Ui.SUB);
                    Ui.toast(a, n>0 ? "已写入 "+n+" 条规则（"+how+"）" : "规则已清空"); }
            }});
        }});
    }

    // ========== 广告拦截（分档写 hosts）==========
    static void netctl(final PageActivity a) {
        LinearLayout top = Ui.card(a);
        top.addView(Ui.text(a, "广告拦截", 15, Ui.TEXT, true));
        final TextView stat = Ui.text(a, "读取中…", 12.5f, Ui.SUB, false);
        stat.setPadding(0, Ui.dp(a, 6), 0, 0);
        top.addView(stat);
        a.add(top);

        String[] names = {"基础拦截", "轻量拦截", "家庭拦截", "高度拦截", "最大程度拦截"};
        // Passed to applyAdBlock as tierSizes, in the same order as names and descs. The "约 N 条"
        // label shows only these ad counts, not the malicious entries added on top.
        final int[] caps = {24, 47, 58, 78, 95};
        String[] descs = {"只拦最吵的几个", "日常够用", "含成人内容域名", "拦得更狠，可能误伤", "能拦的全拦"};
        LinearLayout tc = Ui.cardBlock(a, "拦截档位", "写系统 hosts，需要 Root。");
        for (int i = 0; i < 5; i++) {
            LinearLayout row = Ui.row(a);
            row.setPadding(Ui.dp(a,10), Ui.dp(a,11), Ui.dp(a,10), Ui.dp(a,11));
            row.setBackground(Ui.round(a, 0xFF0F1520, 10f, 0xFF223046, 1f));
            LinearLayout lr = Ui.col(a);
            lr.addView(Ui.text(a, names[i], 13.5f, Ui.TEXT, true));
            lr.addView(Ui.text(a, descs[i]+" · 约 "+caps[i]+" 条", 11, Ui.DIM, false));
            row.addView(lr, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView act = Ui.text(a, "启用", 12, Ui.ACCENT, true);
            act.setBackground(Ui.round(a, 0x2200AEFF, 8f));
            act.setPadding(Ui.dp(a,10), Ui.dp(a,5), Ui.dp(a,10), Ui.dp(a,5));
            row.addView(act);
            row.setClickable(true);
            // Copy of the loop index so each row's listener applies its own level.
            final int idx = i;
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Writes in the background and then updates the shared stat line in the top card.
                applyAdBlock(a, idx, caps, stat);
            }});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(a,8), 0, 0);
            tc.addView(row, lp);
        }
        TextView bOff = Ui.btnInCard(a, "关闭拦截（清空规则）", 2);
        bOff.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // -1 takes the removal path: the stripped file is written back with no block.
            applyAdBlock(a, -1, caps, stat);
        }});
        tc.addView(bOff);
        a.add(tc);

        LinearLayout bc = Ui.cardBlock(a, "默认浏览器", "Android 不让程序直接改默认浏览器，这里直达设置页。");
        TextView bDef = Ui.btnInCard(a, "打开默认应用设置", 1);
        bDef.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens the default-apps settings screen; if that fails, the general settings screen
            // opens.
            try { a.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
            catch (Throwable e) { a.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
        }});
        bc.addView(bDef);
        a.add(bc);

        // 异步查已写入条数
        Ui.bg(new Runnable() { public void run() {
            // Replaces "读取中…" with the real entry count once the hosts file has been read.
            final int n = countBlocked(Sys.readHosts());
            Ui.ui(new Runnable() { public void run() {
                stat.setText(n>0 ? "已开启，正在拦截 "+n+" 条域名" : "未开启");
                stat.setTextColor(n>0 ? 0xFF00D68F : Ui.SUB);
            }});
        }});
    }

    static void adblock(final PageActivity a) {
        // 顶部：当前系统私有 DNS 状态
        String mode = readGlobal(a, "private_dns_mode");
        String host = readGlobal(a, "private_dns_spec_hostname");
        // Protection counts as on only when the mode is "hostname" and a non-empty hostname is
        // also set.
        boolean dnsOn = "hostname".equals(mode) && host != null && host.length() > 0;
        LinearLayout top = Ui.card(a);
        top.addView(Ui.text(a, "恶意域名拦截", 15, Ui.TEXT, true));
        // When DNS is already on, the status is final right away; otherwise it waits for the hosts
        // count below.
        final TextView stat = Ui.text(a, dnsOn ? "防护已开启" : "正在检测…", 12.5f, dnsOn ? 0xFF00D68F : Ui.SUB, true);
        stat.setPadding(0, Ui.dp(a, 6), 0, 0);
        top.addView(stat);
        TextView tip = Ui.text(a, "两条路二选一：免 Root 走系统私有 DNS，有 Root 就走 hosts 落地。", 11.5f, Ui.DIM, false);
        tip.setPadding(0, Ui.dp(a, 8), 0, 0); top.addView(tip);
        a.add(top);

        // ① 当前状态
        LinearLayout cur = Ui.cardBlock(a, "当前状态", null);
        // Three cases: the active hostname, mode set but hostname empty, or off with the raw mode
        // value (null shown as "未知").
        Ui.kv(cur, a, "私有 DNS", dnsOn ? host : "hostname".equals(mode) ? "已启用但没填主机" : "关闭（"+(mode==null?"未知":mode)+"）", dnsOn ? 0xFF00D68F : Ui.SUB);
        TextView hostV = Ui.value(a, "检测中…");
        kvView(a, cur, "hosts 规则", hostV);
        a.add(cur);

        // ② 免 Root · 私有 DNS
        LinearLayout dc = Ui.cardBlock(a, "免 Root · 私有 DNS", "点一家，域名自动复制，然后粘进系统设置。全程不碰系统分区，也不用 Root。");
        // Each row is {label, hostname, description}; only the hostname is copied and compared
        // with the current setting.
        final String[][] dns = new String[][]{
            {"AdGuard 广告 + 跟踪", "dns.adguard-dns.com", "挡广告和追踪，最常用"},
            {"AdGuard 家庭保护", "family.adguard-dns.com", "再挡成人内容，家里有小孩用这个"},
            {"Cloudflare 家庭", "family.cloudflare-dns.com", "挡恶意软件 + 成人内容"},
            {"阿里公共 DNS", "dns.alidns.com", "只加密不拦截，图个干净"}
        };
        for (final String[] d : dns) {
            LinearLayout row = Ui.row(a);
            row.setPadding(Ui.dp(a,10), Ui.dp(a,10), Ui.dp(a,10), Ui.dp(a,10));
            row.setBackground(Ui.round(a, 0xFF0F1520, 10f, 0xFF223046, 1f));
            LinearLayout lr = Ui.col(a);
            lr.addView(Ui.text(a, d[0], 13, Ui.TEXT, true));
            lr.addView(Ui.text(a, d[1]+" · "+d[2], 10.5f, Ui.DIM, false));
            row.addView(lr, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Marks the row whose hostname equals the stored hostname, even when the mode is not
            // "hostname".
            boolean used = host!=null && host.equals(d[1]);
            TextView act = Ui.text(a, used ? "使用中" : "复制", 11.5f, used?0xFF00D68F:Ui.ACCENT, true);
            act.setPadding(Ui.dp(a,8), Ui.dp(a,4), Ui.dp(a,8), Ui.dp(a,4));
            row.addView(act);
            row.setClickable(true);
            // Copies the hostname and opens the settings screen; the user still has to paste and
            // save it there.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("dns", d[1]));
                Ui.toast(a, "已复制："+d[1]);
                openPrivateDns(a);
            }});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(a,8), 0, 0);
            dc.addView(row, lp);
        }
        TextView path = Ui.text(a, "设置 → 网络和互联网 → 私有 DNS → 指定提供商主机名 → 粘贴 → 保存", 11, Ui.DIM, false);
        path.setPadding(0, Ui.dp(a,12), 0, 0); dc.addView(path);
        TextView bDns = Ui.btnInCard(a, "打开私有 DNS 设置", 1);
        bDns.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openPrivateDns(a); }});
        dc.addView(bDns);
        a.add(dc);

        // ③ 有 Root · hosts 落地
        // 副标题先占位「正在检测」，Root 结果出来后再就地替换
        LinearLayout rc = Ui.cardBlock(a, "Root · hosts 落地", "正在检测 Root…");
        // Depends on cardBlock placing the subtitle TextView at child index 1, as the trailing
        // note records.
        final TextView rootSub = (TextView) rc.getChildAt(1); // cardBlock 结构: [0]标题 [1]副标题
        // Always 49 entries: the Root card writes the full MAL_BASE list and none of AD_BASE.
        Ui.kv(rc, a, "内置规则", MAL_BASE.length + " 条恶意 / 弹窗 / 挖矿域名");
        final TextView rootSt = Ui.text(a, "未写入", 11.5f, Ui.DIM, false);
        rootSt.setPadding(0, Ui.dp(a,8), 0, 0); rc.addView(rootSt);
        TextView bw = Ui.btnInCard(a, "写入拦截规则", 0);
        bw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Writes the shared marker block, replacing any level set on the netctl page.
            adBlockAction(a, rootSt, true);
        }});
        rc.addView(bw);
        TextView bc = Ui.btnInCard(a, "移除拦截规则", 2);
        bc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            adBlockAction(a, rootSt, false);
        }});
        rc.addView(bc);
        TextView diagBtn = Ui.btnInCard(a, "重新检测 Root / 看诊断", 1);
        rc.addView(diagBtn);
        TextView nr = Ui.text(a, "Android 10 以后 /system 是只读分区，写不进去时程序会自动改用 bind 挂载；这种方式重启后系统会还原，重开一次「写入拦截规则」即可。", 11, Ui.DIM, false);
        nr.setPadding(0, Ui.dp(a,10), 0, 0); rc.addView(nr);
        a.add(rc);
        // 检测 Root 后替换副标题
        Root.check(new Root.Cb() { public void done(boolean r) {
            // The subtitle is replaced according to whether Root is available, with a different
            // message for each case.
            if (rootSub != null) { rootSub.setText(r ? "本机有 Root：规则会直接写进 hosts，解析都不发出去。"
                : "没拿到 Root 授权：到面具 / 超级用户里给 Win 工具箱「允许」，再点下面的重新检测。上面那条免 Root 的路不受影响。");
                rootSub.setTextColor(r?Ui.DIM:0xFFFFD23C); }
        }});
        diagBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // invalidate discards the cached Root result, so this check probes again; the
            // diagnostic dialog opens after the result arrives.
            Ui.toast(a, "正在重新检测…"); Root.invalidate(); Root.check(new Root.Cb(){public void done(boolean r){
                if (rootSub != null) { rootSub.setText(r?"本机有 Root，可以把规则直接写进 hosts，连解析都不发出去。":"没拿到 Root 授权：到面具/超级用户里给 Win 工具箱「允许」，再点下面的重新检测。上面那条免 Root 的路不受影响。");
                    rootSub.setTextColor(r?Ui.DIM:0xFFFFD23C); }
                Ui.toast(a, r?"Root 正常":"还是没拿到 Root"); showRootDiag(a);
            }});
        }});
        // 异步查已写入条数
        // Reads the hosts file in the background, then fills the rule count, the Root card status
        // and the top status.
        Ui.bg(new Runnable() { public void run() {
            final int n = countBlocked(Sys.readHosts());
            Ui.ui(new Runnable() { public void run() {
                hostV.setText(n>0 ? n+" 条生效中" : "无");
                hostV.setTextColor(n>0?0xFF00D68F:Ui.SUB);
                // rootSt changes only when entries exist; otherwise it keeps its initial "未写入".
                if (n>0) { rootSt.setText("已写入 "+n+" 条"); rootSt.setTextColor(0xFF00D68F); }
                // 按 hosts 与私有 DNS 的实际结果更新顶部状态
                stat.setText(n>0||dnsOn ? "防护已开启" : "防护未开启");
                stat.setTextColor(n>0||dnsOn ? 0xFF00D68F : 0xFFFFD23C);
            }});
        }});

        // ④ 原理
        LinearLayout why = Ui.cardBlock(a, "为什么别人说要「无线调试」", null);
        why.addView(Ui.text(a, "无线调试给的是 shell 身份，能改系统设置、能冻结应用，但改不了 /system/etc/hosts——那个分区是只读的，除非 Root 之后 remount。所以那些工具箱用无线调试做的，本质就是替你把「私有 DNS」填好，和上面这块是一个路子。", 12, Ui.SUB, false));
        a.add(why);
    }
    // Root 卡片的写入 / 移除：整份 MAL_BASE 写进 hosts 标记段
    static void adBlockAction(final PageActivity a, final TextView st, final boolean enable) {
        // Same read-strip-write cycle as applyAdBlock, but the block always holds the full
        // MAL_BASE list.
        Ui.bg(new Runnable() { public void run() {
            // Removing the old block first makes both enable and disable replace the single shared
            // block.
            String old = Sys.readHosts();
            String cur = stripBlock(old);
            if (enable) {
                StringBuilder sb = new StringBuilder(cur);
                if (!cur.endsWith("\n")) sb.append('\n');
                sb.append(MARK_BEGIN).append('\n');
                // All 49 MAL_BASE domains are written, each mapped to 0.0.0.0.
                for (String d : MAL_BASE) sb.append("0.0.0.0 ").append(d).append('\n');
                sb.append(MARK_END).append('\n');
                cur = sb.toString();
            }
            // As in applyAdBlock, a file that could not be read is not written over.
            final String how = old == null ? null : Sys.writeHosts(cur);
            final boolean ok = how != null;
            // Counted from the text just written, not from a fresh read of the file.
            final int n = countBlocked(cur);
            // Drops Root's cached state after a successful write, so the next Root.check probes
            // again.
            if (ok) Root.invalidate();
            Ui.ui(new Runnable() { public void run() {
                if (!ok) { Ui.toast(a, "写入失败：系统分区只读，用上面免 Root 的私有 DNS 一样能挡"); }
                else { st.setText(n>0 ? "已写入 "+n+" 条" : "未写入");
                    st.setTextColor(n>0 ? 0xFF00D68F : Ui.DIM);
                    // The toast adds the write method string returned by writeHosts.
                    Ui.toast(a, (enable ? "规则已写入" : "规则已移除") + "（" + how + "）"); }
            }});
        }});
    }
    /**
     * Tries each action in order, and the first one that starts without throwing ends the method.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start these screens.
     */
    static void openPrivateDns(Context c) {
        String[] acts = new String[]{ "android.settings.PRIVATE_DNS_SETTINGS",
            "com.android.settings.PRIVATE_DNS_SETTINGS", android.provider.Settings.ACTION_WIRELESS_SETTINGS };
        for (String act : acts) {
            try { Intent it = new Intent(act); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(it); return; }
            catch (Throwable ignore) {}
        }
        // Last resort opens the general settings screen; a failure here is silently ignored.
        try { Intent it = new Intent(android.provider.Settings.ACTION_SETTINGS); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(it); } catch (Throwable e) {}
    }
    /**
     * Returns null for a missing key or on any exception, and callers treat null as unknown or
     * off.
     */
    static String readGlobal(Context c, String k) {
        try { return Settings.Global.getString(c.getContentResolver(), k); } catch (Throwable e) { return null; }
    }
    /**
     * Label on the left with weight 1, and the caller's own value view on the right, so the caller
     * keeps a reference for later updates.
     */
    static void kvView(Context c, LinearLayout parent, String k, TextView vv) {
        LinearLayout r = Ui.row(c);
        r.addView(Ui.text(c, k, 13, Ui.SUB, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.addView(vv);
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(c,7), 0, 0);
        parent.addView(r, lp);
    }
    // 资源小块：标题 + 数值 + 进度条
    static View metric(Context c, String k, String v, float frac, int col) {
        // Rounded tile with a caption, a value line and a 6 dp horizontal progress bar tinted col.
        LinearLayout b = Ui.col(c);
        b.setBackground(Ui.round(c, 0xFF0B1220, 12f));
        b.setPadding(Ui.dp(c,10), Ui.dp(c,10), Ui.dp(c,10), Ui.dp(c,10));
        b.addView(Ui.text(c, k, 10.5f, Ui.DIM, false));
        TextView vv = Ui.text(c, v, 12, Ui.TEXT, true);
        vv.setPadding(0, Ui.dp(c,3), 0, Ui.dp(c,8)); b.addView(vv);
        android.widget.ProgressBar pb = new android.widget.ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // Clamps frac to 0..1 and scales it to 0..100 with truncation: 1.3 gives 100, -0.2 gives
        // 0, 0.375 gives 37.
        pb.setMax(100); pb.setProgress((int)(Math.max(0,Math.min(1,frac))*100));
        pb.setProgressTintList(android.content.res.ColorStateList.valueOf(col));
        pb.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Ui.LINE));
        pb.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c,6)));
        b.addView(pb);
        return b;
    }
    // 快捷入口之间的横向间隔
    static View gap8(Context c) {
        // Spacer with a fixed width of 8 and a height of 1, placed between quick tiles.
        View v = new View(c);
        v.setLayoutParams(Ui.lpm(c, 8, 1));
        return v;
    }
    // 首页快捷入口：图标 + 名称，点击打开对应页面
    static View quickTile(final Context c, String name, String icon, int col, final String key) {
        LinearLayout t = Ui.col(c);
        // Fill and border are blended from a base colour toward the tile's accent with Ui.mix,
        // 0.09 for the fill and 0.35 for the border.
        t.setBackground(Ui.round(c, Ui.mix(Ui.SURFACE, col, 0.09f), 12f, Ui.mix(Ui.SURFACE, col, 0.35f), 1f));
        t.setPadding(Ui.dp(c,10), Ui.dp(c,12), Ui.dp(c,10), Ui.dp(c,10));
        t.setGravity(Gravity.CENTER);
        TextView i = Ui.text(c, icon, 16, col, true); i.setGravity(Gravity.CENTER); t.addView(i);
        TextView n = Ui.text(c, name, 11.5f, Ui.TEXT, false); n.setGravity(Gravity.CENTER);
        n.setPadding(0, Ui.dp(c,6), 0, 0); t.addView(n);
        t.setClickable(true);
        // Opens the page for key through PagesApps.openPage, passing null as the third argument.
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PagesApps.openPage(c, key, null); } });
        return t;
    }
    public static int countBlocked(String host) {
        if (host == null) return 0; int n = 0; boolean in = false;
        for (String l : host.split("\n")) {
            l = l.trim();
            if (l.equals(MARK_BEGIN)) { in = true; continue; }
            if (l.equals(MARK_END)) { in = false; continue; }
            if (in && l.startsWith("0.0.0.0")) n++;
        }
        return n;
    }
    static String stripBlock(String host) {
        if (host == null) return ""; StringBuilder out = new StringBuilder(); boolean in = false;
        for (String l : host.split("\n")) {
            String t = l.trim();
            if (t.equals(MARK_BEGIN)) { in = true; continue; }
            if (t.equals(MARK_END)) { in = false; continue; }
            if (!in) out.append(l).append('\n');
        }
        return out.toString();
    }
}
