package com.obtanex.toolbox;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update and plugin pages against the stand-in site, served here on 127.0.0.1. */
public class UpdatePluginsTest extends AppRun {
    /**
     * Started fresh before each test and stopped after it.
     */
    HttpServer server;
    File site;

    @Before public void serveSite() throws Exception {
        site = tmp.newFolder("site");
        for (File f : new File("stubs/site").listFiles()) Files.copy(f.toPath(), new File(site, f.getName()).toPath());
        // Port 0 takes any free port; the actual port is read back when SITE is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Drops the leading slash so the request path names a file in the copied folder.
            File f = new File(site, ex.getRequestURI().getPath().substring(1));
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A missing file gets 404; a length of -1 sends no body, which also applies to an
            // empty file.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        Update.SITE = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void stop() { server.stop(0); }

    /** The installer was started on an ApkProvider address that reads back as the site's file. */
    void installerGot(PageActivity p, String apk) throws Exception {
        // peek leaves the intent in place, so the get that follows still finds it.
        until(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent it = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = it.getData();
        assertEquals("content://com.obtanex.toolbox.apk/" + apk, u.toString());
        byte[] want = Files.readAllBytes(new File(site, apk).toPath());
        // The download must be stored under update in the cache and match the served file byte for
        // byte.
        assertArrayEquals(want, Files.readAllBytes(new File(app().getCacheDir(), "update/" + apk).toPath()));
        try (InputStream in = p.getContentResolver().openInputStream(u)) { assertArrayEquals(want, in.readAllBytes()); }
    }

    @Test public void updateOffersTheNewVersionAndInstallsIt() throws Exception {
        PageActivity p = open("update");
        assertTrue(shows(p, "v1.5"));
        // v1.5 shows at once, but the site's answer comes in the background, so the newer version
        // is awaited.
        until(() -> shows(p, "有新版本 v1.6"));
        assertTrue(shows(p, "修复若干问题，网络工具更快。"));
        tap(p, "下载并安装");
        installerGot(p, "toolbox-1.6.apk");
    }

    @Test public void updateSaysCurrentBadOrUnreachable() throws Exception {
        // Files are read on every request, so rewriting version.json changes the next answer: an
        // equal version, then text that is not JSON, then no server at all.
        Files.write(new File(site, "version.json").toPath(), "{\"version\":\"1.5\",\"apk\":\"toolbox-1.5.apk\"}".getBytes());
        PageActivity p = open("update");
        until(() -> shows(p, "已是最新版本"));
        Files.write(new File(site, "version.json").toPath(), "<html>".getBytes());
        PageActivity bad = open("update");
        until(() -> shows(bad, "官网的版本信息有误"));
        server.stop(0);
        PageActivity down = open("update");
        until(() -> shows(down, "连不上官网"));
    }

    @Test public void marketListsPluginsAndInstalls() throws Exception {
        // One plugin is installed beforehand, so the list should mark one as installed and the
        // other as not.
        AppsPagesTest.install("com.obtanex.quicklaunch", "极速启动", false);
        PageActivity p = open("plugins");
        until(() -> shows(p, "共 2 个插件"));
        assertTrue(shows(p, "极速启动  v1.2"));
        assertTrue(shows(p, "已安装"));
        assertTrue(shows(p, "未安装"));
        tap(p, "下载并安装");
        // The install is expected to fetch the plugin that is not yet installed.
        installerGot(p, "floatball-0.9.apk");
    }

    @Test public void importedApkGoesToTheInstaller() throws Exception {
        PageActivity p = open("plugins");
        tap(p, "选择 APK");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File apk = new File(site, "quicklaunch-1.2.apk");
        // Hands the picked file back as if the document picker had returned it.
        shadowOf(p).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(apk)));
        Intent it = shadowOf(p).getNextStartedActivity();
        String name = it.getData().getLastPathSegment();
        // The picked APK is expected under a new import_ name, with its bytes unchanged.
        assertTrue(name, name.startsWith("import_"));
        try (InputStream in = p.getContentResolver().openInputStream(it.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }
}
