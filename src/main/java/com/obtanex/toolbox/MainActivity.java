/*
 * Builds the home screen entirely in code. It shows a header card, then for each Menu section a
 * label followed by one tappable row per item, then a footer, all inside a scroll view. Every row
 * starts PageActivity with the item's key and title. The same hand-off happens at once when the
 * activity is launched with an open extra, and then no home screen is built. Menu.build is called
 * separately for the header count, for titleOf and for the list.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** 主界面：按分组列出功能卡片，点击进入对应页面。 */
public class MainActivity extends Activity {

    /**
     * The header card puts a logo square and a name and version block on one row. Below it is a
     * strip showing the section count and the device maker and model.
     */
    private View header() {
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 18), Ui.dp(this, 18),
                Ui.dp(this, 18), Ui.dp(this, 18));
        col.setBackground(Ui.round(this, Ui.CARD, 18, 0xFF20304A, 1.0f));
        LinearLayout row = Ui.row(this);
        TextView logo = Ui.text(this, "W", 22, Ui.ACCENT, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(Ui.round(this, 0x2200AEFF, 14, Ui.ACCENT, 1.2f));
        row.addView(logo, Ui.lpm(this, 48, 48));

        LinearLayout left = Ui.col(this);
        left.addView(Ui.text(this, "Win 工具箱", 22, Ui.TEXT, true));
        LinearLayout infoRow = Ui.row(this);
        infoRow.setPadding(0, Ui.dp(this, 5), 0, 0);
        TextView version = Ui.text(this, "v" + Menu.VERSION, 10.5f, Ui.ACCENT, true);
        version.setBackground(Ui.round(this, 0x2200AEFF, 6));
        version.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
        infoRow.addView(version);
        TextView androidVersion = Ui.text(this, "Android " + Build.VERSION.RELEASE, 11, Ui.SUB, false);
        androidVersion.setPadding(Ui.dp(this, 8), 0, 0, 0);
        infoRow.addView(androidVersion);
        left.addView(infoRow);
        // Width 0 with weight 1 lets the name block take all the width left after the 48-dp logo.
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1f);
        grow.setMargins(Ui.dp(this, 14), 0, 0, 0);
        row.addView(left, grow);
        col.addView(row);

        Ui.gap(col, 14);
        // stat chips
        LinearLayout stats = Ui.row(this);
        stats.setBackground(Ui.round(this, 0xFF0C121D, 12));
        stats.setPadding(Ui.dp(this, 12), Ui.dp(this, 10),
                Ui.dp(this, 12), Ui.dp(this, 10));
        // This counts sections, not items, which is why the chip is labelled in groups (组).
        int sections = Menu.build().size();
        stats.addView(stat("功能", sections + " 组", Ui.ACCENT), Ui.wgt(1));
        stats.addView(stat("机型", Build.MANUFACTURER + " " + Build.MODEL, 0xFF00D68F), Ui.wgt(1.4f));
        col.addView(stats);
        return col;
    }

    private View stat(String label, String val, int color) {
        LinearLayout c = Ui.col(this);
        TextView a = Ui.text(this, label, 10.5f, Ui.DIM, false);
        TextView b = Ui.text(this, val, 12.5f, color, true);
        // Long device names are cut with an ellipsis at the end so the chip stays on one line.
        b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(a); c.addView(b);
        return c;
    }

    /** 拿到某个 key 对应功能的显示名称，找不到时返回空串 */
    private String titleOf(String key) {
        // A linear search over every item of every section. The first matching key wins, so
        // duplicate keys resolve to the earliest item.
        for (Menu.Section sec : Menu.build())
            for (Menu.Item it : sec.items)
                if (it.key.equals(key)) return it.title;
        return "";
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 带 open 参数时直接打开指定页
        String open = getIntent().getStringExtra("open");
        // An empty open extra is treated as absent, and the normal list is shown. An unknown key
        // still opens PageActivity, with the empty title that titleOf returns.
        if (open != null && open.length() > 0) {
            Intent it = new Intent(MainActivity.this, PageActivity.class);
            it.putExtra("key", open);
            it.putExtra("title", titleOf(open));
            startActivity(it);
            finish(); // 不保留主界面
            return;
        }
        getWindow().setStatusBarColor(Ui.SURFACE);
        getWindow().setNavigationBarColor(Ui.SURFACE);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.SURFACE);
        // Fill viewport stretches the column to at least the screen height when the content is
        // short.
        scroll.setFillViewport(true);
        LinearLayout root = Ui.col(this);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 18),
                Ui.dp(this, 16), Ui.dp(this, 28));

        root.addView(header());

        for (Menu.Section sec : Menu.build()) {
            Ui.gap(root, 18);
            TextView label = Ui.text(this, sec.name, 11.5f, Ui.DIM, true);
            label.setLetterSpacing(0.12f);
            label.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8));
            root.addView(label);
            for (int i = 0; i < sec.items.size(); i++) {
                // It is declared final so the click listener captures this iteration's item.
                final Menu.Item item = sec.items.get(i);
                LinearLayout a = Ui.tapRow(this, item.glyph, item.color,
                        item.title, item.desc, new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent it = new Intent(MainActivity.this, PageActivity.class);
                        it.putExtra("key", item.key);
                        it.putExtra("title", item.title);
                        startActivity(it);
                    }
                });
                // Full width and wrapped height, with an 8-dp gap below each row.
                LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
                lp.setMargins(0, 0, 0, Ui.dp(this, 8));
                root.addView(a, lp);
            }
        }

        Ui.gap(root, 22);
        LinearLayout foot = Ui.col(this);
        foot.setPadding(0, Ui.dp(this, 6), 0, 0);
        TextView f1 = Ui.text(this, "Win 工具箱 · 手机版 v" + Menu.VERSION, 11.5f, Ui.DIM, false);
        f1.setGravity(Gravity.CENTER);
        TextView f2 = Ui.text(this, "极速启动为独立应用，需单独安装", 11.5f, Ui.DIM, false);
        f2.setGravity(Gravity.CENTER);
        f2.setPadding(0, Ui.dp(this, 5), 0, 0);
        foot.addView(f1);
        foot.addView(f2);
        root.addView(foot);

        scroll.addView(root);
        setContentView(scroll);
    }
}
