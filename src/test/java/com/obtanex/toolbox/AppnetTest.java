/*
 * Drives the app-cut page from start to stop. With nothing checked it refuses to start. With one
 * app checked it asks for VPN consent, starts VpnBlockService and reports it running. The stop
 * button sends ACTION_STOP and the page returns to not running. Appnet and security pages opened
 * in between show the same state.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import com.obtanex.toolbox.stubs.ShadowVpnServiceBuilder;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppnetTest extends AppRun {

    /**
     * Builds the service from the intent the page actually started, after checking that it targets
     * VpnBlockService. startCommand passes flags 0 and start id 1.
     */
    static ServiceController<VpnBlockService> serve(Intent it) {
        assertEquals(VpnBlockService.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildService(VpnBlockService.class, it).create().startCommand(0, 1);
    }

    @Test public void checkedAppLosesItsNetworkUntilStop() {
        AppsPagesTest.install("com.demo.game", "小游戏", false);
        AppsPagesTest.install("com.demo.chat", "聊天", false);
        PageActivity p = open("appnet");
        assertTrue(shows(p, "未运行"));
        tap(p, "开始断网");
        assertEquals("先勾选要断网的应用", toast());
        // No service start has been recorded at this point.
        assertNull(shadowOf(app()).getNextStartedService());

        ((CheckBox) find(p, "小游戏 · com.demo.game")).setChecked(true);
        // A non-null prepare result makes the page ask for consent first, and the test answers
        // that request with RESULT_OK.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        tap(p, "开始断网");
        ShadowActivity.IntentForResult ask = shadowOf(p).getNextStartedActivityForResult();
        shadowOf(p).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ServiceController<VpnBlockService> svc = serve(shadowOf(app()).getNextStartedService());
        assertTrue(VpnBlockService.running);
        // The stub builder records the packages passed to addAllowedApplication, and only the
        // checked app is among them.
        assertEquals(Arrays.asList("com.demo.game"), ShadowVpnServiceBuilder.last.allowed);
        until(() -> shows(p, "运行中：已断网 1 个应用"));
        assertTrue(shows(open("appnet"), "运行中"));
        // A freshly opened page restores the checkbox from the saved choice.
        assertTrue(((CheckBox) find(open("appnet"), "小游戏 · com.demo.game")).isChecked());
        assertTrue(shows(open("security"), "正在跑（WinBox 断网）"));

        tap(p, "停止断网");
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(VpnBlockService.ACTION_STOP, stop.getAction());
        // The stop intent reaches the same service instance as a second command, with start id 2.
        svc.withIntent(stop).startCommand(0, 2);
        assertFalse(VpnBlockService.running);
        until(() -> shows(p, "未运行"));
        assertTrue(shows(open("security"), "当前没有 VPN"));
    }
}
