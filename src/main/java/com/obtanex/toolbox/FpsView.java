/*
 * Measures the display frame rate by having Choreographer call doFrame once per frame. Each call
 * turns the gap since the previous frame into a rate, smooths it, stores it in a 90-slot ring
 * buffer and requests a redraw. onDraw plots the buffer from oldest to newest across the full
 * width and prints the smoothed value. start must be called to begin. doFrame re-posts itself only
 * while running is true, and stop clears the flag and removes any pending callback.
 */
package com.obtanex.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Choreographer;
import android.view.View;

/**
 * 实时 FPS 折线浮层：用 Choreographer 监听每一帧的间隔，换算成帧率，
 * 最近 90 帧的帧率按折线显示；当前数值按绿/黄/红区间着色。
 */
public class FpsView extends View implements Choreographer.FrameCallback {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is a ring buffer of smoothed rates. index always points at the next slot to overwrite,
     * which is also the oldest sample.
     */
    private final float[] history = new float[90];
    private int index = 0;
    private long last = 0;
    private boolean running = false;
    private float fps = 0;

    public FpsView(Context c) {
        super(c);
        textPaint.setTextSize(dp(13));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(0xFFE8EEF7);
    }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // The first frame after start only records its timestamp, because start resets last to 0
        // and there is no interval yet.
        if (last != 0) {
            float delta = (frameTimeNanos - last) / 1_000_000f; // ms
            if (delta > 0) {
                float now = 1000f / delta;
                // Exponential smoothing keeps 85% of the old value. At a steady 60 FPS, one 33.3
                // ms frame (30 FPS) pulls the value to 60*0.85 + 30*0.15 = 55.5.
                fps = (fps == 0) ? now : (fps * 0.85f + now * 0.15f);
                history[index] = fps;
                index = (index + 1) % history.length;
                invalidate();
            }
        }
        last = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setColor(0xFF0B1220);
        canvas.drawRoundRect(0, 0, w, h, dp(10), dp(10), paint);

        // 网格
        paint.setColor(0xFF1B2534); paint.setStrokeWidth(dp(0.8f));
        for (int i = 1; i < 4; i++) {
            float y = h * i / 4f;
            canvas.drawLine(0, y, w, y, paint);
        }

        // 折线：最大 90 FPS
        Path path = new Path();
        int n = history.length;
        for (int i = 0; i < n; i++) {
            int idx = (index + i) % n;
            float x = (float) (w * i) / (n - 1);
            float val = Math.min(history[idx], 90f);
            // Values are capped at 90 and mapped so that 0 sits on the bottom edge and 90 sits
            // dp(8) below the top. With h = 200 and density 2, 60 FPS lands at y = 200 -
            // (60/90)*184 ≈ 77.
            float y = h - (val / 90f) * (h - dp(8));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.6f));
        paint.setColor(0xFF00D68F);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        // 大字号 FPS 数字
        int col = fps >= 55 ? 0xFF00D68F : (fps >= 40 ? 0xFFFFD23C : 0xFFFF5C5C);
        textPaint.setColor(col); textPaint.setTextSize(dp(26));
        canvas.drawText(String.valueOf((int) fps), dp(12), dp(32), textPaint);
        textPaint.setTextSize(dp(11)); textPaint.setColor(0xFF8A94A6);
        canvas.drawText("FPS", dp(12) + textPaint.measureText("88") + dp(2), dp(32), textPaint);

        // 颜色区间说明
        canvas.drawText("绿≥55 · 黄≥40 · 红<40", dp(12), h - dp(10), textPaint);
    }

    public void start() { if (running) return; running = true; last = 0; Choreographer.getInstance().postFrameCallback(this); }
    public void stop() { running = false; Choreographer.getInstance().removeFrameCallback(this); }
}
