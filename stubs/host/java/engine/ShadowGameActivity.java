/*
 * Stand-in for the game engine: the native libraries that GameActivity.getLibraries() names (the
 * game itself, SDL2, FFmpeg, OpenAL, GL). An engine is not rebuilt here; this Robolectric shadow
 * gives GameActivity's native methods Java bodies, listed in robolectric.properties, so that the
 * tests and the start both run on it. Its state is the engine's, made from what the Java side
 * sends. Each test has an application of its own, as a process has: a new one starts the engine
 * afresh.
 *
 * It starts in the game's menu; there a tap (pointer action 1) starts a level, and Escape pressed
 * in a level goes back to the menu. A Choreographer frame callback stands in for the render thread.
 * TOOLS commands wait for the next frame, which carries them out and leaves the reply: the sequence,
 * a message, the current character, one mark a cheat and the characters that the level loaded.
 */
package engine;

import android.app.Application;
import android.view.Choreographer;

import com.zalsaren.oni.GameActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    private static final int ESCAPE = 27, CHEATS = 22;
    /** The cheats that only apply: character swap, ammo and hypos, win, lose, spawn weapons. */
    private static final List<Integer> ONE_SHOT = List.of(0, 4, 6, 7, 18);
    /** The characters that a level loads. */
    private static final List<String> ROSTER = List.of("konoko", "Muro", "mutantmuro", "griffin_swat",
            "striker_easy_1", "elite_med_2", "ninja_hard_3", "tanker_med_2", "red_hard_1", "thug_3",
            "comguy_1", "shinatama", "tctf_swat_blackops", "swat_med", "Barabas", "civilian_female");

    private static boolean inGame, loading, sprint, toolsVisible, timing, running;
    private static char[] marks;
    private static String character, reply;
    /** The TOOLS command that waits for the next frame: {sequence, command, value}, and its text. */
    private static int[] command;
    private static String commandText;
    private static int sequence;
    private static final Set<Integer> held = new HashSet<>();
    private static final List<int[]> pointers = new ArrayList<>();
    private static int lookX, lookY;
    private static Application process;
    /** The render loop's run: a new process ends the loop of the one before. */
    private static int loop;
    private static long lastFrame, frames, frameTotal, framePeak;

    /** The keys that are held now. */
    public static Set<Integer> held() { engine(); return new HashSet<>(held); }
    public static boolean sprinting() { engine(); return sprint; }
    /** The look deltas added up, {x, y}. */
    public static int[] look() { engine(); return new int[]{lookX, lookY}; }
    /** Each pointer event, {x, y, action}. */
    public static List<int[]> pointers() { engine(); return pointers; }
    public static boolean toolsVisible() { engine(); return toolsVisible; }
    public static boolean timing() { engine(); return timing; }

    private static void reset() {
        inGame = loading = sprint = toolsVisible = timing = running = false;
        marks = new char[CHEATS];
        for (int i = 0; i < CHEATS; i++) marks[i] = ONE_SHOT.contains(i) ? '-' : '0';
        character = ROSTER.get(0);
        reply = "";
        command = null;
        sequence = 0;
        held.clear();
        pointers.clear();
        lookX = lookY = 0;
        loop++;
        lastFrame = frames = frameTotal = framePeak = 0;
    }

    /** Starts the engine afresh for a new process, and its render loop on the first call. */
    private static void engine() {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            reset();
        }
        if (running) return;
        running = true;
        int run = loop;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override public void doFrame(long now) {
                if (run != loop) return;
                if (timing && lastFrame > 0) {
                    long time = now - lastFrame;
                    frames++;
                    frameTotal += time;
                    framePeak = Math.max(framePeak, time);
                }
                lastFrame = now;
                if (command != null) reply = carryOut(command[0], command[1], command[2], commandText);
                command = null;
                if (inGame) loading = false;
                // At the next vsync: a frame posted for now would run again in the same idle.
                Choreographer.getInstance().postFrameCallbackDelayed(this, 1);
            }
        });
    }

    @Implementation protected static void nativeKey(int keyCode, boolean down) {
        engine();
        if (!down) {
            held.remove(keyCode);
            return;
        }
        held.add(keyCode);
        if (keyCode == ESCAPE && inGame) inGame = false;
    }

    @Implementation protected static void nativePointer(int x, int y, int action) {
        engine();
        pointers.add(new int[]{x, y, action});
        if (action == 1 && !inGame) inGame = loading = true;
    }

    @Implementation protected static void nativeLook(int dx, int dy) {
        engine();
        lookX += dx;
        lookY += dy;
    }

    @Implementation protected static boolean nativeInGame() {
        engine();
        return inGame;
    }

    @Implementation protected static void nativeReset() {
        engine();
        held.clear();
        sprint = false;
    }

    @Implementation protected static void nativeSprint(boolean on) {
        engine();
        sprint = on;
    }

    @Implementation protected static void nativeSetFps(boolean show) {
        engine();
        timing = show;
        frames = frameTotal = framePeak = 0;
    }

    /** {frames a second, mean frame time in ms, longest in ms}, each ×10, since the last call. */
    @Implementation protected static int[] nativeFrameStats() {
        engine();
        int[] stats = new int[3];
        if (timing && frames > 0) {
            stats[0] = (int) Math.round(frames * 1e10 / frameTotal);
            stats[1] = (int) Math.round(frameTotal / 1e5 / frames);
            stats[2] = (int) Math.round(framePeak / 1e5);
        }
        frames = frameTotal = framePeak = 0;
        return stats;
    }

    @Implementation protected static void nativeToolsVisible(boolean visible) {
        engine();
        toolsVisible = visible;
    }

    /** Queues a command for the next frame; 0 outside a level and while it loads. */
    @Implementation protected static int nativeToolsCommand(int code, int value, String text) {
        engine();
        if (!inGame || loading) return 0;
        command = new int[]{++sequence, code, value};
        commandText = text;
        return sequence;
    }

    /** Drops the command of that sequence, or its reply. */
    @Implementation protected static void nativeCancelTools(int cancelled) {
        engine();
        if (command != null && command[0] == cancelled) command = null;
        if (reply.startsWith(cancelled + "\n")) reply = "";
    }

    @Implementation protected static String nativeToolsState() {
        engine();
        return reply;
    }

    private static String carryOut(int number, int code, int value, String text) {
        String message;
        if (code == 0) {
            message = "Game state read.";
        } else if (code == 1 && value >= 0 && value < CHEATS) {
            if (marks[value] != '-') marks[value] = marks[value] == '1' ? '0' : '1';
            message = value == 4 ? "Ammo clips, cells and hypos given."
                    : value == 6 ? "Level won."
                    : value == 7 ? "Level lost."
                    : value == 18 ? "Weapons spawned."
                    : value == 0 ? "Choose a character to swap to."
                    : "Cheat " + value + (marks[value] == '1' ? " on." : " off.");
            if (value == 6 || value == 7) inGame = false;
        } else if (code == 2 && ROSTER.contains(text)) {
            character = text;
            message = "Swapped to " + text + ".";
        } else if (code == 2) {
            message = text + " is not loaded in this level.";
        } else {
            // What it can't carry out gets its message alone, with no cheat marks.
            return number + "\nNo such command: " + code + " " + value + "\n" + character + "\n";
        }
        return number + "\n" + message + "\n" + character + "\n" + new String(marks) + "\n" + String.join("\n", ROSTER);
    }
}
