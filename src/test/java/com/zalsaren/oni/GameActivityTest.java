package com.zalsaren.oni;

import static device.StartApp.awaitSetup;
import static device.StartApp.find;
import static device.StartApp.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import engine.ShadowGameActivity;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The screen is 1280x720 pixels, so a view pixel is a virtual unit of the overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameActivityTest {
    /**
     * Action codes reused by GameToolsTest as well as here.
     */
    static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP, MOVE = MotionEvent.ACTION_MOVE;
    /**
     * ORs pointer index 1 into the index bits of ACTION_POINTER_DOWN, so the event says the second
     * finger went down while the first is still held.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** Starts the game as the launcher's PLAY does. */
    static ActivityController<GameActivity> play() throws Exception {
        Activity launcher = launch().get();
        awaitSetup(launcher);
        find(launcher.getWindow().getDecorView(), "PLAY").performClick();
        return Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    static GameActivity.TouchControls overlay(Activity game) {
        // The content view holds the render surface at index 0 and the overlay at index 1, which
        // is why the first test expects exactly two children.
        return (GameActivity.TouchControls) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
    }

    /** Sends a touch event with pointers 0, 1, … at the given x, y pairs. */
    static void touch(GameActivity.TouchControls view, int action, float... xy) {
        // The coordinates come in x, y pairs, so an odd trailing value is dropped. Pointer ids
        // equal their indices, which lets a test name fingers 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta state and flags are zero, and the precision is 1, so only
        // action, pointers and coordinates vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Starts a level from the game's menu with a tap. */
    static GameActivity.TouchControls level(Activity game) {
        GameActivity.TouchControls overlay = overlay(game);
        // In the menu, the tap's up is what enters the level (see the menu test), so both halves
        // are needed.
        touch(overlay, DOWN, 640, 360);
        touch(overlay, UP, 640, 360);
        return overlay;
    }

    /**
     * Written before play(), so the activity reads these values when it starts.
     */
    static void display(boolean touch, int opacity, boolean fps) {
        RuntimeEnvironment.getApplication().getSharedPreferences("display", Activity.MODE_PRIVATE).edit()
                .putBoolean("touch_enabled", touch).putInt("touch_opacity", opacity).putBoolean("show_fps", fps).apply();
    }

    @Test public void startAppliesTheStoredDisplaySettingsAboveTheRenderSurface() throws Exception {
        display(false, 150, true);
        GameActivity game = play().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
        GameActivity.TouchControls overlay = overlay(game);
        assertFalse(overlay.touchEnabled);
        assertEquals(1f, overlay.opacity, 0f);
        assertTrue(overlay.showFps);
        assertTrue(ShadowGameActivity.timing());
        assertEquals(1280, overlay.getWidth());
    }

    @Test public void inTheMenuTouchesAreSentAsPointerEventsAndATapStartsALevel() throws Exception {
        GameActivity.TouchControls overlay = overlay(play().get());
        touch(overlay, DOWN, 100, 200);
        // Pointer events reach the engine as integers: 110.7 arrives as 110. The recorded actions
        // are 0 for down, 2 for move and 1 for up. The second finger's down is recorded as another
        // move of pointer 0, and its 900,300 is not passed on.
        touch(overlay, MOVE, 110.7f, 210);
        touch(overlay, SECOND_DOWN, 110, 210, 900, 300);
        // The level has not started yet because only the up of a tap switches it on.
        assertFalse(GameActivity.nativeInGame());
        touch(overlay, UP, 110, 210);
        assertArrayEquals(new int[][]{{100, 200, 0}, {110, 210, 2}, {110, 210, 2}, {110, 210, 1}},
                ShadowGameActivity.pointers().toArray(new int[0][]));
        assertTrue(GameActivity.nativeInGame());
    }

    @Test public void buttonsHoldTheirKeysAndEachFingerKeepsItsRole() throws Exception {
        GameActivity.TouchControls overlay = level(play().get());
        // A press at this spot holds 'f', and the one at 1155,610 holds key 32. Releasing either
        // key empties the set.
        touch(overlay, DOWN, 1045, 495);
        assertEquals(Set.of((int) 'f'), ShadowGameActivity.held());
        touch(overlay, UP, 1045, 495);
        touch(overlay, DOWN, 1155, 610);
        assertEquals(Set.of(32), ShadowGameActivity.held());
        touch(overlay, UP, 1155, 610);
        assertEquals(Set.of(), ShadowGameActivity.held());

        // Run circle (pointer 0) and look (pointer 1) at once.
        touch(overlay, DOWN, 130, 570);
        touch(overlay, SECOND_DOWN, 130, 570, 700, 300);
        // The run finger moves only 20 units, inside the dead zone, so it holds no key. The look
        // finger's move of 40 right and 20 up goes straight to look as 40,-20.
        touch(overlay, MOVE, 150, 570, 740, 280);
        assertEquals(Set.of(), ShadowGameActivity.held());
        assertArrayEquals(new int[]{40, -20}, ShadowGameActivity.look());
        // The run finger is now 30 right and 30 up from its start, past the dead zone on both
        // axes, so it holds 'd' and 'w'. Look is unchanged because finger 1 did not move.
        touch(overlay, MOVE, 160, 540, 740, 280);
        assertEquals(Set.of((int) 'd', (int) 'w'), ShadowGameActivity.held());
        assertArrayEquals(new int[]{40, -20}, ShadowGameActivity.look());
        // A slow look drag, under half a unit a move, still turns.
        touch(overlay, MOVE, 160, 540, 740.4f, 280);
        // Two moves of 0.4 add up to 0.8, which turns look to 41. The fractions are carried
        // between moves rather than dropped, even though no single move reaches half a unit.
        touch(overlay, MOVE, 160, 540, 740.8f, 280);
        assertArrayEquals(new int[]{41, -20}, ShadowGameActivity.look());
        // A cancel ends every finger at once, so all keys are released.
        touch(overlay, MotionEvent.ACTION_CANCEL, 160, 540, 740, 280);
        assertEquals(Set.of(), ShadowGameActivity.held());

        touch(overlay, DOWN, 1015, 625);
        // A drag 30 to the left from this pad holds 'a' together with SHIFT, the crouch modifier.
        touch(overlay, MOVE, 985, 625);
        assertEquals(Set.of((int) 'a', TouchInputState.SHIFT), ShadowGameActivity.held());
        touch(overlay, UP, 985, 625);
        // This pad sprints only once it is dragged. Moving 30 down holds 's' and sets sprint, and
        // lifting the finger clears it.
        touch(overlay, DOWN, 300, 570);
        assertFalse(ShadowGameActivity.sprinting());
        touch(overlay, MOVE, 300, 600);
        assertTrue(ShadowGameActivity.sprinting());
        assertEquals(Set.of((int) 's'), ShadowGameActivity.held());
        touch(overlay, UP, 300, 600);
        assertFalse(ShadowGameActivity.sprinting());

        // A press here holds key 27 and leaves the level.
        touch(overlay, DOWN, 1185, 65);
        assertEquals(Set.of(27), ShadowGameActivity.held());
        assertFalse(GameActivity.nativeInGame());
    }

    @Test public void withTouchControlsOffALevelGetsNothingFromTouches() throws Exception {
        display(false, 100, false);
        GameActivity.TouchControls overlay = level(play().get());
        assertTrue(GameActivity.nativeInGame());
        touch(overlay, DOWN, 1045, 495);
        touch(overlay, UP, 1045, 495);
        assertEquals(Set.of(), ShadowGameActivity.held());
        assertEquals(2, ShadowGameActivity.pointers().size());
    }

    @Test public void backTapsEscapeOrClosesTools() throws Exception {
        GameActivity game = play().get();
        // In the menu, back holds key 27 briefly, and idling about 120 ms releases it.
        game.onBackPressed();
        assertEquals(Set.of(27), ShadowGameActivity.held());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(Set.of(), ShadowGameActivity.held());

        GameActivity.TouchControls overlay = level(game);
        // The press at 950,65 opens TOOLS. While TOOLS is open, back only closes it. A second back
        // then leaves the level.
        touch(overlay, DOWN, 950, 65);
        assertTrue(ShadowGameActivity.toolsVisible());
        game.onBackPressed();
        assertFalse(ShadowGameActivity.toolsVisible());
        assertEquals(Set.of(), ShadowGameActivity.held());
        assertTrue(GameActivity.nativeInGame());
        game.onBackPressed();
        assertFalse(GameActivity.nativeInGame());
    }

    @Test public void theFpsDisplayShowsTheEnginesFrameTimesWhileFocused() throws Exception {
        display(true, 100, true);
        ActivityController<GameActivity> game = play().windowFocusChanged(true);
        GameActivity.TouchControls overlay = overlay(game.get());
        // One idle second lets the engine report frame times before the overlay draws its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen draws the overlay: here, into a bitmap.
        overlay.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        // The FPS text is "FPS " plus a number, and the frame text is "avg A ms · peak P". Their
        // product fps × A should come to about 1000 ms, and the peak can never be below the
        // average.
        float fps = Float.parseFloat(overlay.fpsText.substring("FPS ".length()));
        String[] times = overlay.frameText.split(" ");
        assertEquals("avg", times[0]);
        assertEquals("ms · peak", times[2] + " " + times[3] + " " + times[4]);
        assertEquals(1000f, fps * Float.parseFloat(times[1]), 10f);
        assertTrue(Float.parseFloat(times[5]) >= Float.parseFloat(times[1]));

        // Losing focus stops timing and resets the three frame stats to zero.
        game.windowFocusChanged(false);
        assertFalse(ShadowGameActivity.timing());
        assertArrayEquals(new int[3], GameActivity.nativeFrameStats());
    }

    @Test public void pauseReleasesEveryHeldKey() throws Exception {
        ActivityController<GameActivity> game = play();
        GameActivity.TouchControls overlay = level(game.get());
        touch(overlay, DOWN, 1045, 495);
        // One finger on the 'f' button and a second finger dragging the sprint pad make both a
        // held key and sprint active, so the pause must clear both.
        touch(overlay, SECOND_DOWN, 1045, 495, 300, 570);
        touch(overlay, MOVE, 1045, 495, 340, 570);
        assertTrue(ShadowGameActivity.sprinting());
        game.pause();
        assertEquals(Set.of(), ShadowGameActivity.held());
        assertFalse(ShadowGameActivity.sprinting());
    }

    @Test public void tintScalesOnlyTheAlphaAndRounds() throws Exception {
        GameActivity.TouchControls overlay = overlay(play().get());
        // Only the alpha byte is scaled. At 50%, 0xB5 (181) × 0.5 = 90.5, which rounds to 0x5B. At
        // 10%, 181 × 0.1 = 18.1 gives 0x12. The colour bytes stay as they were.
        overlay.setOpacity(50);
        assertEquals(0x5B2A2948, overlay.tint(0xB52A2948));
        overlay.setOpacity(10);
        assertEquals(0x12FFFFFF, overlay.tint(0xB5FFFFFF));
    }
}
