/*
 * Feeds SoundAnalyzer hand-made captures at 1024 points and 44100 Hz, and checks its band, level,
 * silence and beat outputs with explicit timestamps in milliseconds. Each capture is all zeros
 * except one byte, so only one bin carries energy.
 */
package com.telritor.christmascountdown;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoundAnalyzerTest {

    /** A capture with one bin of the given strength; bins are about 43 Hz at 1024 and 44100 Hz. */
    private static byte[] tone(int bin, int strength) {
        byte[] fft = new byte[1024];
        // Sets the byte at 2 * bin; every other byte stays 0. Bin 12 gives 12 * 44100 / 1024 ≈ 517
        // Hz.
        fft[2 * bin] = (byte) strength;
        return fft;
    }

    @Test public void aToneLightsItsBandAlone() {
        SoundAnalyzer a = new SoundAnalyzer(1024, 44100);
        a.analyse(tone(12, 100), 1000); // 517 Hz: the 350-700 Hz band
        assertFalse(a.silent);
        assertEquals(3, indexOfMax(a.bands));
        assertEquals(0, a.bands[0]);
        assertTrue(a.level > 0);
    }

    @Test public void silenceLetsTheLevelFallAway() {
        SoundAnalyzer a = new SoundAnalyzer(1024, 44100);
        a.analyse(tone(12, 100), 1000);
        int loud = a.level;
        a.analyse(new byte[1024], 1050);
        assertTrue(a.silent);
        // 0.12 * 255 = 30.6, which is 31 per silent call. Ten more calls take off up to 310 more,
        // enough to reach 0 from any level up to 255.
        assertEquals(loud - 31, a.level); // fall is 0.12 of 255 a call
        for (int i = 0; i < 10; i++) a.analyse(new byte[1024], 1100 + 50 * i);
        assertEquals(0, a.level);
    }

    /**
     * The kick at 1200 ms, 200 ms after a counted beat, is not counted, but the one at 1400 ms is,
     * so the gap lies above 200 ms and at most 400 ms. Quiet frames come between kicks so each
     * kick follows a softer frame.
     */
    @Test public void beatsComeAtLeastTheGapApart() {
        SoundAnalyzer a = new SoundAnalyzer(1024, 44100);
        byte[] kick = tone(1, 100), quiet = tone(1, 5);
        a.analyse(kick, 1000);
        assertEquals(1, a.beats);
        a.analyse(quiet, 1100);
        a.analyse(kick, 1200);
        assertEquals(1, a.beats);
        a.analyse(quiet, 1300);
        a.analyse(kick, 1400);
        assertEquals(2, a.beats);
    }

    private static int indexOfMax(int[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }
}
