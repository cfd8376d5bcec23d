/*
 * Cuts the network of the apps checked on the appnet page without root. It builds a local VPN
 * interface that takes in only those apps (addAllowedApplication) and never forwards anything, so
 * their traffic goes nowhere while every other app keeps its network. ACTION_START (or a restart
 * by the system) brings the tunnel up from the saved choice; ACTION_STOP closes it. running is
 * true exactly while a tunnel is up.
 */
package com.obtanex.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.HashSet;
import java.util.Set;

/** 应用断网：本地 VPN，只收勾选的应用，进来的包一概不转发。 */
public class VpnBlockService extends VpnService {
    public static final String ACTION_START = "com.obtanex.toolbox.VPN_START";
    public static final String ACTION_STOP = "com.obtanex.toolbox.VPN_STOP";
    /** 勾选结果存在这份 SharedPreferences 里，页面和服务共用 */
    static final String PREFS = "appnet", KEY = "blocked";

    public static volatile boolean running = false;
    private ParcelFileDescriptor tun;

    static Set<String> blocked(Context c) {
        return new HashSet<>(c.getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(KEY, new HashSet<String>()));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            close();
            stopSelf();
            return START_NOT_STICKY;
        }
        close();
        Builder b = new Builder().setSession("WinBox 断网")
                .addAddress("10.111.0.1", 32).addRoute("0.0.0.0", 0)
                .addAddress("fd00:111::1", 128).addRoute("::", 0);
        int n = 0;
        for (String p : blocked(this)) {
            try { b.addAllowedApplication(p); n++; } catch (PackageManager.NameNotFoundException ignore) {}
        }
        // 一个应用都没加进去时，VPN 会接管全部应用，所以不建
        tun = n == 0 ? null : b.establish();
        running = tun != null;
        if (!running) stopSelf();
        return START_STICKY;
    }

    private void close() {
        running = false;
        if (tun != null) try { tun.close(); } catch (Throwable ignore) {}
        tun = null;
    }

    @Override public void onRevoke() { close(); stopSelf(); }

    @Override public void onDestroy() { close(); super.onDestroy(); }
}
