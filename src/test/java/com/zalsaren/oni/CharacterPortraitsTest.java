/*
 * Unit tests for CharacterPortraits.fileFor, which maps a character name to a portrait image file,
 * or to null when nothing matches. The cases check which rule wins when several match, and how
 * rank names choose a colour and a numbered variant.
 */
package com.zalsaren.oni;

import static com.zalsaren.oni.CharacterPortraits.fileFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CharacterPortraitsTest {
    /**
     * Each case checks that the more specific match wins. MutantMuro gets the mutant face rather
     * than Muro's, and tctf_swat_blackops_2 gets the black ops image rather than the plain SWAT
     * one that tctf_swat_1 gets.
     */
    @Test public void broaderRulesComeFirstAndBlackOpsBeforeSwat() {
        assertEquals("TXMPMUTANTMUROface.png", fileFor("MutantMuro"));
        assertEquals("TXMPMUROtalking.png", fileFor("Muro_2"));
        assertEquals("Griffin_2.gif", fileFor("griffin_swat"));
        assertEquals("TXMPSHINZOMlistening.png", fileFor("sh_zom"));
        assertEquals("TXMPKONtalking.png", fileFor("K3_lab"));
        assertEquals("Black_Ops_SWAT_Trooper.gif", fileFor("tctf_swat_blackops_2"));
        assertEquals("SWAT_Trooper.gif", fileFor("tctf_swat_1"));
        assertEquals("TCTF_Render.jpg", fileFor("tctf_agent"));
    }

    /**
     * Easy gives green, med gives blue and hard gives red, so ninja_hard_med_3 goes red. The
     * trailing number is kept for elite_med_2 and ninja_hard_med_3, but striker_med_4 and
     * tanker_hard_3 both land on variant 1.
     */
    @Test public void ranksTakeTheirColourAndVariant() {
        assertEquals("Elite_Striker_blue_2.gif", fileFor("elite_med_2"));
        assertEquals("Ninja_red_3.gif", fileFor("ninja_hard_med_3"));
        assertEquals("Fury_green_1.gif", fileFor("red_easy"));
        assertEquals("Striker_blue_1.gif", fileFor("striker_med_4"));
        assertEquals("Tanker_red_1.gif", fileFor("tanker_hard_3"));
    }

    @Test public void anUnknownNameHasNoPortrait() {
        assertNull(fileFor("civilian_female"));
        assertNull(fileFor("k5"));
    }
}
