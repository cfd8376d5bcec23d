/*
 * Sets up process-wide state when the application starts. It keeps a static reference to itself
 * and installs a crash handler that writes each uncaught exception to a timestamped log under
 * files/crash. It then queues a call through Ui.bg that waits 300 ms before calling Root.detect.
 * The handler wraps whatever default handler existed before, so the log is written first and the
 * earlier handling still follows.
 */
package com.obtanex.toolbox;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;

public class App extends Application {
    /**
     * This is assigned at the very start of onCreate, so it is null until the application object
     * has been created.
     */
    public static App self;

    /** 应用私有目录下存放崩溃日志的文件夹（路径固定为 files/crash），不存在则创建。 */
    public static File crashDir(Context c) {
        File d = new File(c.getFilesDir(), "crash");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 安装全局未捕获异常处理器：捕获到的崩溃信息写入 crashDir，再交给原来的处理器。 */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    String head = "时间: " + new java.text.SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date())
                            + "\n线程: " + t.getName()
                            + "\n机型: " + Build.MANUFACTURER + " " + Build.MODEL
                            + "\n系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                            + "\n版本: " + Menu.VERSION + "\n\n";
                    String stamp = new java.text.SimpleDateFormat(
                            "yyyyMMdd_HHmmss", java.util.Locale.CHINA).format(new java.util.Date());
                    // The name has one-second resolution, so two crashes stamped with the same
                    // second write to the same log file, and the later one replaces the earlier.
                    java.io.File f = new java.io.File(crashDir(App.this), "crash_" + stamp + ".log");
                    java.io.FileOutputStream fo = new java.io.FileOutputStream(f);
                    fo.write((head + sw.toString()).getBytes("UTF-8"));
                    fo.close();
                } catch (Throwable ignored) { /* 记录失败也不能再崩 */ }
                // The exception goes on to the prior handler only after the log attempt has
                // finished or failed. If there was no prior handler, nothing further is called
                // here.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    @Override public void onCreate() {
        self = this;
        super.onCreate();
        installCrashHandler();
        // preload su detection
        Ui.bg(new Runnable() {
            public void run() { try { Thread.sleep(300); } catch (Throwable ignored) {} Root.detect(); }
        });
    }
}
