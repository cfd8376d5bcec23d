/*
 * The update page and the site code that the plugin page shares. SITE is the site's base address
 * (the system property toolbox.site overrides it); it serves version.json, plugins.json and the
 * APKs. fetch reads a file of it off the main thread, newer compares dotted versions number by
 * number, save copies a stream into cacheDir/update/, and install hands such a file to the system
 * installer through ApkProvider's content:// address with read permission granted.
 */
package com.obtanex.toolbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** 检查更新：比对官网版本，下载到 cache/update/ 后交给系统安装器。 */
public class Update {
    /** 官网地址 */
    static String SITE = System.getProperty("toolbox.site", "https://toolbox.example.com/");

    /**
     * Adds the version card at once, then reads version.json in the background and changes views
     * only inside the Ui.ui callback. The card ends in one of three states: an error, "latest", or
     * a second card with a download button.
     */
    static void page(final PageActivity a) {
        LinearLayout cur = Ui.cardBlock(a, "当前版本", null);
        Ui.kv(cur, a, "已安装", "v" + Menu.VERSION);
        final TextView st = Ui.value(a, "正在连接官网…");
        Pages.kvView(a, cur, "官网", st);
        a.add(cur);
        Ui.bg(new Runnable() { public void run() {
            String err = null, ver = null; JSONObject j = null;
            // An IOException becomes the connection message; open raises one for no connection, a
            // timeout or a non-200 status. Any other failure, such as unparsable JSON or a missing
            // version key, becomes the bad-data message.
            try { j = new JSONObject(fetch("version.json")); ver = j.getString("version"); }
            catch (IOException e) { err = "连不上官网：" + e.getMessage(); }
            catch (Throwable e) { err = "官网的版本信息有误"; }
            // These are final copies so the inner Runnable can read the results.
            final String fe = err, v = ver; final JSONObject fj = j;
            Ui.ui(new Runnable() { public void run() {
                if (fe != null) { st.setText(fe); st.setTextColor(Ui.DANGER); return; }
                // newer is false for equal versions as well, so a site version equal to the
                // installed one counts as latest.
                if (!newer(v, Menu.VERSION)) { st.setText("已是最新版本"); st.setTextColor(0xFF00D68F); return; }
                st.setText("有新版本 v" + v); st.setTextColor(0xFFFFD23C);
                LinearLayout nc = Ui.cardBlock(a, "新版本 v" + v, fj.optString("notes", ""));
                final String apk = fj.optString("apk");
                final TextView b = Ui.btnInCard(a, "下载并安装", 0);
                // The button itself is passed on so download can disable it and show its progress
                // text on it.
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { download(a, apk, b); }});
                nc.addView(b);
                a.add(nc);
            }});
        }});
    }

    /** v 是否比 base 新：按点分段逐个比数字，缺的段当 0 */
    static boolean newer(String v, String base) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, so it is newer. "1.5"
        // against "1.5.0" pads the missing third part with 0, ends equal and returns false.
        String[] x = v.trim().split("\\."), y = base.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }
    /**
     * Only digits are kept before parsing, so "v2" gives 2. A part with no digits, or with too
     * many to fit in an int, throws NumberFormatException and counts as 0.
     */
    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Requests SITE plus the relative name, with an 8 s connect and a 15 s read timeout. Any
     * status but 200 is raised as an IOException naming the code, so callers handle it like a
     * network error.
     */
    static InputStream open(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SITE + name).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(15000);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        return c.getInputStream();
    }

    /**
     * The whole body is buffered in memory and decoded as UTF-8; copy closes the connection's
     * stream.
     */
    static String fetch(String name) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        copy(open(name), bo);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 整个流抄过去，两头都关上 */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop stops on the first read that returns 0 or less, which includes the end of the
        // stream (-1).
        byte[] buf = new byte[8192]; int r;
        while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        out.close(); in.close();
    }

    /** 把流存成 cacheDir/update/name，ApkProvider 只从这里取 */
    static File save(Context c, InputStream in, String name) throws IOException {
        File dir = new File(c.getCacheDir(), "update");
        dir.mkdirs();
        File f = new File(dir, name);
        // An existing file of the same name is overwritten.
        copy(in, new FileOutputStream(f));
        return f;
    }

    /** 后台下载官网上的 apk，完成后拉起安装；btn 显示进度 */
    static void download(final PageActivity a, final String apk, final TextView btn) {
        // The button is disabled at once so that a second tap can't start another download while
        // this one runs.
        btn.setEnabled(false); btn.setText("下载中…");
        Ui.bg(new Runnable() { public void run() {
            File f = null;
            // The file takes the last path segment of apk as its name, e.g. "files/toolbox.apk" is
            // saved as toolbox.apk. Any failure, not just an IOException, leaves f null.
            try { f = save(a, open(apk), new File(apk).getName()); } catch (Throwable e) { f = null; }
            final File ff = f;
            Ui.ui(new Runnable() { public void run() {
                // The button is re-enabled on both paths, so a failed download can be retried and
                // a finished one fetched again.
                btn.setEnabled(true);
                if (ff == null) { btn.setText("下载失败，点此重试"); return; }
                btn.setText("重新下载并安装");
                install(a, ff);
            }});
        }});
    }

    static void install(Context c, File f) {
        // The file name is URI-encoded so that spaces or reserved characters stay within one path
        // segment under the package-name-plus-".apk" authority.
        Uri u = Uri.parse("content://" + c.getPackageName() + ".apk/" + Uri.encode(f.getName()));
        Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // If starting fails, for instance because no activity handles the intent, a toast is shown
        // instead of a crash.
        try { c.startActivity(it); } catch (Throwable e) { Ui.toast(c, "没有能安装的程序"); }
    }
}
