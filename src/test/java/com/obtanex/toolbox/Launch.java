package com.obtanex.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its launcher under Robolectric and prints every visible text on
 * screen, in order. With -Dopen=KEY it launches MainActivity with the "open" extra and prints the
 * page that it hands on to. Run: mvn -q test -Dtest=Launch [-Dopen=sysinfo]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        // a 60 Hz screen: frames come as the clock moves on, not at once
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        String open = System.getProperty("open");
        Intent start = new Intent(Intent.ACTION_MAIN);
        if (open != null && open.length() > 0) start.putExtra("open", open);
        Activity a = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null) a = Robolectric.buildActivity(PageActivity.class, next).setup().get();
        // background work (Root probe, hosts, the site) posts back to the main looper, while the
        // screen's clock moves on a frame at a time
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            for (int ms = 0; ms < 150; ms += 16) main.idleFor(Duration.ofMillis(16));
        }
        for (String t : AppRun.texts(a)) if (t.length() > 0) System.out.println(t);
    }
}
