/*
 * The plugin page. "导包安装" picks an APK with the document picker, copies it into
 * cacheDir/update/ and starts the installer; "官网在线市场" lists the site's plugins.json, each row
 * saying whether that package is installed, with download and install through Update's code.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/** 插件中心：本地导入 APK，或从官网市场下载安装。 */
public class Plugins {

    static void page(final PageActivity a) {
        LinearLayout ic = Ui.cardBlock(a, "导包安装", "选一个 APK 文件，直接交给系统安装。");
        TextView pick = Ui.btnInCard(a, "选择 APK", 0);
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.android.package-archive");
            a.resultHandler = new PageActivity.ResultHandler() { public void onResult(int rc, int rs, Intent data) {
                if (rc != 1201 || rs != Activity.RESULT_OK || data == null || data.getData() == null) return;
                try {
                    Update.install(a, Update.save(a, a.getContentResolver().openInputStream(data.getData()),
                            "import_" + System.currentTimeMillis() + ".apk"));
                } catch (Throwable e) { Ui.toast(a, "读取 APK 失败"); }
            }};
            try { a.startActivityForResult(it, 1201); }
            catch (Throwable t) { Ui.toast(a, "没有文件选择器"); }
        }});
        ic.addView(pick);
        a.add(ic);

        final LinearLayout mc = Ui.cardBlock(a, "官网在线市场", "极速启动等扩展是独立应用，需单独安装。");
        final TextView st = Ui.text(a, "正在加载…", 12, Ui.SUB, false);
        st.setPadding(0, Ui.dp(a, 8), 0, 0);
        mc.addView(st);
        a.add(mc);
        Ui.bg(new Runnable() { public void run() {
            String err = null; JSONArray arr = null;
            try { arr = new JSONObject(Update.fetch("plugins.json")).getJSONArray("plugins"); }
            catch (IOException e) { err = "连不上官网：" + e.getMessage(); }
            catch (Throwable e) { err = "官网的插件列表有误"; }
            final String fe = err; final JSONArray fa = arr;
            Ui.ui(new Runnable() { public void run() {
                if (fe != null) { st.setText(fe); st.setTextColor(Ui.DANGER); return; }
                st.setText("共 " + fa.length() + " 个插件");
                for (int i = 0; i < fa.length(); i++) mc.addView(row(a, fa.optJSONObject(i)));
            }});
        }});
    }

    private static View row(final PageActivity a, JSONObject p) {
        LinearLayout r = Ui.col(a);
        r.setPadding(0, Ui.dp(a, 12), 0, 0);
        String pkg = p.optString("package");
        boolean have;
        try { a.getPackageManager().getPackageInfo(pkg, 0); have = true; } catch (Throwable e) { have = false; }
        r.addView(Ui.text(a, p.optString("name") + "  v" + p.optString("version"), 14, Ui.TEXT, true));
        r.addView(Ui.text(a, p.optString("description"), 11.5f, Ui.SUB, false));
        r.addView(Ui.text(a, have ? "已安装" : "未安装", 11.5f, have ? 0xFF00D68F : Ui.DIM, true));
        final String apk = p.optString("apk");
        final TextView b = Ui.btnInCard(a, have ? "下载并更新" : "下载并安装", 1);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Update.download(a, apk, b); }});
        r.addView(b);
        return r;
    }
}
