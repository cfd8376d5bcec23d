/*
 * Opens the app's own tool and game pages as the app does and drives each one through its main
 * path. The pages covered are crash logs, the security checklist, full-screen text, the spinning
 * wheel, gomoku against the AI, date arithmetic, certificate and image output, zip packing and the
 * frame counter. Helpers read private fields by reflection, find the first view of a type and move
 * the main looper's clock. Tests write straight into the arrays they read, both to set up a board
 * and to check an angle. Native graphics mode makes bitmaps real, so saved images can be decoded
 * and their pixels checked.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first commit's own pages, each opened as the app opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunPagesTest extends AppRun {

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones, and the
        // value is cast without a check to whatever type the caller assigns.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static <T extends View> T child(View v, Class<T> type) {
        // The search is depth first, checking the view itself before its children, and returns
        // null when nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = child(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Moves the main looper's clock forward by ms and runs what comes due, so delayed posts and
     * frame callbacks get to run.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); }

    @Test public void crashLogIsWrittenListedShownAndCleared() throws Exception {
        // An uncaught throw on a plain thread reaches the app's default handler, which must write
        // exactly one log file.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start(); t.join();
        File[] logs = App.crashDir(app()).listFiles();
        assertEquals(1, logs.length);
        String log = read(logs[0]);
        assertTrue(log.contains("线程: worker") && log.contains("IllegalStateException: boom"));

        PageActivity p = open("crash");
        assertTrue(shows(p, "日志条数"));
        // The count is the second child of the row that holds the label.
        assertEquals("1", ((TextView) ((ViewGroup) find(p, "日志条数").getParent()).getChildAt(1)).getText().toString());
        tap(p, logs[0].getName());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(log));
        // The crash button's listener throws, and performClick passes the exception on to the
        // test.
        assertThrows(RuntimeException.class, () -> find(p, "制造一次测试崩溃（会闪退）").performClick());
        tap(p, "清空日志");
        assertEquals("已清空", toast());
        assertTrue(shows(p, "暂无记录"));
        assertEquals(0, App.crashDir(app()).listFiles().length);
    }

    @Test public void securityListsElevenChecksAndRebuilds() {
        PageActivity p = open("security");
        String[] checks = {"Root 状态", "USB 调试", "屏幕锁", "安全补丁", "未知来源安装", "存储加密",
                "无障碍服务", "通知使用权", "设备管理员", "VPN 连接", "私有 DNS"};
        for (String c : checks) assertTrue(c, shows(p, c));
        until(() -> !shows(p, "检测中…"));
        tap(p, "重新检查");
        // After a rebuild each label appears exactly once, so rebuilding replaces the rows instead
        // of adding to them.
        for (String c : checks) assertEquals(c, 1, Collections.frequency(texts(p), c));
    }

    @Test public void ledPlaysTheTextFullScreen() {
        PageActivity p = open("led");
        ((EditText) find(p, "全场最佳")).setText("生日快乐");
        tap(p, "粉");
        tap(p, "全屏播放");
        Intent it = shadowOf(p).getNextStartedActivity();
        assertEquals(DanmakuActivity.class.getName(), it.getComponent().getClassName());
        // The chosen colour and the size 92 are passed to DanmakuActivity as extras.
        assertEquals(0xFFFF3CA0, it.getIntExtra("color", 0));
        assertEquals(92, it.getIntExtra("size", 0));
        Activity led = Robolectric.buildActivity(DanmakuActivity.class, it).setup().get();
        TextView shown = find(led, "生日快乐");
        assertEquals(0xFFFF3CA0, shown.getCurrentTextColor());
        ((View) shown.getParent()).performClick();
        assertTrue(led.isFinishing());
    }

    /** Spins and checks that the announced item is the sector under the pointer at 270°. */
    static String spin(PageActivity p, WheelView w) throws Exception {
        tap(p, "开始转");
        until(() -> !w.isSpinning());
        String[] items = field(w, "items");
        // sweep is the angle of each sector, e.g. 60° for six items.
        float angle = field(w, "angle"), sweep = 360f / items.length;
        String said = texts(p).stream().filter(s -> s.startsWith("就它了：")).findFirst().get().substring(4);
        int i = Arrays.asList(items).indexOf(said);
        // Sector i starts at angle + i·sweep, and into is how far past that start the 270° pointer
        // lies. It is folded into 0..360 because Java's % keeps the sign: -100 % 360 is -100, and
        // adding 360 gives 260. With 4 items, sweep 90, angle 30 and i 2, into is 270 − 210 = 60,
        // which is under 90, so the pointer is inside.
        float into = (((270f - (angle + i * sweep)) % 360f) + 360f) % 360f;
        assertTrue(said + " is not under the pointer", into < sweep);
        return said;
    }

    @Test public void wheelAnnouncesTheItemUnderThePointer() throws Exception {
        PageActivity p = open("wheel");
        WheelView w = child(p.getBody(), WheelView.class);
        spin(p, w);
        EditText in = (EditText) find(p, "一行一个");
        // The blank line is dropped and the spaces are trimmed, which leaves 3 items.
        in.setText("甲\n\n 乙 \n丙");
        tap(p, "应用选项");
        assertEquals("已应用 3 项", toast());
        assertTrue(Arrays.asList("甲", "乙", "丙").contains(spin(p, w)));
        in.setText("只有一项\n  ");
        tap(p, "应用选项");
        assertEquals("至少两项", toast());
        in.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        tap(p, "应用选项");
        // Ten lines are accepted but cut to 8.
        assertEquals("已应用 8 项", toast());
        assertEquals(8, ((String[]) field(w, "items")).length);
    }

    /** Taps the board at a row and column as a finger would, after the board has been drawn. */
    static void play(GomokuView g, int row, int col) {
        // The view is first drawn onto a bitmap of its own size.
        g.draw(new Canvas(Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888)));
        // One cell is a sixteenth of the shorter side, and the touch lands at (col+1, row+1)
        // cells. On an 800 px board, for example, a cell is 50 px and row 7, col 7 is touched at
        // (400, 400).
        float cell = Math.min(g.getWidth(), g.getHeight()) / 16f;
        g.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell * (col + 1), cell * (row + 1), 0));
        // Gives work delayed after the move up to 300 ms of looper time to run.
        idle(300);
    }

    /**
     * Counts the cells holding who, which is 1 for the player and 2 for the AI in these tests.
     */
    static int count(int[][] b, int who) {
        int n = 0;
        for (int[] r : b) for (int v : r) if (v == who) n++;
        return n;
    }

    @Test public void gomokuPlaysAgainstTheAiAndRestarts() throws Exception {
        PageActivity p = open("gomoku");
        GomokuView g = child(p.getBody(), GomokuView.class);
        play(g, 7, 7);
        int[][] b = field(g, "board");
        assertEquals(1, b[7][7]);
        // The AI answered with exactly one stone.
        assertEquals(1, count(b, 2));
        tap(p, "重开一局");
        assertEquals(0, count(field(g, "board"), 1) + count(field(g, "board"), 2));
        assertTrue(shows(p, "你先走，黑棋是你"));
    }

    @Test public void gomokuRules() throws Exception {
        PageActivity p = open("gomoku");
        GomokuView g = child(p.getBody(), GomokuView.class);
        // field returns the live board array, so writing to it sets up the position for the next
        // move.
        int[][] b = field(g, "board");
        // the AI blocks the player's open four
        for (int c = 1; c <= 3; c++) b[5][c] = 1;
        // Playing column 4 gives the player four in a row, columns 1 to 4, open at both ends.
        play(g, 5, 4);
        assertTrue(b[5][0] == 2 || b[5][5] == 2);
        // with its own four on the board, it takes its five before blocking
        tap(p, "重开一局");
        b = field(g, "board");
        for (int c = 1; c <= 3; c++) b[5][c] = 1;
        // The AI already has four stones on row 9, columns 3 to 6.
        for (int c = 3; c <= 6; c++) b[9][c] = 2;
        play(g, 5, 4);
        assertTrue(shows(p, "AI 赢了，再来一局？"));
        play(g, 0, 0);
        // Once the AI has won, further taps place nothing.
        assertEquals(0, b[0][0]);
        // the player's five ends the game
        tap(p, "重开一局");
        b = field(g, "board");
        for (int c = 3; c <= 6; c++) b[3][c] = 1;
        // Column 7 completes five, columns 3 to 7, and the game ends before the AI moves.
        play(g, 3, 7);
        assertTrue(shows(p, "你赢了"));
        assertEquals(0, count(b, 2));
        // the last empty cell filled without five is a draw
        tap(p, "重开一局");
        b = field(g, "board");
        // The value (r + 2c) % 4 < 2 alternates 1,2,1,2 along a row and runs in pairs down a
        // column and along both diagonals (column 0 reads 1,1,2,2), so no line of five exists and
        // the move at (0,0) fills the board.
        for (int r = 0; r < 15; r++) for (int c = 0; c < 15; c++) b[r][c] = (r + 2 * c) % 4 < 2 ? 1 : 2;
        b[0][0] = 0;
        play(g, 0, 0);
        assertTrue(shows(p, "平局"));
    }

    static void pick(PageActivity p, int y, int m, int d) {
        tap(p, "选日期");
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based here, as in Calendar.
        dlg.updateDate(y, m, d);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click.
        idle(0);
    }

    @Test public void timecalcCountsFromThePickedDate() {
        PageActivity p = open("timecalc");
        // Twenty years back, moved three days later, so the birthday is still ahead.
        LocalDate today = LocalDate.now(), birth = today.minusYears(20).plusDays(3);
        pick(p, birth.getYear(), birth.getMonthValue() - 1, birth.getDayOfMonth());
        long days = ChronoUnit.DAYS.between(birth, today);
        assertTrue(shows(p, String.format("%04d-%02d-%02d", birth.getYear(), birth.getMonthValue(), birth.getDayOfMonth())));
        List<String> t = texts(p);
        // Hours, minutes and weeks all come from the same whole-day count; 7300 days, for example,
        // gives 175200 hours.
        assertTrue(t.contains(days + " 天"));
        assertTrue(t.contains(days * 24 + " 小时"));
        assertTrue(t.contains(days * 1440 + " 分钟"));
        long secs = Long.parseLong(t.get(t.indexOf("秒") + 1).replace(" 秒", ""));
        assertTrue(secs - days * 86400 < 60); // the seconds since the page opened
        assertTrue(t.contains(days / 7 + " 周"));
        assertTrue(t.contains("还有 2 天"));
        // The age line is built from the day count: 20 years, then (days % 365) / 30 months.
        assertTrue(t.contains("20 岁 " + (days % 365) / 30 + " 个月"));
        pick(p, today.getYear() - 20, today.getMonthValue() - 1, today.getDayOfMonth());
        // A birthday that falls today gives 0 days left.
        assertTrue(texts(p).contains("还有 0 天"));
        pick(p, today.getYear() + 1, 0, 1);
        // A date in the future gives 0 elapsed days.
        assertTrue(texts(p).contains("0 天"));
    }

    @Test public void certSavesA1240x880Png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(app().getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
        PageActivity p = open("cert");
        ((EditText) find(p, "张小明")).setText("李雷");
        tap(p, "生成并保存到相册");
        assertEquals("已保存：相册 / Pictures/WinBox", toast());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, to read the image type and size.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size(), o);
        assertEquals("image/png", o.outMimeType);
        assertEquals(1240, o.outWidth);
        assertEquals(880, o.outHeight);
        // the name's line starts at x=150, so nothing of it stands left of that, inside the frame
        Bitmap bm = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        int left = 0, right = 0;
        // Scans a band around the name line, x from 62 to 300, for dark pixels whose red value is
        // below 128.
        for (int y = 290; y < 350; y++)
            for (int x = 62; x < 300; x++)
                if (Color.red(bm.getPixel(x, y)) < 128) { if (x < 150) left++; else right++; }
        assertEquals(0, left);
        assertTrue(right > 0);
    }

    @Test public void imagetoolLoadsGraysRotatesAndSaves() throws Exception {
        PageActivity p = open("imagetool");
        // Each action refuses with a toast while no image is loaded.
        for (String b : new String[]{"灰度", "旋转 90°", "压缩保存"}) { tap(p, b); assertEquals("先选图", toast()); }
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File f = tmp.newFile("red.png");
        try (FileOutputStream o = new FileOutputStream(f)) { red.compress(Bitmap.CompressFormat.PNG, 100, o); }
        tap(p, "从相册选图");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The picker's answer is the file URI of a 300×200 red PNG.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(shows(p, "300 × 200 · 采样 1/1"));
        ImageView iv = child(p.getBody(), ImageView.class);
        tap(p, "灰度");
        int px = ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(10, 10);
        assertEquals(Color.red(px), Color.green(px));
        // Gray means all channels are equal, and a red value under 255 shows the colour was really
        // converted.
        assertNotEquals(255, Color.red(px));
        tap(p, "旋转 90°");
        // Rotating by 90° swaps width and height.
        assertTrue(shows(p, "200 × 300"));
        tap(p, "压缩保存");
        assertTrue(toast(), toast().startsWith("已保存（原图 "));
    }

    @Test public void zipPacksPickedFilesAndUnpacksAZip() throws Exception {
        PageActivity p = open("zip");
        File a = tmp.newFile("a.txt"), b = tmp.newFile("b.txt");
        Files.write(a.toPath(), "第一份".getBytes());
        Files.write(b.toPath(), new byte[3000]);
        tap(p, "选择文件打包");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The pick intent must allow choosing several files.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData two = ClipData.newRawUri("files", Uri.fromFile(a));
        two.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent got = new Intent(); got.setClipData(two);
        // Both files arrive through ClipData, the way a multiple pick returns them.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, got);
        assertTrue(shows(p, " · 2 个文件"));
        File zip = new File(p.getExternalFilesDir(null), "zipout").listFiles()[0];
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(2, z.size());
            // Entries are named by position, so file_1 is the first picked file.
            assertArrayEquals("第一份".getBytes(), z.getInputStream(z.getEntry("file_1")).readAllBytes());
        }

        tap(p, "选择 zip 文件");
        pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The zip just written is fed back to the unpacker.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertTrue(shows(p, "· file_1  未知\n· file_2  未知\n"));
        assertTrue(shows(p, "已解压 2 个文件到"));
    }

    @Test public void frameCountsUntilStopped() throws Exception {
        // a 60 Hz screen: frames come as the clock moves on, not at once
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        PageActivity p = open("frame");
        FpsView fv = child(p.getBody(), FpsView.class);
        // Sixty 16 ms steps give about one second of frames.
        for (int i = 0; i < 60; i++) idle(16);
        assertTrue((float) field(fv, "fps") > 0);
        tap(p, "停止");
        assertTrue(shows(p, "已停止"));
        int at = field(fv, "index");
        for (int i = 0; i < 60; i++) idle(16);
        // After stop, further time produces no new frames: index stays where it was and running is
        // false.
        assertEquals(at, (int) field(fv, "index"));
        assertFalse(field(fv, "running"));
    }
}
