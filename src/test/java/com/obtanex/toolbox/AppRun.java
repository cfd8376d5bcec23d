/*
 * Shared Robolectric base for the UI tests. Before each test it swaps in a temporary hosts file.
 * It launches pages the way the app routes them, MainActivity first and then the PageActivity that
 * MainActivity starts, and it reads and drives the resulting view tree. Screens are read by
 * walking from the window's decor view depth first, collecting or matching TextView text. Work
 * posted by background threads only appears after the main looper runs, so tests wait with until,
 * and tap idles the looper after each click.
 */
package com.obtanex.toolbox;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the tests: open a page as the app does, wait for background work, find and tap texts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File hosts;

    /** Every test's hosts file is a temporary one, never this machine's. */
    @Before public void hostsHere() throws IOException {
        hosts = tmp.newFile("hosts");
        // Every test starts from the same single localhost line.
        Files.write(hosts.toPath(), "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
        Sys.HOSTS = hosts.getPath();
    }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** MainActivity with the "open" extra, then the PageActivity it hands on to. */
    static PageActivity open(String key) {
        // setup() drives the activity through create, start and resume, so any activity it starts
        // in those steps is already recorded when the shadow is asked for it.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("open", key)).setup().get();
        return page(shadowOf(main).getNextStartedActivity());
    }

    static PageActivity page(Intent it) {
        assertNotNull("no page was started", it);
        // The intent is checked to target PageActivity before it is built, so a wrong route fails
        // with this message.
        assertEquals(PageActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(PageActivity.class, it).setup().get();
    }

    /** Runs the main looper, its clock in step, until cond holds (background threads post back to it). */
    static void until(BooleanSupplier cond) {
        // The wait is limited to 20 s of wall-clock time; after that the assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the looper clock by 20 ms so delayed posts also come due. The
            // real sleep below gives background threads time to post.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }
    private static void collect(View v, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree, so hidden text
        // never counts.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
    static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    static boolean shows(Activity a, String part) {
        // This is a substring match, whereas find needs the whole text.
        for (String t : texts(a)) if (t.contains(part)) return true;
        return false;
    }

    /** The view showing exactly this text, or the input with this hint. */
    static TextView find(View v, String text) {
        // Unlike texts, this search does not skip hidden views, and the first match in depth-first
        // order wins.
        if (v instanceof TextView && (((TextView) v).getText().toString().equals(text)
                || v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
    static TextView find(Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        assertNotNull("not on screen: " + text, t);
        return t;
    }

    /** Taps the text, or the nearest clickable parent that holds it. */
    static void tap(Activity a, String text) {
        // find fails the test if the text is missing. The loop then climbs parents so that a label
        // inside a clickable row triggers the row's listener.
        View v = find(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs whatever the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static String clip() {
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }
}
