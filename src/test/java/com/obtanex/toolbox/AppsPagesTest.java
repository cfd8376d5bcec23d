/*
 * Tests the pages that deal with apps and the phone: the app manager, tiles and pinned shortcuts,
 * hidden settings screens, the number and password tools, and the torch, vibration and screen-on
 * controls. install adds fake user apps to Robolectric's package manager. Each test then opens its
 * page, taps through it and checks the started intent, the toast or the state of the system shadow
 * it expects.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppsPagesTest extends AppRun {

    /** Installs a user app; with a launcher entry when asked. */
    static void install(String pkg, String name, boolean launcher) {
        // Every fake app reports version 2.1, which the app list shows next to the package name.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg; pi.versionName = "2.1";
        pi.applicationInfo = new ApplicationInfo();
        // nonLocalizedLabel is the label the package manager loads for the app, so the app appears
        // under name.
        pi.applicationInfo.packageName = pkg; pi.applicationInfo.name = name; pi.applicationInfo.nonLocalizedLabel = name;
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        spm.installPackage(pi);
        if (launcher) {
            // A MAIN/LAUNCHER filter on pkg.Main gives the package a launchable activity; without
            // it the app has no entry to open.
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            spm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            spm.addIntentFilterForActivity(cn, f);
        }
    }

    @Test public void homeQuickTileOpensItsPage() {
        PageActivity home = open("home");
        tap(home, "应用断网");
        // The tile does not open the page itself. It starts MainActivity with an open extra, and
        // the test follows that route.
        Intent via = shadowOf(home).getNextStartedActivity();
        assertEquals("appnet", via.getStringExtra("open"));
        Activity main = Robolectric.buildActivity(MainActivity.class, via).setup().get();
        PageActivity p = page(shadowOf(main).getNextStartedActivity());
        assertEquals("应用断网", p.getIntent().getStringExtra("title"));
    }

    @Test public void appmgrListsOpensUninstallsAndShowsDetails() {
        install("com.demo.notes", "记事本", true);
        install("com.demo.daemon", "后台服务", false);
        PageActivity p = open("appmgr");
        // Only the two fake user apps are counted.
        assertTrue(shows(p, "共 2 个"));
        assertTrue(shows(p, "com.demo.notes · v2.1"));
        tap(p, "后台服务");
        // The dialog items go by position: 0 opens the app, 1 uninstalls it and 2 shows its
        // details.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Opening an app installed without a launcher entry only shows a toast.
        assertEquals("这个应用没有启动入口", toast());
        tap(p, "记事本");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("com.demo.notes", shadowOf(p).getNextStartedActivity().getComponent().getPackageName());
        tap(p, "记事本");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent del = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:com.demo.notes", del.getDataString());
        tap(p, "记事本");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
    }

    @Test public void godmodeOpensHiddenScreens() {
        PageActivity p = open("godmode");
        tap(p, "开发者选项");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
        tap(p, "正在运行的服务");
        assertEquals("com.android.settings", shadowOf(p).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void quickOpensAndPinsShortcuts() {
        PageActivity p = open("quick");
        tap(p, "手持弹幕");
        assertEquals("led", page(shadowOf(p).getNextStartedActivity()).getIntent().getStringExtra("key"));
        tap((Activity) p, "固定");
        // The pinned shortcut's intent is launched through MainActivity, and the page it opens
        // takes its title from the shortcut's short label.
        ShortcutManager sm = p.getSystemService(ShortcutManager.class);
        assertEquals(1, sm.getPinnedShortcuts().size());
        Intent shortcut = sm.getPinnedShortcuts().get(0).getIntent();
        Activity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        PageActivity opened = page(shadowOf(main).getNextStartedActivity());
        assertEquals(sm.getPinnedShortcuts().get(0).getShortLabel(), opened.getIntent().getStringExtra("title"));
    }

    @Test public void utilsRandomBaseAndPassword() {
        PageActivity p = open("utils");
        // The two bounds are found by their shown text or hint, 1 and 100.
        EditText lo = (EditText) find(p, "1"), hi = (EditText) find(p, "100");
        lo.setText("7"); hi.setText("7");
        tap(p, "生成");
        // With both bounds at 7 the result must be 7, so "7" appears three times: in the two
        // inputs and in the result.
        assertEquals(3, java.util.Collections.frequency(texts(p), "7"));
        lo.setText("9"); hi.setText("3");
        tap(p, "生成");
        assertEquals("下限不能大于上限", toast());
        hi.setText("x");
        tap(p, "生成");
        assertEquals("上下限要填整数", toast());

        // "ff" read as base 16 is 255, which is 11111111 in binary and 377 in octal.
        EditText num = (EditText) find(p, "例如 255 或 ff");
        num.setText("ff");
        tap(p, "16 进制");
        assertTrue(shows(p, "二进制  11111111\n八进制  377\n十进制  255\n十六进制 FF"));
        tap(p, "8 进制");
        // The same input read as octal is rejected, because f is not an octal digit.
        assertEquals("不是合法的 8 进制数", toast());

        tap(p, "复制");
        // Tapping copy before any password exists only shows a toast.
        assertEquals("先生成密码", toast());
        ((EditText) find(p, "16")).setText("20");
        ((CheckBox) find(p, "大写字母")).setChecked(false);
        ((CheckBox) find(p, "小写字母")).setChecked(false);
        tap(p, "生成密码");
        tap(p, "复制");
        // With only digits left checked and a length of 20, the clipboard must hold exactly 20
        // digits.
        assertTrue(clip(), clip().matches("[0-9]{20}"));
        ((CheckBox) find(p, "数字")).setChecked(false);
        tap(p, "生成密码");
        // All three character boxes are now unchecked.
        assertEquals("至少选一种字符", toast());
        ((EditText) find(p, "20")).setText("3");
        tap(p, "生成密码");
        // The boxes are still all unchecked here, yet the length message is shown, so a length of
        // 3 is checked before the character choice.
        assertEquals("长度填 4 到 64", toast());
    }

    @Test public void phoneonlyTorchVibrateAndScreen() {
        PageActivity p = open("phoneonly");
        tap(p, "打开手电筒");
        // Before any camera is added, the page finds no flash.
        assertEquals("这台手机没有闪光灯", toast());
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera "0" reports a flash, so the torch calls go to it.
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = p.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", cc);
        tap(p, "打开手电筒");
        assertTrue(shadowOf(cm).getTorchMode("0"));
        tap(p, "关闭手电筒");
        assertFalse(shadowOf(cm).getTorchMode("0"));

        tap(p, "震动一下");
        assertTrue(shadowOf(p.getSystemService(Vibrator.class)).isVibrating());

        tap(p, "开启常亮");
        // Keep-screen-on is a window flag, so it is tested as a single bit of the flags.
        assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tap(p, "关闭常亮");
        assertEquals(0, p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
