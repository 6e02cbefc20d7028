/*
 * Checks that EffectPreview picks its drawing style from the effect name and whether live audio is
 * present, that a zero palette entry takes the given colour, and that meters fill from the start
 * or from the middle, judged by each light's alpha. It runs under Robolectric.
 */
package com.telritor.christmascountdown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EffectPreviewTest {

    private static int alpha(int color) {
        // The top byte of an ARGB colour, used here as a light's brightness.
        return color >>> 24;
    }

    @Test public void stylesComeFromTheCatalogueAndLiveAudio() {
        assertEquals(EffectPreview.FLOW, new EffectPreview("Candy Cane", false, 0).style());
        // Without audio, an unknown name gets TWINKLE; with audio, any effect except a meter
        // becomes MUSIC.
        assertEquals(EffectPreview.TWINKLE, new EffectPreview("No such effect", false, 0).style());
        assertEquals(EffectPreview.MUSIC, new EffectPreview("Candy Cane", true, 0).style());
        assertEquals(EffectPreview.MUSIC, new EffectPreview("No such effect", true, 0).style());
        assertEquals(EffectPreview.METER, new EffectPreview("Sound Meter", true, 0).style());
    }

    @Test public void aZeroPaletteEntryTakesTheColour() {
        assertEquals(0xFF123456, new EffectPreview("Solid", false, 0xFF123456).light(3, 10, 1f, null, 0));
    }

    @Test public void metersFillFromTheStartAndFromTheMiddle() {
        int[] spectrum = new int[8];
        EffectPreview meter = new EffectPreview("Sound Meter", false, 0);
        // At level 128 of 10 lights, light 4 is fully lit and the last light is nearly dark, at
        // alpha 15.
        assertEquals(255, alpha(meter.light(4, 10, 0f, spectrum, 128)));
        assertEquals(15, alpha(meter.light(9, 10, 0f, spectrum, 128)));
        EffectPreview centre = new EffectPreview("Center Meter", false, 0);
        assertEquals(255, alpha(centre.light(5, 11, 0f, spectrum, 128)));
        assertEquals(15, alpha(centre.light(0, 11, 0f, spectrum, 128)));
        // With no spectrum, a light gets a fixed faint white.
        assertEquals(0x22FFFFFF, centre.light(5, 11, 0f, null, 128));
    }
}
