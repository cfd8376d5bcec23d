/*
 * Checks the plain helpers behind the hosts, update and byte-size texts, and the shell timeout, by
 * feeding fixed inputs and comparing exact results.
 */
package com.obtanex.toolbox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the hosts, update and byte-count texts rest on. */
public class RulesTest extends AppRun {

    @Test public void hostsBlockIsCountedAndStrippedByItsMarkers() {
        String hosts = "127.0.0.1 localhost\n0.0.0.0 outside.com\n" + Pages.MARK_BEGIN + "\n0.0.0.0 a.com\n"
                + "# note\n  0.0.0.0 b.com  \n" + Pages.MARK_END + "\n::1 ip6-localhost";
        // Only the two lines between the markers count: the comment line is skipped, and the
        // padded b.com line still counts.
        assertEquals(2, Pages.countBlocked(hosts));
        assertEquals("127.0.0.1 localhost\n0.0.0.0 outside.com\n::1 ip6-localhost\n", Pages.stripBlock(hosts));
        assertEquals(0, Pages.countBlocked(null));
        assertEquals("", Pages.stripBlock(null));
    }

    @Test public void versionsCompareNumberByNumber() {
        assertTrue(Update.newer("1.6", "1.5"));
        // 1.10 beats 1.9, so parts compare as numbers, not as text; 1.5.0 against 1.5 shows that a
        // missing part counts as zero.
        assertTrue(Update.newer("1.10", "1.9"));
        assertTrue(Update.newer("2", "1.9.9"));
        assertTrue(Update.newer("1.5.1", "1.5"));
        assertFalse(Update.newer("1.5.0", "1.5"));
        assertFalse(Update.newer("1.4.9", "1.5"));
    }

    @Test public void bytesReadShort() {
        assertEquals("0 B", Sys.fmtBytes(0));
        assertEquals("1023 B", Sys.fmtBytes(1023));
        // 1536 is 1.5 × 1024, the first size that reads in KB with one decimal.
        assertEquals("1.5 KB", Sys.fmtBytes(1536));
        assertEquals("3.2 GB", Sys.fmtBytes((long) (3.2 * (1L << 30))));
        assertEquals("未知", Sys.fmtBytes(-1));
    }

    @Test public void shellCommandsAreCutAtTheirTimeout() {
        long t0 = System.currentTimeMillis();
        // The 500 ms timeout cuts the sleep, so only the output printed before it is kept.
        String out = Root.exec("echo started; sleep 10; echo late", 500);
        assertTrue(System.currentTimeMillis() - t0 < 4000);
        assertEquals("started\n", out);
    }
}
