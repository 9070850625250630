/*
 * Robolectric tests for the in-level TOOLS panel (GameTools), reached through GameActivity and the
 * touch helpers of GameActivityTest. The tools helper enters a level, lets the engine draw and
 * then presses TOOLS. The tests tap panel views by label and read the status line and list rows.
 * They cover opening rules, the display tab, cheats, character swapping, a command sent while a
 * level loads, and a reply to an unknown command.
 */
package com.zalsaren.oni;

import static com.zalsaren.oni.GameActivityTest.DOWN;
import static com.zalsaren.oni.GameActivityTest.SECOND_DOWN;
import static com.zalsaren.oni.GameActivityTest.level;
import static com.zalsaren.oni.GameActivityTest.play;
import static com.zalsaren.oni.GameActivityTest.touch;
import static device.StartApp.find;
import static device.StartApp.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import engine.ShadowGameActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameToolsTest {
    /** Runs the engine's frames for a while. */
    static void frames() {
        // A command only works once the level has drawn, so the helpers idle 100 ms after each
        // step that needs the engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A level that has drawn, with TOOLS tapped. */
    static GameActivity tools() throws Exception {
        GameActivity game = play().get();
        GameActivity.TouchControls overlay = level(game);
        frames();
        // The press at 950,65 is the TOOLS button on the overlay.
        touch(overlay, DOWN, 950, 65);
        return game;
    }

    static void tap(Activity game, String label) {
        find(game.getWindow().getDecorView(), label).performClick();
        frames();
    }

    static String status(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // The panel is the third child of the content view, above the surface and the overlay. Its
        // first child holds the tab views, with the status text last.
        ViewGroup panel = (ViewGroup) ((ViewGroup) content.getChildAt(2)).getChildAt(0);
        return ((TextView) panel.getChildAt(panel.getChildCount() - 1)).getText().toString();
    }

    static ListView list(Activity game) {
        // Takes the first ListView in the window; the tests call this only when the cheats or
        // characters list is showing.
        return views(game.getWindow().getDecorView(), ListView.class).get(0);
    }

    static String row(ListView list, int index) {
        return list.getItemAtPosition(index).toString();
    }

    @Test public void toolsOpenOnlyInALevelAndResumeCloses() throws Exception {
        GameActivity game = play().get();
        // Before a level starts, TOOLS refuses with a toast and shows nothing.
        game.showTools();
        assertEquals("Open TOOLS during gameplay.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowGameActivity.toolsVisible());

        GameActivity.TouchControls overlay = level(game);
        touch(overlay, DOWN, 1045, 495);
        // Opening TOOLS while the 'f' button is held releases that key, so gameplay pauses with no
        // key held.
        touch(overlay, SECOND_DOWN, 1045, 495, 950, 65);
        assertTrue(ShadowGameActivity.toolsVisible());
        assertEquals(Set.of(), ShadowGameActivity.held());
        assertEquals("Gameplay paused while TOOLS is open.", status(game));
        tap(game, "Resume game");
        assertFalse(ShadowGameActivity.toolsVisible());
        // Resume both hides the panel in the engine and removes the panel's views.
        assertNull(find(game.getWindow().getDecorView(), "Game tools"));
    }

    @Test public void theDisplayTabChangesTheOverlayTheEngineAndThePreferences() throws Exception {
        GameActivity game = tools();
        GameActivity.TouchControls overlay = GameActivityTest.overlay(game);
        tap(game, "Show FPS / frame time");
        tap(game, "Show touch controls");
        SeekBar opacity = views(game.getWindow().getDecorView(), SeekBar.class).get(0);
        // Pressing DPAD_LEFT lowers the seek bar by one step. The shown percent is progress + 10,
        // and the test checks that the overlay, the label and the stored preferences all agree on
        // that value.
        opacity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int percent = opacity.getProgress() + 10;
        assertTrue(percent < 100);
        assertTrue(overlay.showFps);
        assertTrue(ShadowGameActivity.timing());
        assertFalse(overlay.touchEnabled);
        assertEquals(percent / 100f, overlay.opacity, 0f);
        assertEquals("Touch opacity: " + percent + "%", find(game.getWindow().getDecorView(), "Touch opacity").getText().toString());
        assertTrue(game.showFps());
        assertFalse(game.touchEnabled());
        assertEquals(percent, game.touchOpacity());
    }

    @Test public void cheatsToggleAndWinLevelAsksThenEndsTheLevel() throws Exception {
        GameActivity game = tools();
        tap(game, "Cheats");
        ListView list = list(game);
        assertEquals(22, list.getCount());
        // Each cheat row reads "state · name", then a newline, then "code — description". The
        // state is OFF/ON for toggles and APPLY for one-shot cheats, and row 0, the character
        // swap, has no state.
        assertEquals("Character swap…\nshapeshifter — Choose a loaded character model", row(list, 0));
        assertEquals("OFF · Invincibility\nliveforever — Ignore damage", row(list, 1));
        assertEquals("APPLY · Ammo + hypos\nfatloot — Receive 6 ammo clips, cells and hypos", row(list, 4));
        // Tapping row 1 flips it from OFF to ON and reports the cheat's index in the status. The
        // list is read again afterwards because the rows are rebuilt.
        list.performItemClick(null, 1, 1);
        frames();
        assertEquals("ON · Invincibility\nliveforever — Ignore damage", row(list(game), 1));
        assertEquals("Cheat 1 on.", status(game));

        // Row 6 asks for confirmation before acting. The level only ends on Apply, and applying
        // also closes TOOLS.
        list(game).performItemClick(null, 6, 6);
        assertNotNull(find(game.getWindow().getDecorView(), "This ends the current level."));
        assertTrue(GameActivity.nativeInGame());
        tap(game, "Apply");
        assertFalse(GameActivity.nativeInGame());
        assertFalse(ShadowGameActivity.toolsVisible());
    }

    @Test public void charactersAreSortedWithTheirPortraitsAndATapSwaps() throws Exception {
        GameActivity game = tools();
        tap(game, "Characters");
        assertNotNull(find(game.getWindow().getDecorView(), "Current: konoko · "));
        ListView list = list(game);
        // Sorting ignores case: plain String order would put "Muro" before "civilian_female", but
        // here Muro comes sixth.
        assertEquals("Barabas", row(list, 0));
        assertEquals("civilian_female", row(list, 1));
        assertEquals("Muro", row(list, 6));
        LinearLayout barabas = (LinearLayout) list.getAdapter().getView(0, null, list);
        assertEquals("Barabas", ((TextView) barabas.getChildAt(1)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) barabas.getChildAt(0)).getDrawable()).getBitmap());
        LinearLayout civilian = (LinearLayout) list.getAdapter().getView(1, null, list);
        // civilian_female has no entry in CharacterPortraits, so its row text adds "No reference
        // image" and its drawable has no bitmap.
        assertEquals("civilian_female\nNo reference image", ((TextView) civilian.getChildAt(1)).getText().toString());
        assertNull(((BitmapDrawable) ((ImageView) civilian.getChildAt(0)).getDrawable()).getBitmap());

        list.performItemClick(null, 6, 6);
        frames();
        assertEquals("Swapped to Muro. · Muro", status(game));
    }

    @Test public void aCommandWhileTheLevelLoadsIsRefusedAndWorksOnceItHasDrawn() throws Exception {
        GameActivity game = play().get();
        touch(level(game), DOWN, 950, 65);
        // The click is made before any idle, so the level has not drawn yet and the command is
        // refused. After frames() the same tap loads the 22 cheats.
        find(game.getWindow().getDecorView(), "Cheats").performClick();
        assertEquals("This level is not ready for a command. Try again after loading finishes.", status(game));
        frames();
        tap(game, "Cheats");
        assertEquals(22, list(game).getCount());
    }

    @Test public void aReplyWithoutTheCheatMarksShowsOnlyItsMessage() throws Exception {
        GameActivity game = tools();
        // Calls the private request(int, int, String, int) directly, sending the unknown command 1
        // 22. The status shows only the reply text, and the panel stays on the display tab.
        Field tools = GameActivity.class.getDeclaredField("tools");
        tools.setAccessible(true);
        Method request = GameTools.class.getDeclaredMethod("request", int.class, int.class, String.class, int.class);
        request.setAccessible(true);
        request.invoke(tools.get(game), 1, 22, null, 1);
        frames();
        assertEquals("No such command: 1 22", status(game));
        assertNotNull(find(game.getWindow().getDecorView(), "Show FPS / frame time"));
    }
}
