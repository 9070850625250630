/*
 * Turns touch pointers into a set of held key codes without any Android view types. A pointer down
 * starts a movement pad, an action pad in crouch or sprint mode, or a button. move() updates a
 * pad's offset, release() drops whatever that pointer held, and keys() and sprint() read the
 * combined result. At most one pad of each kind exists at a time.
 */
package com.zalsaren.oni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Pure touch-to-input mapping kept separate from Android View callbacks. */
public final class TouchInputState {
    /**
     * NORMAL selects the movement pad slot; CROUCH and SPRINT both use the single action pad slot.
     */
    public static final int NORMAL = 0, CROUCH = 1, SPRINT = 2;
    public static final int SHIFT = 1073742049;

    public static final class Pad {
        public final int pointer;
        public final int mode;
        public final float originX;
        public final float originY;
        public float dx;
        public float dy;

        Pad(int pointer, int mode, float originX, float originY) {
            this.pointer = pointer;
            this.mode = mode;
            this.originX = originX;
            this.originY = originY;
        }

        /**
         * Returns direction bits past a 22-unit dead zone: 1 left, 2 right, 4 up, 8 down. For
         * example, dx -30 and dy 40 give 1 | 8 = 9.
         */
        public int directions() {
            int result = 0;
            if (dx < -22f) result |= 1;
            if (dx > 22f) result |= 2;
            if (dy < -22f) result |= 4;
            if (dy > 22f) result |= 8;
            return result;
        }

        /** Knob display position, clamped to the base radius. */
        public float knobX() { return originX + dx * scale(); }
        public float knobY() { return originY + dy * scale(); }

        /**
         * Offsets beyond 80 units are scaled back onto the 80 radius; dx 120, dy 160 has distance
         * 200, so the scale is 0.4 and the knob offset is 48, 64.
         */
        private float scale() {
            float distance = (float) Math.hypot(dx, dy);
            return distance > 80f ? 80f / distance : 1f;
        }
    }

    public Pad normal;
    public Pad action;
    /**
     * Maps a pointer id to the key it presses, so each pointer holds one key and a repeat press
     * replaces it.
     */
    private final Map<Integer, Integer> buttons = new HashMap<>();

    /** Starts a pad for a pointer; returns false if that pad is already held. */
    public boolean beginPad(int pointer, int mode, float x, float y) {
        if (mode == NORMAL) {
            if (normal != null) return false;
            normal = new Pad(pointer, mode, x, y);
        } else {
            if (action != null) return false;
            action = new Pad(pointer, mode, x, y);
        }
        return true;
    }

    public void pressButton(int pointer, int key) { buttons.put(pointer, key); }

    public void move(int pointer, float x, float y) {
        // The action pad is matched first, and a pointer that holds neither pad is ignored.
        Pad active = action != null && action.pointer == pointer ? action
            : normal != null && normal.pointer == pointer ? normal : null;
        if (active != null) {
            active.dx = x - active.originX;
            active.dy = y - active.originY;
        }
    }

    /** Releasing the action pointer also releases crouch/sprint. */
    public void release(int pointer) {
        buttons.remove(pointer);
        if (normal != null && normal.pointer == pointer) normal = null;
        if (action != null && action.pointer == pointer) action = null;
    }

    public Set<Integer> keys() {
        Set<Integer> result = new HashSet<>(buttons.values());
        // When both pads are held, only the action pad's direction produces movement keys.
        Pad displayed = action != null ? action : normal;
        int d = displayed == null ? 0 : displayed.directions();
        if ((d & 1) != 0) result.add((int) 'a'); if ((d & 2) != 0) result.add((int) 'd'); if ((d & 4) != 0) result.add((int) 'w'); if ((d & 8) != 0) result.add((int) 's');
        // The SHIFT code is added whenever a crouch pad is held, even when it is not deflected.
        if (action != null && action.mode == CROUCH) result.add(SHIFT);
        return result;
    }

    /** Sprint applies only while the sprint pad is deflected. */
    public boolean sprint() {
        return action != null && action.mode == SPRINT && action.directions() != 0;
    }

    public void clear() { normal = null; action = null; buttons.clear(); }
}
