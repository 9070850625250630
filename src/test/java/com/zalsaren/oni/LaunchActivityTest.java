/*
 * Robolectric tests for LaunchActivity: first-run extraction of the game data and the Russian text
 * and voice packs, driven by marker files, and the status line it updates while doing so. They
 * also cover the OPTIONS dialog and its display preferences, PLAY writing language.cfg before
 * starting GameActivity, and the touch-controls help. The click and dialog helpers idle the main
 * looper after a click so that dialog and activity state can be read straight away.
 */
package com.zalsaren.oni;

import static device.StartApp.awaitSetup;
import static device.StartApp.find;
import static device.StartApp.views;
import static device.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    static View click(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        button.performClick();
        // Idles so that dialogs and started activities appear before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    @Test public void firstRunExtractsGameDataAndBothPacksThenEnablesPlay() throws Exception {
        // The setup thread is quick: the status line is watched from the end of onCreate on.
        List<String> shown = new ArrayList<>();
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        };
        // The setup thread may finish before launch() returns. To catch every status change, a
        // proxy lifecycle callback attaches the watcher to the status view in
        // onActivityPostCreated. Every other callback just returns null.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityPostCreated"))
                        find(((Activity) args[0]).getWindow().getDecorView(), "Checking").addTextChangedListener(watcher);
                    return null;
                }));
        Activity activity = launch().get();
        assertEquals("Ready to play", awaitSetup(activity));
        // The watcher sees the game data stages 1 to 3, then the text pack, then the voice pack,
        // then "Ready to play".
        assertEquals(List.of("Preparing game files… 1", "Preparing game files… 2", "Preparing game files… 3",
                "Preparing Russian text pack…", "Preparing Russian voice pack…", "Ready to play"), shown);
        File files = activity.getFilesDir();
        // Each install leaves a ready marker next to its files, and these markers are what later
        // launches check.
        assertTrue(new File(files, "data-test1.ready").isFile());
        assertTrue(new File(files, "GameDataFolder/level0_Final/placeholder.txt").isFile());
        assertTrue(new File(files, "languages/ru_text/pack-v1.ready").isFile());
        assertTrue(new File(files, "languages/ru_text/text/placeholder.txt").isFile());
        assertTrue(new File(files, "languages/ru_voice/voice/placeholder.txt").isFile());
        assertTrue(find(activity.getWindow().getDecorView(), "PLAY").isEnabled());
    }

    @Test public void aLaunchWithTheMarkersExtractsNothingAgainAndReinstallsOnlyADeletedPack() throws Exception {
        Activity first = launch().get();
        awaitSetup(first);
        File files = first.getFilesDir();
        // Deleting files under the game data and text pack while their markers remain must not
        // bring the files back. The voice pack loses its marker and whole folder, so only it is
        // installed again.
        new File(files, "GameDataFolder/README.txt").delete();
        new File(files, "languages/ru_text/README.txt").delete();
        for (File file : new File(files, "languages/ru_voice/voice").listFiles()) file.delete();
        new File(files, "languages/ru_voice/voice").delete();
        new File(files, "languages/ru_voice/README.txt").delete();
        new File(files, "languages/ru_voice/pack-v1.ready").delete();
        new File(files, "languages/ru_voice").delete();

        assertEquals("Ready to play", awaitSetup(launch().get()));
        assertFalse(new File(files, "GameDataFolder/README.txt").exists());
        assertFalse(new File(files, "languages/ru_text/README.txt").exists());
        assertTrue(new File(files, "languages/ru_voice/README.txt").isFile());
        assertTrue(new File(files, "languages/ru_voice/pack-v1.ready").isFile());
    }

    @Test public void aPackMarkerThatCannotBeCreatedFailsSetupAndKeepsPlayDisabled() throws Exception {
        // A directory at the marker's path stops the marker from being written as a file. Setup
        // then fails with this IOException, and PLAY stays disabled.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "languages/ru_text/pack-v1.ready").mkdirs();
        Activity activity = launch().get();
        assertEquals("Setup failed: java.io.IOException: Could not finish language setup", awaitSetup(activity));
        assertFalse(find(activity.getWindow().getDecorView(), "PLAY").isEnabled());
    }

    @Test public void optionsStoreEachSettingAndShowTheStoredValuesAgain() throws Exception {
        Activity activity = launch().get();
        click(activity, "OPTIONS");
        List<Spinner> spinners = views(dialog(), Spinner.class);
        assertEquals(0, spinners.get(0).getSelectedItemPosition());
        spinners.get(0).setSelection(1);
        find(dialog(), "Show touch controls").performClick();
        SeekBar opacity = views(dialog(), SeekBar.class).get(0);
        // The seek bar shows opacity − 10. The default progress of 90 stands for 100%, and a
        // stored 55 comes back as progress 45.
        assertEquals(90, opacity.getProgress());
        opacity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        find(dialog(), "Show FPS / frame time").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences display = activity.getSharedPreferences("display", Activity.MODE_PRIVATE);
        // Selecting index 1 of the first spinner stores "ru" as the text language. The voice
        // language keeps "en".
        assertEquals("ru", display.getString("text_language", null));
        assertEquals("en", display.getString("voice_language", null));
        assertFalse(display.getBoolean("touch_enabled", true));
        assertEquals(opacity.getProgress() + 10, display.getInt("touch_opacity", 0));
        assertTrue(display.getBoolean("show_fps", false));
        assertEquals("Touch opacity: " + (opacity.getProgress() + 10) + "%", find(dialog(), "Touch opacity").getText().toString());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Values changed behind the dialog's back must be read again when OPTIONS reopens.
        display.edit().putInt("touch_opacity", 55).putString("voice_language", "ru").apply();
        click(activity, "OPTIONS");
        spinners = views(dialog(), Spinner.class);
        assertEquals(1, spinners.get(0).getSelectedItemPosition());
        assertEquals(1, spinners.get(1).getSelectedItemPosition());
        assertFalse(((android.widget.Switch) find(dialog(), "Show touch controls")).isChecked());
        assertEquals(45, views(dialog(), SeekBar.class).get(0).getProgress());
        assertEquals("Touch opacity: 55%", find(dialog(), "Touch opacity").getText().toString());
        assertTrue(((android.widget.Switch) find(dialog(), "Show FPS / frame time")).isChecked());
    }

    @Test public void playWritesTheLanguageSettingsAndStartsTheGame() throws Exception {
        Activity activity = launch().get();
        awaitSetup(activity);
        activity.getSharedPreferences("display", Activity.MODE_PRIVATE).edit().putString("voice_language", "ru").apply();
        click(activity, "PLAY");
        // The file is US-ASCII "text=…\nvoice=…\n". The text language is "en" because the test
        // stored no text_language.
        assertEquals("text=en\nvoice=ru\n", new String(Files.readAllBytes(new File(activity.getFilesDir(), "language.cfg").toPath()), "US-ASCII"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void playThatCannotWriteTheSettingsStartsNothing() throws Exception {
        Activity activity = launch().get();
        awaitSetup(activity);
        // A directory at language.cfg's path makes the write fail, so an error is shown and no
        // activity is started.
        new File(activity.getFilesDir(), "language.cfg").mkdirs();
        click(activity, "PLAY");
        assertTrue(find(activity.getWindow().getDecorView(), "Could not save language settings: ") != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void touchControlsOpensTheHelp() throws Exception {
        Activity activity = launch().get();
        click(activity, "Touch controls");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals("Touch controls", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().startsWith("Run circle: drag to move."));
    }
}
