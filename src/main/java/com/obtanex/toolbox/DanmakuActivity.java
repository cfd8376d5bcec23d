/*
 * Builds its whole view tree in code: a black FrameLayout holding one vertically centered
 * TextView. The text's horizontal offset is animated once layout has measured it. The screen is
 * kept on while the activity is shown. Because everything is created in onCreate, the animation
 * starts over whenever the activity is recreated.
 */
package com.obtanex.toolbox;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 弹幕：文字从屏幕右侧平滑飞向左侧，循环播放。
 *
 * 用 ObjectAnimator 驱动 translationX，点击屏幕退出。
 * 启动意图可带入：text(文字) / color(颜色int) / size(字号sp)。
 */
public class DanmakuActivity extends Activity {
    private boolean up = true;
    /** 循环动画，退出时取消，免得一直跑并拽着这个界面 */
    private ObjectAnimator anim;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 常亮 + 黑色状态栏/导航栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        final TextView tv = new TextView(this);
        // A missing text extra falls back to the default label. Color and size fall back to
        // 0xFF00AEFF and 88 sp when those extras are absent.
        String s = getIntent().getStringExtra("text"); if (s==null) s = "Win 工具箱";
        tv.setText(s);
        tv.setTextColor(getIntent().getIntExtra("color", 0xFF00AEFF)); // cyan
        tv.setTextSize(getIntent().getIntExtra("size", 88));
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        // 等布局测出文字宽度后再动画
        tv.post(new Runnable() { public void run() {
            // Both widths are read inside the posted runnable because before layout they are 0,
            // which would give a zero-distance, zero-duration animation.
            float w = tv.getWidth(); float pw = root.getWidth();
            ObjectAnimator a = ObjectAnimator.ofFloat(tv, "translationX", pw, -w);
            // The duration grows with the travel distance, so the speed stays constant. On a
            // 1080-px-wide screen with 500-px text, the path is 1580 px and one pass lasts 9480
            // ms, about 167 px per second.
            a.setDuration((long)((pw + w) * 6f)); // 每像素 6ms
            a.setInterpolator(new LinearInterpolator());
            a.setRepeatCount(ValueAnimator.INFINITE);
            anim = a; a.start();
        }});

        root.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            finish();
        }});

        setContentView(root);
    }

    @Override protected void onDestroy() {
        if (anim != null) anim.cancel();
        super.onDestroy();
    }
}
