/*
 * Runs the game inside an SDL activity and lays a translucent touch overlay over it, keeping
 * display settings (FPS readout, touch enabled, touch opacity) in the "display" shared preferences
 * and pushing each change both to the overlay and to native code. onCreate builds the tools panel
 * and overlay, then re-applies the stored settings through their setters. The overlay redraws
 * about every 32 ms, polls nativeInGame on each frame and maps touches in a 1280x720 virtual
 * layout to buttons, pads and look deltas. syncInputs diffs the keys the touch state wants against
 * those already sent, so native sees each press and release once. Pausing closes the tools panel
 * and clears held input.
 */
package com.zalsaren.oni;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private GameTools tools;
    private TouchControls controls;

    /**
     * Defaults to false when the preference has never been written.
     */
    boolean showFps() {
        return getSharedPreferences("display", MODE_PRIVATE).getBoolean("show_fps", false);
    }

    /**
     * apply() saves in the background, so the overlay flag and native side are updated straight
     * away rather than waiting for the write.
     */
    void setShowFps(boolean show) {
        getSharedPreferences("display", MODE_PRIVATE).edit().putBoolean("show_fps", show).apply();
        if (controls != null) controls.showFps = show;
        nativeSetFps(show);
    }

    boolean touchEnabled() {
        return getSharedPreferences("display", MODE_PRIVATE).getBoolean("touch_enabled", true);
    }

    /**
     * Clamps on read as well as on write, so a stored 5 reads as 10 and a stored 250 reads as 100;
     * an unset value gives 100.
     */
    int touchOpacity() {
        return Math.max(10, Math.min(100, getSharedPreferences("display", MODE_PRIVATE).getInt("touch_opacity", 100)));
    }

    /**
     * Clearing before flipping the flag drops held pads, buttons and the look finger and calls
     * nativeReset, so nothing stays pressed once touches stop being handled.
     */
    void setTouchEnabled(boolean enabled) {
        getSharedPreferences("display", MODE_PRIVATE).edit().putBoolean("touch_enabled", enabled).apply();
        if (controls != null) {
            controls.clear();
            controls.touchEnabled = enabled;
        }
    }

    /**
     * Out-of-range input is stored clamped, e.g. 0 is saved as 10 and gives an overlay opacity of
     * 0.1.
     */
    void setTouchOpacity(int percent) {
        int clamped = Math.max(10, Math.min(100, percent));
        getSharedPreferences("display", MODE_PRIVATE).edit().putInt("touch_opacity", clamped).apply();
        if (controls != null) controls.setOpacity(clamped);
    }

    void clearTouchControls() {
        if (controls != null) controls.clear();
    }

    void showTools() {
        tools.show();
    }

    /**
     * SDLActivity loads these by name in array order.
     */
    @Override protected String[] getLibraries() {
        return new String[]{"SDL2", "avutil", "avcodec", "openal", "GL", "Oni"};
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDLActivity sets mBrokenLibraries when loading fails; returning here leaves tools and
        // controls null, which is why later callbacks check for null.
        if (mBrokenLibraries) return;
        tools = new GameTools(this);
        controls = new TouchControls(this);
        // Added at full size on top of the SDL surface, so it receives touches first.
        addContentView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Running the stored values through the setters persists them again, sends them to native,
        // and builds the opacity-tinted shaders.
        setShowFps(showFps());
        setTouchEnabled(touchEnabled());
        setTouchOpacity(touchOpacity());
    }

    /**
     * Clearing here means no key or pad stays held while the activity is in the background.
     */
    @Override protected void onPause() {
        if (tools != null) tools.close();
        if (controls != null) controls.clear();
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Back closes the tools panel if open, otherwise taps Escape.
        if (tools != null && tools.isOpen()) {
            tools.close();
            return;
        }
        // The release is posted 120 ms later on this thread's looper, so native sees a separate
        // key-down and key-up.
        nativeKey(0x1B, true);
        new Handler().postDelayed(() -> nativeKey(0x1B, false), 120);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Native FPS reporting runs only while the window has focus and the setting is on; the
        // controls check skips the native call when startup returned early.
        if (controls != null) nativeSetFps(hasFocus && showFps());
    }

    /**
     * Tools can still be open here if onPause did not close them first.
     */
    @Override protected void onDestroy() {
        if (tools != null) tools.close();
        super.onDestroy();
    }

    // Translucent touch overlay drawn above the SDL view; turns touches into
    // native key, look and pointer events on a 1280x720 virtual layout.
    static class TouchControls extends View {
        /**
         * One Paint is shared by every shape, so style, shader, colour, typeface and text size are
         * set again before each use.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF ring = new RectF();
        /**
         * The gradients run from -50 to 50 because each button is drawn around the origin after a
         * translate; these full-opacity versions are replaced in setOpacity.
         */
        Shader buttonShader = new LinearGradient(-50f, -50f, 50f, 50f,
                new int[]{0xB52A2948, 0xB5101D30}, null, Shader.TileMode.CLAMP);
        Shader pressedShader = new LinearGradient(-50f, -50f, 50f, 50f,
                new int[]{0xDD7752AD, 0xDD1C5263}, null, Shader.TileMode.CLAMP);
        /**
         * input tracks what each pointer is doing; sentKeys holds the keys native was last told
         * are down.
         */
        final TouchInputState input = new TouchInputState();
        final Set<Integer> sentKeys = new HashSet<>();
        /**
         * inGame caches the last nativeInGame result so onDraw can spot changes.
         */
        boolean inGame, touchEnabled = true, showFps;
        float opacity = 1f, lookX, lookY;
        long statsTime;
        /**
         * Shown until the first stats sample is taken.
         */
        String fpsText = "FPS —", frameText = "Measuring frame time…";
        /**
         * -1 means no pointer is steering the view.
         */
        int lookId = -1;

        /**
         * Indexed in parallel with labels, bx and by; index 15 opens tools, and 3 and 14 start
         * pads instead of sending their key.
         */
        final int[] buttonKeys = {
                102, 99, 32, 0xFFFFFFFF, 1073742048, 113, 101, 114,
                9, 1073741882, 27, 1073741881, 122, 120, 0xFFFFFFFE, 0xFFFFFFFD
        };
        final String[] labels = {
                "PUNCH", "KICK", "JUMP", "CROUCH", "ACTION", "SWAP/PICKUP", "DROP", "RELOAD",
                "HYPO", "DATA", "MENU", "WALK", "FIRE", "ALT", "RUN", "TOOLS"
        };
        // Button centres in the 1280x720 virtual layout.
        final float[] bx = {1045, 1165, 1155, 1015, 875, 950, 1055, 1005, 820, 1070,
                1185, 270, 910, 820, 300, 950};
        final float[] by = {495, 435, 610, 625, 530, 345, 345, 255, 355, 65, 65,
                455, 445, 445, 570, 65};

        /**
         * Keeps the screen awake while the overlay is attached.
         */
        TouchControls(Context context) {
            super(context);
            setKeepScreenOn(true);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Scales only the alpha and keeps the RGB bits, e.g. alpha 0xB5 (181) at opacity 0.5 gives
         * round(90.5) = 91 = 0x5B.
         */
        int tint(int color) {
            int alpha = Math.round(Color.alpha(color) * opacity);
            return (alpha << 24) | (color & 0x00FFFFFF);
        }

        /**
         * Gradient colours are fixed when a shader is created, so both shaders are rebuilt with
         * tinted colours.
         */
        void setOpacity(int percent) {
            opacity = percent / 100f;
            buttonShader = new LinearGradient(-50f, -50f, 50f, 50f,
                    new int[]{tint(0xB52A2948), tint(0xB5101D30)}, null, Shader.TileMode.CLAMP);
            pressedShader = new LinearGradient(-50f, -50f, 50f, 50f,
                    new int[]{tint(0xDD7752AD), tint(0xDD1C5263)}, null, Shader.TileMode.CLAMP);
            invalidate();
        }

        /**
         * Example: sent {32, 102} and wanted {102, 113} sends 32 up and 113 down, leaving 102
         * alone; the sprint flag is sent on every call.
         */
        void syncInputs() {
            Set<Integer> next = input.keys();
            for (Integer key : new HashSet<>(sentKeys))
                if (!next.contains(key)) nativeKey(key, false);
            for (Integer key : next)
                if (!sentKeys.contains(key)) nativeKey(key, true);
            sentKeys.clear();
            sentKeys.addAll(next);
            nativeSprint(input.sprint());
        }

        /**
         * Empties sentKeys without sending key releases, then calls nativeReset.
         */
        void clear() {
            input.clear();
            sentKeys.clear();
            lookId = -1;
            nativeReset();
        }

        /**
         * A null pad is not active and draws nothing; the base (radius 90) and knob (radius 32)
         * are in virtual units.
         */
        void pad(Canvas canvas, TouchInputState.Pad pad, int color) {
            if (pad == null) return;
            paint.setColor(tint(color));
            canvas.drawCircle(pad.originX, pad.originY, 90f, paint);
            paint.setColor(tint(0xBBBED3ED));
            canvas.drawCircle(pad.knobX(), pad.knobY(), 32f, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Polled every frame; on entering or leaving the game, input is cleared so held keys
            // do not carry across.
            boolean live = nativeInGame();
            if (inGame != live) {
                clear();
                inGame = live;
            }
            canvas.save();
            // Non-uniform scale when the aspect is not 16:9, e.g. 2400x1080 gives 1.875
            // horizontally and 1.5 vertically.
            canvas.scale(getWidth() / 1280f, getHeight() / 720f);
            if (inGame && touchEnabled) {
                if (input.normal != null) {
                    pad(canvas, input.normal, 0x55445B80);
                } else {
                    paint.setColor(tint(0x443F5380));
                    canvas.drawCircle(130, 570, 96, paint);
                    paint.setColor(tint(0x888EA7D2));
                    canvas.drawCircle(130, 570, 38, paint);
                }

                for (int i = 0; i < labels.length; i++) {
                    // CROUCH (3) and RUN (14) start pads instead of pressing keys. They light up
                    // while the action pad is in their mode (CROUCH or SPRINT).
                    boolean movement = i == 3 || i == 14;
                    // Visual radii are 47 and 38; the hit radii in onTouchEvent are larger (52 and
                    // 42) so touches near the edge still count.
                    float radius = i < 5 || movement ? 47 : 38;
                    boolean active = sentKeys.contains(buttonKeys[i]) ||
                            (movement && input.action != null &&
                                    input.action.mode == (i == 3 ? TouchInputState.CROUCH : TouchInputState.SPRINT));
                    canvas.save();
                    canvas.translate(bx[i], by[i]);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setShader(active ? pressedShader : buttonShader);
                    canvas.drawCircle(0f, 0f, radius, paint);
                    paint.setShader(null);
                    ring.set(-radius, -radius, radius, radius);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.2f);
                    paint.setColor(tint(0x668BA7C6));
                    canvas.drawCircle(0f, 0f, radius, paint);
                    paint.setStrokeWidth(2.4f);
                    paint.setColor(tint(active ? 0xFFA5F5E2 : 0xBBAD8CE8));
                    canvas.drawArc(ring, 198f, 55f, false, paint);
                    paint.setColor(tint(active ? 0xFFE8D8FF : 0x9979D7DA));
                    canvas.drawArc(ring, 18f, 32f, false, paint);

                    // TOOLS reuses icon index 10, the same as MENU; SWAP/PICKUP has its icon
                    // raised to leave room for its two-line label.
                    ControlIcons.draw(canvas, i == 15 ? 10 : i,
                            0f, i == 5 ? -16 : -8, i < 5 || movement ? 37 : 30,
                            tint(0xFFEEF4FF));

                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    paint.setColor(tint(0xDDF2F5FF));
                    if (i == 5) {
                        paint.setTextSize(13f);
                        canvas.drawText("SWAP /", 0f, 13f, paint);
                        canvas.drawText("PICKUP", 0f, 28f, paint);
                    } else {
                        paint.setTextSize(i < 5 || movement ? 14 : 12);
                        canvas.drawText(labels[i], 0f, i < 5 || movement ? 29 : 25, paint);
                    }
                    canvas.restore();
                }
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(12f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(tint(0x99DCE6FA));
                canvas.drawText("RUN CIRCLE", 130, 690, paint);
                // The action pad takes a different base colour while in SPRINT mode.
                pad(canvas, input.action, input.action != null && input.action.mode == TouchInputState.SPRINT ?
                        0x667B6543 : 0x66516780);
            }
            canvas.restore();
            // Drawn after the restore, so the panel uses device pixels scaled by display density
            // rather than the virtual layout.
            if (showFps) {
                long frameTime = SystemClock.uptimeMillis();
                // Stats are fetched at most every 400 ms; values are in tenths, so stats[0] = 598
                // shows "FPS 59.8", and 0 or less shows a dash.
                if (frameTime - statsTime > 400) {
                    int[] stats = nativeFrameStats();
                    statsTime = frameTime;
                    fpsText = stats[0] > 0
                            ? String.format(Locale.US, "FPS %.1f", stats[0] / 10f)
                            : "FPS —";
                    frameText = String.format(Locale.US,
                            "avg %.1f ms \u00b7 peak %.1f ms", stats[1] / 10f, stats[2] / 10f);
                }
                float density = getResources().getDisplayMetrics().density;
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                paint.setColor(0xC008101D);
                ring.set(10f * density, 8f * density, 195f * density, 55f * density);
                canvas.drawRoundRect(ring, 5f * density, 5f * density, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(14f * density);
                paint.setColor(0xFFBAF5D6);
                canvas.drawText(fpsText, 19f * density, 28f * density, paint);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(10f * density);
                paint.setColor(0xFFE0E8F5);
                canvas.drawText(frameText, 19f * density, 45f * density, paint);
            }
            // Schedules the next frame in 32 ms, so nativeInGame keeps being polled even when no
            // touches arrive.
            postInvalidateDelayed(32);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            int id = event.getPointerId(index);
            // Cancel drops all pads, buttons and the look finger at once.
            if (action == MotionEvent.ACTION_CANCEL) {
                clear();
                return true;
            }
            // Outside the game, raw view pixels of the first pointer are forwarded with action 0
            // for down, 1 for up and 2 for everything else, including moves and extra pointers.
            if (!nativeInGame()) {
                if (action == MotionEvent.ACTION_DOWN)
                    nativePointer((int) event.getX(), (int) event.getY(), 0);
                else if (action == MotionEvent.ACTION_UP)
                    nativePointer((int) event.getX(), (int) event.getY(), 1);
                else nativePointer((int) event.getX(), (int) event.getY(), 2);
                return true;
            }
            // Still consumed, so touches do not fall through to the view below.
            if (!touchEnabled) return true;

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                // Example: on a 2400-pixel-wide view, x = 1200 maps to virtual 640.
                float virtualX = event.getX(index) * 1280f / getWidth();
                float virtualY = event.getY(index) * 720f / getHeight();
                for (int i = 0; i < buttonKeys.length; i++) {
                    float radius = i < 5 || i == 14 ? 52 : 42;
                    // Buttons are checked in array order, and the first one hit takes the touch.
                    if (Math.hypot(virtualX - bx[i], virtualY - by[i]) < radius) {
                        if (i == 15) {
                            // Input is cleared before the tools panel opens, so no key stays held
                            // behind it.
                            clear();
                            ((GameActivity) getContext()).showTools();
                            return true;
                        }
                        if (i == 3 || i == 14) input.beginPad(id, i == 3 ? TouchInputState.CROUCH : TouchInputState.SPRINT, virtualX, virtualY);
                        else input.pressButton(id, buttonKeys[i]);
                        // Sends the new key right away instead of waiting for the next event.
                        syncInputs();
                        return true;
                    }
                }
                // A touch that misses the buttons left of virtual x 540 starts the movement pad
                // (NORMAL mode). Further right it becomes the look finger, but only if none is
                // active; other touches there are ignored.
                if (virtualX < 540) input.beginPad(id, TouchInputState.NORMAL, virtualX, virtualY);
                else if (lookId < 0) {
                    lookId = id;
                    lookX = event.getX(index);
                    lookY = event.getY(index);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Every pointer in the event is fed to the input state, since one MOVE event
                // carries all active pointers.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pointer = event.getPointerId(i);
                    input.move(pointer, event.getX(i) * 1280f / getWidth(),
                            event.getY(i) * 720f / getHeight());
                    if (pointer == lookId) {
                        float x = event.getX(i), y = event.getY(i);
                        // The reference point moves only by what was sent, so the rounded-off
                        // remainder of a slow drag carries into the next move.
                        int dx = Math.round((x - lookX) * 1280f / getWidth());
                        int dy = Math.round((y - lookY) * 720f / getHeight());
                        nativeLook(dx, dy);
                        lookX += dx * getWidth() / 1280f;
                        lookY += dy * getHeight() / 720f;
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // Only the lifted pointer is released; other fingers keep their pads and buttons.
                input.release(id);
                if (id == lookId) lookId = -1;
            }
            // Runs after moves too, because a moving pad can change which keys are wanted.
            syncInputs();
            return true;
        }
    }

    /**
     * Resolved through JNI from the libraries listed in getLibraries; calling any of them after a
     * failed load throws UnsatisfiedLinkError.
     */
    static native void nativeKey(int keyCode, boolean down);
    static native void nativePointer(int x, int y, int action);
    static native void nativeLook(int dx, int dy);
    static native boolean nativeInGame();
    static native void nativeReset();
    static native void nativeSprint(boolean sprint);
    static native void nativeSetFps(boolean show);
    static native int[] nativeFrameStats();
    static native void nativeToolsVisible(boolean visible);
    static native int nativeToolsCommand(int command, int value, String text);
    static native void nativeCancelTools(int value);
    static native String nativeToolsState();
}
