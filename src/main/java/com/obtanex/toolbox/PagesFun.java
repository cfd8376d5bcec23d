/*
 * Builds the toolbox's pages as static methods that each take a PageActivity, add views to it and
 * wire click listeners. All per-page state lives in final locals or one-element arrays that those
 * listeners capture. Pages that need a system picker first store a handler in
 * activity.resultHandler and then call startActivityForResult, so the picked result comes back
 * through that field. The image and certificate pages both write PNGs to the shared gallery
 * through saveImage, and the zip page names its entries with guessExt. Other pages hand their work
 * to WheelView, FpsView or GomokuView and only show the outcome.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Has no fields, so calling a page method again builds a fresh, independent set of views and
 * listeners.
 */
public class PagesFun {

    // 输入一句话、挑个颜色，交给 DanmakuActivity 全屏滚动显示。
    static void led(final PageActivity activity) {
        LinearLayout c = Ui.cardBlock(activity, "做成一块牌子",
                "全屏滚动显示，横屏拿手里就是弹幕牌。");
        final EditText txt = Ui.input(activity, "想显示的话");
        txt.setText("全场最佳");
        c.addView(txt);
        activity.add(c);

        // One-element array so the chip listeners can change the chosen color and the play button
        // can read it later. It starts equal to cols[0], so the default matches the first chip.
        final int[] color = {0xFF00AEFF};
        LinearLayout cs = Ui.cardBlock(activity, "颜色", null);
        LinearLayout row = Ui.row(activity);
        // cols and names are parallel arrays: index i gives both a chip's label and its color, so
        // the two must keep the same length.
        final int[] cols = {0xFF00AEFF, 0xFF00D68F, 0xFFFFD23C, 0xFFFF3CA0, 0xFFFFFFFF, 0xFFFF5C5C};
        final String[] names = {"蓝", "绿", "黄", "粉", "白", "红"};
        // Filled inside the loop. The click listener walks every entry, which works because no
        // click can happen until the loop has stored all six chips.
        final TextView[] chips = new TextView[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Copy of i, because the anonymous listener can only capture a final local.
            final int idx = i;
            TextView t = Ui.text(activity, names[i], 12.5f, cols[i], true);
            t.setGravity(Gravity.CENTER);
            t.setBackground(Ui.round(activity,
                    Ui.mix(Ui.SURFACE, cols[i], 0.14f), 10, cols[i], 1));
            t.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 9));
            t.setClickable(true);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                color[0] = cols[idx];
                // The chosen chip goes to full opacity and the rest dim to 0.55. Until the first
                // click, all chips stay at full opacity.
                for (int j = 0; j < chips.length; j++) chips[j].setAlpha(j == idx ? 1f : 0.55f);
            }});
            chips[i] = t;
            // Width 0 with weight 1 splits the row evenly among the chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // Only chips after the first get a left margin, so the gaps fall between chips and not
            // at the row's edge.
            if (i > 0) lp.setMargins(Ui.dp(activity, 6), 0, 0, 0);
            row.addView(t, lp);
        }
        cs.addView(row);
        activity.add(cs);

        TextView go = Ui.btn(activity, "全屏播放", 0);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Text and color are read when the button is pressed, so edits made after choosing a
            // chip are still sent. The extra keys must match what the receiving activity reads.
            Intent it = new Intent(activity, DanmakuActivity.class);
            it.putExtra("text", txt.getText().toString());
            it.putExtra("color", color[0]);
            it.putExtra("size", 92);
            activity.startActivity(it);
        }});
        activity.add(go);
        activity.add(Ui.cardBlock(activity, "小提示",
                "全屏后点一下屏幕就退出。横过来拿，效果更像举牌。"));
    }

    // 选一张图，本地做灰度/旋转，再以 PNG 存回相册。
    static void imagetool(final PageActivity activity) {
        LinearLayout c = Ui.cardBlock(activity, "选一张图",
                "不会上传，全程在本机处理。");
        TextView pick = Ui.btnInCard(activity, "从相册选图", 0);
        c.addView(pick);
        activity.add(c);

        // Added straight to the body with its own params: full width, a fixed 220dp height and a
        // 12dp bottom gap.
        final ImageView iv = new ImageView(activity);
        iv.setAdjustViewBounds(true);
        iv.setBackground(Ui.round(activity, 0xFF0F1520, 12));
        LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 220));
        ivp.setMargins(0, 0, 0, Ui.dp(activity, 12));
        activity.getBody().addView(iv, ivp);

        // Holds the current bitmap. Gray and rotate each replace it with a new bitmap, so they
        // stack in click order, and save writes whatever is current. While it is null, every
        // button refuses with a toast.
        final Bitmap[] cur = {null};
        LinearLayout op = Ui.cardBlock(activity, "处理", null);
        LinearLayout row = Ui.row(activity);
        final TextView bGray = Ui.btn(activity, "灰度", 1);
        final TextView bRot = Ui.btn(activity, "旋转 90°", 1);
        final TextView bSave = Ui.btn(activity, "压缩保存", 1);
        // The outer buttons get a 5dp margin on their inner side only and the middle one on both
        // sides. That gives 10dp gaps between buttons and flush outer edges.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(0, Ui.dp(activity, 10), Ui.dp(activity, 5), 0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp2.setMargins(Ui.dp(activity, 5), Ui.dp(activity, 10), Ui.dp(activity, 5), 0);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp3.setMargins(Ui.dp(activity, 5), Ui.dp(activity, 10), 0, 0);
        row.addView(bGray, lp);
        row.addView(bRot, lp2);
        row.addView(bSave, lp3);
        op.addView(row);
        activity.add(op);
        final TextView info = Ui.text(activity, "", 12f, Ui.SUB, false);
        activity.add(info);

        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            // Stored before the picker starts, and it overwrites any earlier handler. The request
            // code passed below is not checked inside onResult.
            activity.resultHandler = new PageActivity.ResultHandler() {
                public void onResult(int rc, int rs, Intent data) {
                    if (rs != Activity.RESULT_OK || data == null || data.getData() == null) return;
                    try {
                        Uri u = data.getData();
                        InputStream in = activity.getContentResolver().openInputStream(u);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // The first pass reads only the dimensions. It consumes the stream, so the
                        // Uri is opened a second time for the real decode.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(in, null, o); in.close();
                        // 宽度压到 2000 以内再解码，避免大图占满内存
                        int s = 1; while (o.outWidth / s > 2000) s *= 2;
                        // Example: for an image 4500 px wide, s goes 1→2→4, because 4500/2 = 2250
                        // is still over 2000 and 4500/4 = 1125 is not. The decoded bitmap is then
                        // about 1125 px wide.
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = s;
                        InputStream in2 = activity.getContentResolver().openInputStream(u);
                        Bitmap bm = BitmapFactory.decodeStream(in2, null, o2); in2.close();
                        cur[0] = bm; iv.setImageBitmap(bm);
                        info.setText(bm.getWidth() + " × " + bm.getHeight() + " · 采样 1/" + s);
                    } catch (Throwable t) { Ui.toast(activity, "读图失败"); }
                }
            };
            // The catch covers the case where no app can handle the open-document intent.
            try { activity.startActivityForResult(it, 1001); }
            catch (Throwable t) { Ui.toast(activity, "没有相册"); }
        }});

        bGray.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (cur[0] == null) { Ui.toast(activity, "先选图"); return; }
            Bitmap src = cur[0];
            // Draws the source into a new ARGB_8888 bitmap of the same size through a color matrix
            // with saturation 0, which yields a gray copy. The source itself is left unchanged.
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cs = new Canvas(out); Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            cs.drawBitmap(src, 0, 0, p);
            cur[0] = out; iv.setImageBitmap(out);
        }});

        bRot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (cur[0] == null) { Ui.toast(activity, "先选图"); return; }
            Matrix matrix = new Matrix(); matrix.postRotate(90);
            // Rotating through a matrix swaps width and height: a 2000×1500 bitmap becomes
            // 1500×2000, which is why info is updated here. The filter flag smooths the
            // resampling.
            Bitmap out = Bitmap.createBitmap(cur[0], 0, 0, cur[0].getWidth(), cur[0].getHeight(), matrix, true);
            cur[0] = out; iv.setImageBitmap(out);
            info.setText(out.getWidth() + " × " + out.getHeight());
        }});

        bSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (cur[0] == null) { Ui.toast(activity, "先选图"); return; }
            Bitmap bm = cur[0];
            // Measured in memory, not as a file: width × height × bytes per pixel. For example,
            // 1000×800 at ARGB_8888 gives 3,200,000 bytes, not the size of the PNG written.
            int before = bm.getByteCount();
            // The millisecond timestamp gives each save its own display name.
            String name = "img_" + System.currentTimeMillis() + ".png";
            String p = saveImage(activity, bm, name);
            Ui.toast(activity, p == null ? "保存失败"
                    : "已保存（原图 " + Sys.fmtBytes(before) + "）");
        }});
    }

    /**
     * Maps the resolver's MIME type to an extension by substring checks in a fixed order, and the
     * first match wins. For example, "application/pdf" gives ".pdf", every "image/..." type gives
     * ".jpg", and a null or unmatched type gives "", which leaves the zip entry with no extension.
     */
    static String guessExt(Context ctx, Uri u) {
        String t = ctx.getContentResolver().getType(u);
        if (t == null) return "";
        if (t.contains("image")) return ".jpg";
        if (t.contains("video")) return ".mp4";
        if (t.contains("audio")) return ".mp3";
        if (t.contains("pdf")) return ".pdf";
        if (t.contains("text")) return ".txt";
        return "";
    }

    // 选日期，算出已活多少天/小时/分钟/秒和下次生日还有几天。
    static void timecalc(final PageActivity activity) {
        // Shared by calc and the date picker. Month 0 is January, and set(y, m, d) leaves the
        // time-of-day fields at their current values.
        final java.util.Calendar birth = java.util.Calendar.getInstance();
        birth.set(2000, 0, 1);
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.text(activity, "出生日期", 13f, Ui.SUB, false));
        final TextView dateV = Ui.text(activity, "2000-01-01", 22f, Ui.TEXT, true);
        dateV.setPadding(0, Ui.dp(activity, 6), 0, 0);
        card.addView(dateV);
        TextView pick = Ui.btnInCard(activity, "选日期", 1);
        card.addView(pick);
        activity.add(card);

        final LinearLayout outCard = Ui.cardBlock(activity, "活到现在", null);
        activity.add(outCard);
        // Recomputes everything from birth and the clock on each run. It clears outCard first, so
        // repeated runs replace the rows instead of stacking them.
        final Runnable calc = new Runnable() { public void run() {
            long now = System.currentTimeMillis();
            long ms = now - birth.getTimeInMillis();
            // A birth date in the future is clamped, so every count shows 0.
            if (ms < 0) ms = 0;
            // Each unit is a separate floor division of the full span, not a remainder. For
            // example, 90,000,000 ms shows as 1 day, 25 hours and 1500 minutes.
            long days = ms / 86400000L;
            long hours = ms / 3600000L;
            long mins = ms / 60000L;
            long secs = ms / 1000L;
            // 下次生日：从出生月日起算，今年/明年取近的。
            java.util.Calendar next = (java.util.Calendar) birth.clone();
            // Moves the birth date into the current year; if that day is already behind today, the
            // next line pushes it one year ahead. A birthday that falls today stays, as 0 days.
            next.set(java.util.Calendar.YEAR, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
            if (next.get(java.util.Calendar.DAY_OF_YEAR) < java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR))
                next.add(java.util.Calendar.YEAR, 1);
            // Floor division, so a birthday 36 hours away shows as 1 day and one under 24 hours
            // away shows as 0.
            long toNext = (next.getTimeInMillis() - now) / 86400000L;
            outCard.removeAllViews();
            outCard.addView(Ui.text(activity, "活到现在", 15f, Ui.TEXT, true));
            Ui.kv(outCard, activity, "天数", days + " 天", Ui.ACCENT);
            Ui.kv(outCard, activity, "小时", hours + " 小时");
            Ui.kv(outCard, activity, "分钟", mins + " 分钟");
            Ui.kv(outCard, activity, "秒", secs + " 秒");
            Ui.kv(outCard, activity, "约合周", (days / 7) + " 周");
            Ui.kv(outCard, activity, "下次生日", "还有 " + toNext + " 天", 0xFF00D68F);
            // An approximation with 365-day years and 30-day months. For example, 9000 days gives
            // 24 years (8760 days), and the remaining 240 days give 8 months.
            Ui.kv(outCard, activity, "年纪", (days / 365) + " 岁 " + ((days % 365) / 30) + " 个月");
        }};
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                // The picker's month is 0-based like Calendar's, so it goes straight into birth
                // and only the displayed text adds 1.
                public void onDateSet(android.widget.DatePicker p, int y, int m, int d) {
                    birth.set(y, m, d);
                    dateV.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d));
                    calc.run();
                }
            }, birth.get(java.util.Calendar.YEAR), birth.get(java.util.Calendar.MONTH),
                    birth.get(java.util.Calendar.DAY_OF_MONTH)).show();
        }});
        // The first run fills the card for the default date before the user picks anything.
        calc.run();
    }

    // 转盘：默认几样吃的，可改成自定义选项。
    static void wheel(final PageActivity activity) {
        final WheelView w = new WheelView(activity);
        w.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 300)));
        activity.add(w);
        final TextView r = Ui.text(activity, "点下面按钮转一下", 15f, Ui.TEXT, true);
        r.setGravity(Gravity.CENTER);
        r.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 10));
        activity.add(r);
        // WheelView reports the chosen label here once a spin ends; the highlight color marks it
        // as a result.
        w.setOnResult(new WheelView.OnResult() {
            public void onResult(String t) { r.setText("就它了：" + t); r.setTextColor(Ui.ACCENT); }
        });
        TextView go = Ui.btn(activity, "开始转", 0);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Resets the text and color before spinning, so a stale highlight never sits beside a
            // new spin.
            r.setTextColor(Ui.TEXT); r.setText("转动中…"); w.spin();
        }});
        activity.add(go);

        LinearLayout c = Ui.cardBlock(activity, "自定义选项", "一行一个，最多 8 个。");
        final EditText in = Ui.input(activity, "一行一个");
        in.setMinLines(4);
        in.setText("吃面\n米饭\n火锅\n烧烤\n汉堡\n随便");
        c.addView(in);
        TextView apply = Ui.btnInCard(activity, "应用选项", 1);
        apply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Splits on newlines, then trims and drops blank lines. Fewer than two items are
            // rejected and the wheel is left unchanged. More than eight are cut to the first
            // eight: ten non-blank lines apply eight, and the toast reports 8.
            String[] ln = in.getText().toString().split("\n");
            java.util.List<String> out = new java.util.ArrayList<String>();
            for (String s : ln) if (s.trim().length() > 0) out.add(s.trim());
            if (out.size() < 2) { Ui.toast(activity, "至少两项"); return; }
            if (out.size() > 8) out = out.subList(0, 8);
            w.setItems(out.toArray(new String[0]));
            Ui.toast(activity, "已应用 " + out.size() + " 项");
        }});
        c.addView(apply);
        activity.add(c);
    }

    // Canvas 画一张奖状，PNG 存进相册。
    static void cert(final PageActivity activity) {
        LinearLayout c = Ui.cardBlock(activity, "填内容",
                "生成一张 1240×880 的奖状，存进相册。");
        final EditText name = Ui.input(activity, "姓名");
        name.setText("张小明");
        final EditText aw = Ui.input(activity, "奖项名称");
        aw.setText("三好学生");
        final EditText org = Ui.input(activity, "颁发单位");
        org.setText("Win 工具箱");
        c.addView(name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(activity, 8), 0, 0);
        c.addView(aw, lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp2.setMargins(0, Ui.dp(activity, 8), 0, 0);
        c.addView(org, lp2);
        activity.add(c);

        // Preview of the generated certificate; its height wraps to the bitmap's aspect ratio.
        final ImageView iv = new ImageView(activity);
        iv.setAdjustViewBounds(true);
        LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ivp.setMargins(0, 0, 0, Ui.dp(activity, 12));
        activity.getBody().addView(iv, ivp);

        TextView go = Ui.btn(activity, "生成并保存到相册", 0);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Drawing, preview and save run in order. Any exception shows its message, while a
            // failed save is reported separately through saveImage's null return.
            try {
                Bitmap bm = drawCert(name.getText().toString(), aw.getText().toString(),
                        org.getText().toString());
                iv.setImageBitmap(bm);
                String path = saveImage(activity, bm,
                        "cert_" + System.currentTimeMillis() + ".png");
                if (path == null) Ui.toast(activity, "保存失败");
                else Ui.toast(activity, "已保存：" + path);
            } catch (Throwable e) {
                Ui.toast(activity, "生成失败：" + e.getMessage());
            }
        }});
        activity.add(go);
    }

    // 证书：Canvas 手绘，顶部标题、中部正文、底部落款和印章。
    static Bitmap drawCert(String name, String award, String by) {
        // A fixed 1240×880 canvas, independent of screen density, matching the size stated on the
        // input card.
        int w = 1240, h = 880;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        cv.drawColor(0xFFFDF8EC);
        int gold = 0xFFD9A441, red = 0xFFC1272D;
        // 双线描边，外粗内细
        Paint b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setStyle(Paint.Style.STROKE); b.setColor(gold); b.setStrokeWidth(10);
        // Strokes are centered on the rectangle edge, so the outer 10px frame inset by 34 spans 29
        // to 39 px from each border. The thin inner frame sits at 58.
        cv.drawRect(34, 34, w - 34, h - 34, b);
        b.setStrokeWidth(3);
        cv.drawRect(58, 58, w - 58, h - 58, b);

        // 标题
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setStyle(Paint.Style.FILL); tp.setColor(red);
        tp.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD)); tp.setTextSize(96);
        tp.setTextAlign(Paint.Align.CENTER);
        // CENTER alignment at w/2 = 620 centers the title horizontally; 200 is the text baseline.
        cv.drawText("奖  状", w / 2f, 200, tp);

        // 正文
        tp.setColor(0xFF2A2A2A);
        tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)); tp.setTextSize(40);
        tp.setTextAlign(Paint.Align.LEFT);
        cv.drawText(name + "：", 150, 340, tp);
        tp.setTextSize(36);
        String body = "特授予「" + award + "」称号，以资鼓励。";
        cv.drawText("在 2026 年度的各项表现中成绩突出，", 150, 430, tp);
        cv.drawText(body, 150, 500, tp);

        // 落款
        tp.setTextAlign(Paint.Align.RIGHT); tp.setTextSize(34);
        cv.drawText(by, w - 170, 690, tp);
        tp.setTextSize(30);
        // The date is formatted at draw time with the Chinese locale, so each certificate carries
        // the day it was generated.
        cv.drawText(new SimpleDateFormat("yyyy 年 M 月 d 日", Locale.CHINA)
                .format(new Date()), w - 170, 750, tp);

        // 印章（圆圈 + 字）
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setStyle(Paint.Style.STROKE); sp.setColor(gold); sp.setStrokeWidth(4);
        // The seal circle is centered at (940, 550) with radius 86. The text baseline at 560 puts
        // the text's middle roughly at the circle's center.
        cv.drawCircle(w - 300, 550, 86, sp);
        sp.setStyle(Paint.Style.FILL); sp.setColor(red);
        sp.setTextAlign(Paint.Align.CENTER); sp.setTextSize(34);
        cv.drawText("WinBox", w - 300, 560, sp);

        return bm;
    }

    // 实时帧率：FpsView 统计本页刷新，右上角按钮停止。
    static void frame(final PageActivity activity) {
        activity.add(Ui.cardBlock(activity, "实时帧率",
                "只统计本页面的刷新，用来判断动画顺不顺。"));
        final FpsView fv = new FpsView(activity);
        fv.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 220)));
        LinearLayout det = Ui.col(activity);
        det.addView(fv);
        activity.add(det);

        final TextView desc = Ui.text(activity, "监测中", 12f, 0xFF00D68F, false);
        activity.add(desc);

        // 视图挂上后再开始统计。
        fv.post(new Runnable() { public void run() { fv.start(); } });
        // Only stops counting. This page has no control that calls start again.
        activity.setAction("停止", new View.OnClickListener() { public void onClick(View v) {
            fv.stop(); desc.setText("已停止"); desc.setTextColor(Ui.SUB);
        }});

        activity.add(Ui.cardBlock(activity, "怎么看",
                "60 是满帧，掉到 40 以下一般是后台在抢资源；持续 30 以下多半是省电模式在压频率。"));
    }

    // 五子棋：棋盘由 GomokuView 自己处理落子和 AI，页面只显示状态。
    static void gomoku(final PageActivity activity) {
        final GomokuView g = new GomokuView(activity);
        // A square board: screen width minus 32dp, capped at 380dp. For example, a 1080 px screen
        // at density 3 gives min(1080 − 96, 1140) = 984 px.
        int sz = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 32),
                Ui.dp(activity, 380));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        g.setLayoutParams(lp);
        activity.add(g);

        final TextView st = Ui.text(activity, "你先走，黑棋是你", 13f, Ui.SUB, false);
        st.setGravity(Gravity.CENTER);
        st.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 4));
        activity.add(st);
        g.setOnEnd(new GomokuView.OnEnd() {
            public void onEnd(String msg) {
                st.setText(msg);
                // Green only when the message starts with "you" and contains "win". Every other
                // ending gets yellow.
                st.setTextColor(msg.contains("赢") && msg.startsWith("你") ? 0xFF00D68F : 0xFFFFD23C);
            }
        });

        final TextView reset = Ui.btn(activity, "重开一局", 1);
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Restores the neutral status color so the last game's green or yellow does not carry
            // over.
            g.reset(); st.setTextColor(Ui.SUB);
        }});
        activity.add(reset);

        activity.add(Ui.cardBlock(activity, "说明",
                "15×15 标准盘，AI 用评分法：先看自己能不能连，再看该堵你哪。想赢它就在两头上做文章。"));
    }

    // 打包几个文件成 zip，或把一个 zip 解到应用私有目录。
    static void zip(final PageActivity activity) {
        LinearLayout c = Ui.cardBlock(activity, "打包",
                "选几个文件，压成一个 zip。");
        TextView pack = Ui.btnInCard(activity, "选择文件打包", 0);
        c.addView(pack);
        activity.add(c);
        final TextView out = Ui.text(activity, "", 12f, Ui.SUB, false);
        activity.add(out);

        LinearLayout c2 = Ui.cardBlock(activity, "解压",
                "选一个 zip，先看清单再解。");
        TextView unpack = Ui.btnInCard(activity, "选择 zip 文件", 1);
        c2.addView(unpack);
        activity.add(c2);
        final TextView list = Ui.text(activity, "", 11.5f, Ui.SUB, false);
        list.setTypeface(Typeface.MONOSPACE);
        list.setBackground(Ui.round(activity, 0xFF0F1520, 10));
        list.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10));
        activity.add(list);

        pack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            // With multiple selection, the picks arrive as ClipData. A single pick may come only
            // through getData, so both are handled below.
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.resultHandler = new PageActivity.ResultHandler() {
                public void onResult(int rc, int rs, Intent data) {
                    if (rs != Activity.RESULT_OK || data == null) return;
                    List<Uri> uris = new ArrayList<Uri>();
                    if (data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++)
                            uris.add(data.getClipData().getItemAt(i).getUri());
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    if (uris.isEmpty()) return;
                    File f = null; ZipOutputStream zos = null; InputStream in = null;
                    try {
                        // Output goes into a "zipout" folder in the app's external files
                        // directory, created on first use.
                        File dir = new File(activity.getExternalFilesDir(null), "zipout");
                        if (!dir.exists()) dir.mkdirs();
                        f = new File(dir, "pack_" + System.currentTimeMillis() + ".zip");
                        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
                        int n = 0;
                        for (Uri u : uris) {
                            in = activity.getContentResolver().openInputStream(u);
                            // Entries are numbered by pick order (file_1, file_2, …) rather than
                            // using source names, so two picks never clash. The pre-increment
                            // makes n end equal to the number of files.
                            zos.putNextEntry(new ZipEntry("file_" + ++n + guessExt(activity, u)));
                            byte[] buf = new byte[8192];
                            int r;
                            while ((r = in.read(buf)) > 0) zos.write(buf, 0, r);
                            in.close();
                            zos.closeEntry();
                        }
                        // Closing writes the zip's central directory, so f.length() is read only
                        // after this point.
                        zos.close();
                        out.setText("已生成：" + f.getAbsolutePath() + "\n大小 "
                                + Sys.fmtBytes(f.length()) + " · " + n + " 个文件");
                        out.setTextColor(0xFF00D68F);
                    } catch (Throwable t) {
                        // Both streams are closed and the unfinished zip is removed.
                        try { if (in != null) in.close(); } catch (Throwable ignore) {}
                        try { if (zos != null) zos.close(); } catch (Throwable ignore) {}
                        if (f != null) f.delete();
                        out.setText("打包失败：" + t.getMessage());
                        out.setTextColor(Ui.DANGER);
                    }
                }
            };
            try { activity.startActivityForResult(it, 1002); }
            catch (Throwable t) { Ui.toast(activity, "没有文件选择器"); }
        }});

        unpack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            activity.resultHandler = new PageActivity.ResultHandler() {
                public void onResult(int rc, int rs, Intent data) {
                    if (rs != Activity.RESULT_OK || data == null || data.getData() == null) return;
                    ZipInputStream zis = null; FileOutputStream fos = null;
                    try {
                        InputStream in = activity.getContentResolver().openInputStream(data.getData());
                        zis = new ZipInputStream(in);
                        // Each extraction gets its own timestamped folder, so earlier runs are
                        // never overwritten.
                        File dir = new File(activity.getExternalFilesDir(null), "unzip_" + System.currentTimeMillis());
                        dir.mkdirs();
                        StringBuilder sb = new StringBuilder();
                        int n = 0;
                        ZipEntry e;
                        // Directory entries are skipped. ZipEntry.getSize can be -1 when the size
                        // is not stored in the entry's local header.
                        while ((e = zis.getNextEntry()) != null) {
                            if (e.isDirectory()) continue;
                            sb.append("· ").append(e.getName()).append("  ")
                                    .append(Sys.fmtBytes(e.getSize())).append('\n');
                            // 只取文件名，丢掉条目里的目录部分
                            File f = new File(dir, new File(e.getName()).getName());
                            // Because only the base name is kept, two entries with the same file
                            // name in different folders end up as one file, and the later entry
                            // overwrites the earlier.
                            fos = new FileOutputStream(f);
                            byte[] buf = new byte[8192];
                            int r;
                            while ((r = zis.read(buf)) > 0) fos.write(buf, 0, r);
                            fos.close();
                            // The check runs after each write, so extraction stops once n passes
                            // 500.
                            if (++n > 500) break;
                        }
                        zis.close();
                        // An archive holding no entries, or only directories, leaves sb empty and
                        // shows the empty-archive text.
                        list.setText(sb.length() == 0 ? "空压缩包" : sb.toString());
                        out.setText("已解压 " + n + " 个文件到：\n" + dir.getAbsolutePath());
                        out.setTextColor(0xFF00D68F);
                    } catch (Throwable t) {
                        try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
                        try { if (zis != null) zis.close(); } catch (Throwable ignore) {}
                        list.setText("读取失败：" + t.getMessage());
                    }
                }
            };
            try { activity.startActivityForResult(it, 1003); }
            catch (Throwable t) { Ui.toast(activity, "没有文件选择器"); }
        }});
    }

    /** 把 Bitmap 写到相册。Q 起用 MediaStore 插入，老版本写外部目录再登记到相册。返回保存位置或 null。 */
    static String saveImage(Context ctx, Bitmap bm, String name) {
        try {
            // API 29 and up inserts a MediaStore row with RELATIVE_PATH, a column that exists from
            // 29, and returns a display label rather than a file path. Older versions write a real
            // file under the public Pictures folder and return its absolute path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/WinBox");
                Uri u = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null Uri means the row could not be created, so nothing is written.
                if (u == null) return null;
                java.io.OutputStream os = ctx.getContentResolver().openOutputStream(u);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, os); os.close();
                return "相册 / Pictures/WinBox";
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WinBox");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, name);
                FileOutputStream os = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.PNG, 100, os); os.close();
                // Registers the written file with the media store so it appears in gallery apps.
                android.media.MediaScannerConnection.scanFile(ctx,
                        new String[]{ f.getAbsolutePath() }, new String[]{ "image/png" }, null);
                return f.getAbsolutePath();
            }
        } catch (Throwable t) { return null; }
    }
}
