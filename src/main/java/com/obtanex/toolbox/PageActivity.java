/*
 * Hosts one feature page. onCreate builds a top bar with a back glyph, a weighted title and a
 * hidden action label, then a thin divider and a scrolling body, and hands that body to
 * Pages.build under the key from the launching intent. Page code then calls setAction,
 * setSubtitle, getBody and add, and sets resultHandler; all of these act on views created in
 * onCreate, so they work only after it has run.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 功能页容器：顶栏（返回、标题、右侧操作）+ 可滚动正文。
 */
public class PageActivity extends Activity {

    /**
     * Single callback slot for activity results. Assigning resultHandler replaces any earlier
     * handler, and while it is null, results go only to super.
     */
    public interface ResultHandler {
        void onResult(int requestCode, int resultCode, Intent data);
    }
    public ResultHandler resultHandler;

    private LinearLayout body;
    private TextView titleView;
    private TextView actionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.SURFACE);
        getWindow().setNavigationBarColor(Ui.SURFACE);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.SURFACE);

        // 顶栏
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        bar.setBackgroundColor(Ui.SURFACE);

        TextView back = Ui.text(this, "‹", 30f, Ui.TEXT, false);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, 0, 0, Ui.dp(this, 2));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        bar.addView(back, Ui.lpm(this, 44, 44));

        titleView = Ui.text(this, "", 16f, Ui.TEXT, true);
        // A width of 0 with weight 1 gives the title all bar width left over by the back glyph and
        // the action label, which pushes the action to the right edge.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1);
        tlp.setMargins(Ui.dp(this, 4), 0, 0, 0);
        bar.addView(titleView, tlp);

        actionView = Ui.text(this, "", 12.5f, Ui.ACCENT, true);
        // Stays GONE, taking no space, until setAction is called; later calls replace both the
        // label and the listener.
        actionView.setVisibility(View.GONE);
        bar.addView(actionView);

        root.addView(bar, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        // 顶栏底分隔线
        View divider = new View(this);
        divider.setBackgroundColor(0xFF151E2C);
        // Math.max keeps the divider at least 1 tall even if the scaled 0.8 value comes back as 0.
        root.addView(divider, Ui.lp(MATCH_PARENT, Math.max(1, Ui.dp(this, 0.8f))));

        // 可滚动正文
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 30));
        scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll view fill the height left under the bar and
        // divider, and setFillViewport stretches the body to at least that height.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(root);

        String key = getIntent().getStringExtra("key");
        String title = getIntent().getStringExtra("title");
        titleView.setText(title == null ? "Win 工具箱" : title);
        // Missing extras fall back to a default title and to the "home" key, which is also the key
        // of the first Menu item.
        if (key == null) key = "home";
        // Any Throwable from page building is caught and shown as a card in the body instead of
        // ending the activity. Views the builder added before failing stay in place above that
        // card.
        try {
            Pages.build(this, key, body);
        } catch (Throwable t) {
            add(errCard(t));
        }
    }

    private View errCard(Throwable t) {
        // String.valueOf on a Throwable gives its toString, which is the class name plus the
        // message.
        return Ui.cardBlock(this, "页面加载出错", String.valueOf(t));
    }

    /** 配置顶栏右侧操作按钮 */
    public void setAction(String label, View.OnClickListener click) {
        actionView.setText(label);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(click);
    }

    /** 修改顶栏标题文字 */
    public void setSubtitle(String text) {
        titleView.setText(text);
    }

    public LinearLayout getBody() { return body; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandler != null) resultHandler.onResult(requestCode, resultCode, data);
    }

    /** 把一张内容卡片加进正文 */
    public PageActivity add(View card) {
        // Each card gets a bottom margin of Ui.dp(this, 12), so consecutive cards are spaced
        // evenly. Returning this allows chained add calls.
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(this, 12));
        body.addView(card, lp);
        return this;
    }

    /** 把卡片加进正文，但给一个自定义顶部间距 */
    public PageActivity add(View card, int topDp) {
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(this, topDp), 0, Ui.dp(this, 12));
        body.addView(card, lp);
        return this;
    }
}
