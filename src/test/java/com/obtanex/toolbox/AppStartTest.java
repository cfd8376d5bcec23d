/*
 * Checks how the launcher screen starts and routes. MainActivity lists every section and item from
 * Menu.build, and a tapped row starts PageActivity with its key and title. The "open" extra jumps
 * straight to a page, and the tests cover a known key, an unknown key and an empty one.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppRun {

    @Test public void launchShowsHeaderAndAllSections() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> t = texts(main);
        for (String s : new String[]{"Win 工具箱", "v1.5", "8 组", "Win 工具箱 · 手机版 v1.5"}) assertTrue(s, t.contains(s));
        int items = 0;
        for (Menu.Section sec : Menu.build()) {
            assertTrue(sec.name, t.contains(sec.name));
            for (Menu.Item it : sec.items) { assertTrue(it.title, t.contains(it.title)); items++; }
        }
        // This is the sum of items over all sections, so adding or removing a menu item changes
        // it.
        assertEquals(25, items);
        // Launching must install a default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
        // The test also waits for Root.cached() to leave UNKNOWN, and it fails by timeout if
        // launching never resolves it.
        until(() -> Root.cached() != Root.UNKNOWN);
    }

    @Test public void tapOnRowOpensItsPage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "系统信息");
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals("sysinfo", it.getStringExtra("key"));
        assertEquals("系统信息", it.getStringExtra("title"));
        PageActivity p = page(it);
        assertTrue(shows(p, "复制全部信息"));
        // The back arrow finishes the page.
        tap(p, "‹");
        assertTrue(p.isFinishing());
    }

    @Test public void openExtraGoesStraightToThePage() {
        PageActivity p = open("wheel");
        assertEquals("转盘决定", p.getIntent().getStringExtra("title"));
        assertTrue(shows(p, "开始转"));
        // An unknown key still opens a page, and that page names the key it didn't know.
        PageActivity unknown = open("nosuch");
        assertTrue(shows(unknown, "未知页面"));
        assertTrue(shows(unknown, "nosuch"));
        Activity plain = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("open", "")).setup().get();
        // An empty open extra routes nowhere, so MainActivity stays on its own list.
        assertFalse(plain.isFinishing());
        assertTrue(shows(plain, "8 组"));
    }
}
