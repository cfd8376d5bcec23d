/*
 * The app and phone pages: appmgr, appnet, godmode, quick, utils and phoneonly, each a static
 * method that adds cards to a PageActivity, in the manner of Pages and PagesFun. openPage opens a
 * page by key through MainActivity's "open" extra, which is also what the home-screen shortcuts of
 * the quick page carry. System screens open through go, which falls back to the settings screen.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** appmgr · appnet · godmode · quick · utils · phoneonly */
public class PagesApps {

    /** 按 key 打开功能页；title 为 null 时经 MainActivity 的 open 参数按目录取标题 */
    public static void openPage(Context c, String key, String title) {
        c.startActivity(title == null ? openIntent(c, key)
                : new Intent(c, PageActivity.class).putExtra("key", key).putExtra("title", title));
    }

    /** MainActivity 带 open 参数：直接跳到该页，桌面快捷方式也用它 */
    static Intent openIntent(Context c, String key) {
        return new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra("open", key);
    }

    /** 打开系统界面，打不开就退回设置首页 */
    static void go(Activity a, Intent it) {
        try { a.startActivity(it); }
        catch (Throwable e) { a.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
    }

    /** 已装的用户应用（不含自己），按名称排序 */
    static List<ApplicationInfo> userApps(final Context c) {
        final PackageManager pm = c.getPackageManager();
        List<ApplicationInfo> out = new ArrayList<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0))
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !ai.packageName.equals(c.getPackageName())) out.add(ai);
        Collections.sort(out, new Comparator<ApplicationInfo>() { public int compare(ApplicationInfo x, ApplicationInfo y) {
            return label(pm, x).compareToIgnoreCase(label(pm, y));
        }});
        return out;
    }
    static String label(PackageManager pm, ApplicationInfo ai) { return String.valueOf(pm.getApplicationLabel(ai)); }

    // ========== 应用管理 ==========
    static void appmgr(final PageActivity a) {
        final PackageManager pm = a.getPackageManager();
        List<ApplicationInfo> apps = userApps(a);
        a.add(Ui.cardBlock(a, "已安装应用", "共 " + apps.size() + " 个，点一个选择打开、卸载或看详情。"));
        for (ApplicationInfo ai : apps) {
            final String pkg = ai.packageName, name = label(pm, ai);
            String ver;
            try { ver = pm.getPackageInfo(pkg, 0).versionName; } catch (Throwable e) { ver = null; }
            String glyph = name.length() > 0 ? name.substring(0, 1) : "?";
            a.add(Ui.tapRow(a, glyph, 0xFF9B7BFF, name, pkg + (ver == null ? "" : " · v" + ver), new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(a).setTitle(name).setItems(new String[]{"打开", "卸载", "应用详情"},
                        new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                            if (w == 0) {
                                Intent li = pm.getLaunchIntentForPackage(pkg);
                                if (li == null) Ui.toast(a, "这个应用没有启动入口");
                                else a.startActivity(li);
                            } else if (w == 1) {
                                a.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
                            } else {
                                go(a, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
                            }
                        }}).show();
                }
            }));
        }
    }

    // ========== 应用断网 ==========
    static void appnet(final PageActivity a) {
        final LinearLayout top = Ui.card(a);
        top.addView(Ui.text(a, "应用断网", 15, Ui.TEXT, true));
        final TextView st = Ui.text(a, "", 12.5f, Ui.SUB, true);
        st.setPadding(0, Ui.dp(a, 6), 0, 0);
        top.addView(st);
        top.addView(Ui.text(a, "走本机 VPN，只把勾选的应用收进来，一个包都不转发，免 Root。", 11.5f, Ui.DIM, false));
        final Runnable refresh = new Runnable() { public void run() {
            st.setText(VpnBlockService.running ? "运行中：已断网 " + VpnBlockService.blocked(a).size() + " 个应用" : "未运行");
            st.setTextColor(VpnBlockService.running ? 0xFF00D68F : Ui.SUB);
        }};
        refresh.run();
        TextView bStart = Ui.btnInCard(a, "开始断网", 0);
        bStart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (VpnBlockService.blocked(a).isEmpty()) { Ui.toast(a, "先勾选要断网的应用"); return; }
            Intent prep = VpnService.prepare(a);
            if (prep == null) { vpn(a, VpnBlockService.ACTION_START, st, refresh); return; }
            // 首次使用要用户同意建立 VPN，同意后再启动
            a.resultHandler = new PageActivity.ResultHandler() { public void onResult(int rc, int rs, Intent data) {
                if (rc == 1101 && rs == Activity.RESULT_OK) vpn(a, VpnBlockService.ACTION_START, st, refresh);
            }};
            a.startActivityForResult(prep, 1101);
        }});
        top.addView(bStart);
        TextView bStop = Ui.btnInCard(a, "停止断网", 2);
        bStop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            vpn(a, VpnBlockService.ACTION_STOP, st, refresh);
        }});
        top.addView(bStop);
        a.add(top);

        LinearLayout list = Ui.cardBlock(a, "勾选要断网的应用", "改动在下次开始时生效。");
        final SharedPreferences sp = a.getSharedPreferences(VpnBlockService.PREFS, Context.MODE_PRIVATE);
        PackageManager pm = a.getPackageManager();
        Set<String> chosen = VpnBlockService.blocked(a);
        for (ApplicationInfo ai : userApps(a)) {
            final String pkg = ai.packageName;
            CheckBox cb = new CheckBox(a);
            cb.setText(label(pm, ai) + " · " + pkg);
            cb.setTextColor(Ui.TEXT);
            cb.setChecked(chosen.contains(pkg));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean on) {
                    Set<String> s = VpnBlockService.blocked(a);
                    if (on) s.add(pkg); else s.remove(pkg);
                    sp.edit().putStringSet(VpnBlockService.KEY, s).apply();
                }
            });
            list.addView(cb);
        }
        a.add(list);
    }
    /** 交给服务启停，稍后刷新状态行 */
    static void vpn(Context c, String action, View status, Runnable refresh) {
        c.startService(new Intent(c, VpnBlockService.class).setAction(action));
        status.postDelayed(refresh, 500);
    }

    // ========== 上帝模式 ==========
    static void godmode(final PageActivity a) {
        a.add(Ui.cardBlock(a, "上帝模式", "藏得深的系统设置，一点直达。有的机型改了入口，打不开时会退回设置首页。"));
        String[][] items = {
            {"开发者选项", "USB 调试、动画速度、后台限制", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS},
            {"正在运行的服务", "看谁在后台常驻", "com.android.settings/.Settings$DevRunningServicesActivity"},
            {"电池用量", "哪个应用最费电", Intent.ACTION_POWER_USAGE_SUMMARY},
            {"通知使用权", "谁能读你的通知", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
            {"默认应用", "浏览器、桌面、短信", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS},
            {"使用情况访问", "谁能看你的使用记录", Settings.ACTION_USAGE_ACCESS_SETTINGS},
            {"悬浮窗权限", "谁能盖在别的应用上面", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
            {"全部应用", "含系统应用的完整列表", Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS},
        };
        for (final String[] it : items) {
            a.add(Ui.tapRow(a, "✦", 0xFF9B7BFF, it[0], it[1], new View.OnClickListener() { public void onClick(View v) {
                Intent in = it[2].contains("/") ? new Intent().setComponent(android.content.ComponentName.unflattenFromString(it[2]))
                        : new Intent(it[2]);
                go(a, in);
            }}));
        }
    }

    // ========== 快捷入口 ==========
    static void quick(final PageActivity a) {
        a.add(Ui.cardBlock(a, "快捷入口", "点一行直接打开；点「固定」放到桌面，下次一点就到。"));
        List<String> keys = java.util.Arrays.asList("clean", "appnet", "adblock", "led", "sysinfo", "network", "frame", "wheel");
        for (Menu.Section sec : Menu.build())
            for (final Menu.Item it : sec.items) {
                if (!keys.contains(it.key)) continue;
                LinearLayout row = Ui.tapRow(a, it.glyph, it.color, it.title, it.desc, new View.OnClickListener() {
                    public void onClick(View v) { openPage(a, it.key, it.title); }
                });
                TextView pin = Ui.text(a, "固定", 12, Ui.ACCENT, true);
                pin.setPadding(Ui.dp(a, 10), Ui.dp(a, 6), 0, Ui.dp(a, 6));
                pin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pin(a, it); } });
                row.addView(pin);
                a.add(row);
            }
    }
    static void pin(PageActivity a, Menu.Item it) {
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) { Ui.toast(a, "桌面不支持固定快捷方式"); return; }
        sm.requestPinShortcut(new ShortcutInfo.Builder(a, "open_" + it.key).setShortLabel(it.title)
                .setIcon(Icon.createWithResource(a, R.mipmap.ic_launcher)).setIntent(openIntent(a, it.key)).build(), null);
        Ui.toast(a, "已请求固定到桌面：" + it.title);
    }

    // ========== 实用工具 ==========
    static void utils(final PageActivity a) {
        // 随机数
        LinearLayout rc = Ui.cardBlock(a, "随机数", "在两个整数之间（含两端）随机取一个。");
        LinearLayout rr = Ui.row(a);
        final EditText lo = Ui.input(a, "下限"); lo.setText("1");
        final EditText hi = Ui.input(a, "上限"); hi.setText("100");
        rr.addView(lo, Ui.wgt(1)); rr.addView(new View(a), Ui.lpm(a, 10, 1)); rr.addView(hi, Ui.wgt(1));
        rc.addView(rr);
        final TextView rOut = Ui.text(a, "", 22, Ui.ACCENT, true);
        TextView bR = Ui.btnInCard(a, "生成", 0);
        bR.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            long x, y;
            try { x = Long.parseLong(lo.getText().toString().trim()); y = Long.parseLong(hi.getText().toString().trim()); }
            catch (NumberFormatException e) { Ui.toast(a, "上下限要填整数"); return; }
            if (x > y) { Ui.toast(a, "下限不能大于上限"); return; }
            rOut.setText(String.valueOf(x + (long) Math.floor(Math.random() * ((double) y - x + 1))));
        }});
        rc.addView(bR); rc.addView(rOut);
        a.add(rc);

        // 进制转换
        LinearLayout bc = Ui.cardBlock(a, "进制转换", "填一个数，点它是几进制。");
        final EditText num = Ui.input(a, "例如 255 或 ff");
        bc.addView(num);
        final TextView bOut = Ui.text(a, "", 13, Ui.TEXT, false);
        bOut.setTypeface(Typeface.MONOSPACE);
        LinearLayout br = Ui.row(a);
        for (final int base : new int[]{2, 8, 10, 16}) {
            TextView b = Ui.btn(a, base + " 进制", 1);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                long n;
                try { n = Long.parseLong(num.getText().toString().trim(), base); }
                catch (NumberFormatException e) { Ui.toast(a, "不是合法的 " + base + " 进制数"); return; }
                bOut.setText("二进制  " + Long.toString(n, 2) + "\n八进制  " + Long.toString(n, 8)
                        + "\n十进制  " + n + "\n十六进制 " + Long.toString(n, 16).toUpperCase());
            }});
            LinearLayout.LayoutParams lp = Ui.wgt(1); lp.setMargins(base == 2 ? 0 : Ui.dp(a, 6), Ui.dp(a, 10), 0, Ui.dp(a, 10));
            br.addView(b, lp);
        }
        bc.addView(br); bc.addView(bOut);
        a.add(bc);

        // 密码生成
        LinearLayout pc = Ui.cardBlock(a, "密码生成", "长度 4 到 64 位，至少选一种字符。");
        final EditText len = Ui.input(a, "长度"); len.setText("16");
        pc.addView(len);
        final String[] sets = {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "!@#$%^&*()-_=+[]{}?"};
        final CheckBox[] kinds = new CheckBox[sets.length];
        String[] names = {"大写字母", "小写字母", "数字", "符号"};
        for (int i = 0; i < sets.length; i++) {
            kinds[i] = new CheckBox(a); kinds[i].setText(names[i]); kinds[i].setTextColor(Ui.TEXT);
            kinds[i].setChecked(i < 3);
            pc.addView(kinds[i]);
        }
        final TextView pOut = Ui.text(a, "", 16, 0xFF00D68F, true);
        pOut.setTypeface(Typeface.MONOSPACE); pOut.setTextIsSelectable(true);
        TextView bP = Ui.btnInCard(a, "生成密码", 0);
        bP.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            int n;
            try { n = Integer.parseInt(len.getText().toString().trim()); } catch (NumberFormatException e) { n = 0; }
            if (n < 4 || n > 64) { Ui.toast(a, "长度填 4 到 64"); return; }
            StringBuilder pool = new StringBuilder();
            for (int i = 0; i < sets.length; i++) if (kinds[i].isChecked()) pool.append(sets[i]);
            if (pool.length() == 0) { Ui.toast(a, "至少选一种字符"); return; }
            SecureRandom r = new SecureRandom(); StringBuilder pw = new StringBuilder();
            for (int i = 0; i < n; i++) pw.append(pool.charAt(r.nextInt(pool.length())));
            pOut.setText(pw);
        }});
        TextView bCopy = Ui.btnInCard(a, "复制", 3);
        bCopy.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (pOut.length() == 0) { Ui.toast(a, "先生成密码"); return; }
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("password", pOut.getText()));
            Ui.toast(a, "已复制");
        }});
        pc.addView(bP); pc.addView(pOut); pc.addView(bCopy);
        a.add(pc);
    }

    // ========== 手机专属 ==========
    static void phoneonly(final PageActivity a) {
        LinearLayout tc = Ui.cardBlock(a, "手电筒", "用相机闪光灯照明。");
        final TextView bTorch = Ui.btnInCard(a, "打开手电筒", 0);
        final boolean[] torch = {false};
        bTorch.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            CameraManager cm = a.getSystemService(CameraManager.class);
            try {
                String id = null;
                for (String c : cm.getCameraIdList())
                    if (Boolean.TRUE.equals(cm.getCameraCharacteristics(c).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) { id = c; break; }
                if (id == null) { Ui.toast(a, "这台手机没有闪光灯"); return; }
                cm.setTorchMode(id, !torch[0]);
                torch[0] = !torch[0];
                bTorch.setText(torch[0] ? "关闭手电筒" : "打开手电筒");
            } catch (Throwable e) { Ui.toast(a, "手电筒打不开：" + e.getMessage()); }
        }});
        tc.addView(bTorch);
        a.add(tc);

        LinearLayout vc = Ui.cardBlock(a, "震动", "试一下马达。");
        TextView bVib = Ui.btnInCard(a, "震动一下", 1);
        bVib.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Vibrator vib = a.getSystemService(Vibrator.class);
            if (vib == null || !vib.hasVibrator()) { Ui.toast(a, "这台手机没有震动马达"); return; }
            vib.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
        }});
        vc.addView(bVib);
        a.add(vc);

        LinearLayout sc = Ui.cardBlock(a, "屏幕常亮", "只在这一页生效，离开就恢复。");
        final TextView bOn = Ui.btnInCard(a, "开启常亮", 1);
        bOn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            boolean on = (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            if (on) a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            bOn.setText(on ? "开启常亮" : "关闭常亮");
        }});
        sc.addView(bOn);
        a.add(sc);
    }
}
