/*
 * Draws a wheel of labelled, colour-cycled sectors with a fixed pointer above it, and animates a
 * spin whose result goes to a listener. The shared state is angle: spin() advances it each frame
 * on the main-looper handler and calls invalidate(), and onDraw() offsets every sector, divider
 * and label by it. The spinning flag blocks overlapping spins until the last frame picks an item.
 */
package com.obtanex.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

// 转盘: Canvas绘制扇区 + 顶部指针 + ease-out减速动画。
public class WheelView extends View {
    private String[] items = {"吃面", "米饭", "火锅", "烧烤", "汉堡", "随便"};
    private final int[] colors = {0xFF00AEFF, 0xFF00D68F, 0xFFFFD23C, 0xFFFF3CA0,
            0xFF9B7BFF, 0xFF2A3648};
    /**
     * Degrees added to every sector's start. It grows across spins and is reduced modulo 360 only
     * when choosing the result.
     */
    private float angle = 0f;
    private float target = 0f;
    private boolean spinning = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnResult listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnResult { void onResult(String item); }

    public WheelView(Context c) {
        super(c);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    /**
     * The array must be non-empty, since onDraw() and spin() divide by its length.
     */
    public void setItems(String[] items) { this.items = items; invalidate(); }
    public void setOnResult(OnResult l) { this.listener = l; }
    public boolean isSpinning() { return spinning; }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f - dp(10); // 留出指针位置
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF101827); canvas.drawCircle(cx, cy, r, paint); // 深色底盘
        int n = items.length; float sweep = 360f / n;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // 扇区
        for (int i = 0; i < n; i++) {
            // With more than six items the palette repeats, so a seventh item reuses the first
            // colour.
            paint.setColor(colors[i % colors.length]); paint.setAlpha(210);
            canvas.drawArc(oval, angle + i * sweep, sweep, true, paint);
        }
        // 扇区分割线
        paint.setColor(0xFF0A0E18); paint.setStrokeWidth(dp(1.5f)); paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < n; i++) {
            float a = (float) Math.toRadians(angle + i * sweep);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // 扇区文字(沿扇区中线)
        textPaint.setColor(0xFF0A0E18); textPaint.setTextSize(dp(14));
        for (int i = 0; i < n; i++) {
            float mid = angle + i * sweep + sweep / 2f;
            // Rotating about the centre by the sector's mid angle puts the label on the x-axis at
            // 62% of the radius, and dp(5) lowers the baseline toward the glyph centre.
            canvas.save(); canvas.rotate(mid, cx, cy);
            canvas.drawText(items[i], cx + r * 0.62f, cy + dp(5), textPaint);
            canvas.restore();
        }
        // 中心轴
        paint.setColor(0xFF0A0E18); canvas.drawCircle(cx, cy, dp(26), paint);
        paint.setColor(0xFF00AEFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); canvas.drawCircle(cx, cy, dp(26), paint);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFE8EEF7); textPaint.setTextSize(dp(12)); canvas.drawText("转", cx, cy + dp(4), textPaint);
        // 指针(顶部)
        paint.setColor(0xFFFF5C5C); Path pointer = new Path();
        pointer.moveTo(cx, cy - r + dp(2));
        pointer.lineTo(cx - dp(9), cy - r - dp(14));
        pointer.lineTo(cx + dp(9), cy - r - dp(14));
        pointer.close(); canvas.drawPath(pointer, paint);
    }

    public void spin() {
        if (spinning) return; spinning = true;
        // Adds 4 to 7 full turns plus a random 0–360 offset.
        target = angle + 360f * (4 + (float) Math.random() * 3) + (float) Math.random() * 360f;
        final long start = System.currentTimeMillis(); final float from = angle;
        handler.post(new Runnable() { @Override public void run() {
            float t = Math.min(1f, (System.currentTimeMillis() - start) / 2600f);
            // Cubic ease-out: at t = 0.5 the wheel has covered 0.875 of the distance.
            float ease = 1f - (1f - t) * (1f - t) * (1f - t); // ease-out 减速
            angle = from + (target - from) * ease; invalidate();
            if (t < 1f) handler.postDelayed(this, 16);
            else {
                spinning = false; int n = items.length;
                // The double modulo keeps norm in [0, 360) even for negative angles.
                float norm = ((angle % 360f) + 360f) % 360f;
                // Picks the sector under the pointer, at canvas angle 270 after rotation. With
                // angle 400 and six items, norm is 40 and (270 - 40) / 60 = 3.83, giving index 3.
                int idx = (int) ((((270f - norm) % 360f + 360f) % 360f) / (360f / n)) % n;
                if (listener != null) listener.onResult(items[idx]);
            }
        }});
    }
}
