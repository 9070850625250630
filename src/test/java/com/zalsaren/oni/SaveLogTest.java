/*
 * Robolectric tests for the launcher's SAVE LOG flow. The button starts an ACTION_CREATE_DOCUMENT
 * picker, and the picker's result decides where the log goes. On RESULT_OK, a header, each
 * diagnostic file with its contents, and recent log lines are written to the chosen URI and a
 * toast confirms it. A cancel writes nothing, and a write failure is shown on screen.
 */
package com.zalsaren.oni;

import static device.StartApp.find;
import static device.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveLogTest {
    /** The launcher, focused long enough for the app to log, with SAVE LOG pressed: the picker's intent. */
    static Intent saveLog(Activity launcher) {
        // A focused second lets the app write log lines such as "ready" before the picker opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(launcher.getWindow().getDecorView(), "SAVE LOG").performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        return picker;
    }

    @Test public void theChosenDocumentGetsTheHeaderTheFilesAndTheRecentLog() throws Exception {
        Activity launcher = launch().windowFocusChanged(true).get();
        try (FileOutputStream crash = new FileOutputStream(new File(launcher.getFilesDir(), "crash.txt"))) {
            crash.write("signal 11\n".getBytes("UTF-8"));
        }
        Intent picker = saveLog(launcher);
        File document = new File(launcher.getCacheDir(), "log.txt");
        // A file: URI in the cache directory stands in for the picked document, so its bytes can
        // be read back.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        String log = new String(Files.readAllBytes(document.toPath()), "UTF-8");
        assertTrue(log.startsWith("Oni Android Test7\nDevice: "));
        // The files appear in a fixed order, each under a "=== name ===" line. Missing or empty
        // files such as startup.txt and debugger.txt leave an empty section.
        assertTrue(log.contains("\n=== startup.txt ===\n\n=== debugger.txt ===\n\n=== crash.txt ===\nsignal 11\n"));
        assertTrue(log.contains("I/AV-ONI: ready\n"));
        assertEquals("Diagnostic log saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aCancelledPickerWritesNothingAndAFailureIsShown() throws Exception {
        Activity launcher = launch().windowFocusChanged(true).get();
        Intent picker = saveLog(launcher);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNotEquals("Diagnostic log saved", ShadowToast.getTextOfLatestToast());

        File missing = new File(launcher.getCacheDir(), "missing/log.txt");
        // A URI in a folder that does not exist makes the write fail with FileNotFoundException.
        // The message is shown and no file is created.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertFalse(missing.exists());
        assertTrue(find(launcher.getWindow().getDecorView(), "Could not save log: java.io.FileNotFoundException") != null);
    }
}
