/*
 * Unit tests for TouchInputState, the pointer-to-key model behind the touch overlay. beginPad
 * assigns a pointer to a pad, move updates that pad's offset, release frees it, and keys() reports
 * the resulting key set. A pad holds no keys while its offset is inside the dead zone. The normal
 * pad and one action pad (crouch or sprint) may be active at once, and the action pad's direction
 * wins.
 */
package com.zalsaren.oni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class TouchInputStateTest {
    @Test public void directionsStartPastTheDeadZoneAndCombineOnDiagonals() {
        TouchInputState input = new TouchInputState();
        input.beginPad(0, TouchInputState.NORMAL, 100, 100);
        // An offset of 22,-22 is still inside the dead zone. An offset of 22.5,-22.5 is past it
        // and gives bits 2|4 (the 'd' and 'w' directions in GameActivityTest).
        input.move(0, 122, 78);
        assertEquals(0, input.normal.directions());
        input.move(0, 122.5f, 77.5f);
        assertEquals(2 | 4, input.normal.directions());
        // An offset of -30,+30 gives 1|8, which maps to keys 'a' and 's'.
        input.move(0, 70, 130);
        assertEquals(1 | 8, input.normal.directions());
        assertEquals(Set.of((int) 'a', (int) 's'), input.keys());
    }

    @Test public void crouchAndRunShareOneActionSlotWhoseDirectionWins() {
        TouchInputState input = new TouchInputState();
        assertTrue(input.beginPad(0, TouchInputState.NORMAL, 100, 100));
        // A second normal pad and a second action pad are refused, so crouch and sprint cannot
        // both be active.
        assertFalse(input.beginPad(1, TouchInputState.NORMAL, 200, 100));
        assertTrue(input.beginPad(2, TouchInputState.CROUCH, 500, 500));
        assertFalse(input.beginPad(3, TouchInputState.SPRINT, 600, 500));
        input.move(0, 150, 100);
        input.move(2, 500, 450);
        input.pressButton(4, 'f');
        // The crouch pad's upward drag gives 'w' with SHIFT and replaces the normal pad's 'd'.
        // Once the crouch pad is released, 'd' comes back.
        assertEquals(Set.of((int) 'w', (int) 'f', TouchInputState.SHIFT), input.keys());
        assertFalse(input.sprint());

        input.release(2);
        assertEquals(Set.of((int) 'd', (int) 'f'), input.keys());
        assertTrue(input.beginPad(3, TouchInputState.SPRINT, 600, 500));
        assertFalse(input.sprint());
        // Sprint starts only when the pad has moved past the dead zone; here 30 down gives 's'.
        input.move(3, 600, 530);
        assertTrue(input.sprint());
        assertEquals(Set.of((int) 's', (int) 'f'), input.keys());
    }

    @Test public void theActionPadTakesTheMovesOfASharedPointer() {
        TouchInputState input = new TouchInputState();
        input.beginPad(0, TouchInputState.NORMAL, 100, 100);
        // When one pointer starts both pads, the action pad gets its moves and the normal pad
        // stays at 0. Releasing that pointer clears every key.
        input.beginPad(0, TouchInputState.SPRINT, 100, 100);
        input.move(0, 140, 100);
        assertEquals(40f, input.action.dx, 0f);
        assertEquals(0f, input.normal.dx, 0f);
        input.release(0);
        assertEquals(Set.of(), input.keys());
    }
}
