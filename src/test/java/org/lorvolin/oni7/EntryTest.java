/*
 * Launches the app as a launcher tap does and checks the order of its effects. Resume logs an
 * update check. The toast waits for window focus, not for time passing. A later pause and resume
 * checks again without showing a second toast.
 */
package org.lorvolin.oni7;

import static device.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** One test: Entry's flags last for the process, and surefire gives each test class its own. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test public void launcherResumeChecksForUpdatesAndShowsTheToastOnceTheWindowHasFocus() throws Exception {
        ActivityController<?> launcher = launch();
        assertEquals("No newer version known for com.zalsaren.oni test7", ShadowLog.getLogsForTag("UpdateCheck").get(0).msg);

        // Two idle seconds without focus still show no toast, so the toast is tied to focus rather
        // than to a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ShadowToast.shownToastCount());

        launcher.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("DEMO.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("AV-ONI").stream().anyMatch(log -> log.msg.equals("ready")));

        // The second resume adds a second UpdateCheck log line, while the toast count stays at 1.
        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ShadowLog.getLogsForTag("UpdateCheck").size());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
