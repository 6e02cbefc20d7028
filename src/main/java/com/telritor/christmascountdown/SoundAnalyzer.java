package com.telritor.christmascountdown;

/**
 * Turns one FFT capture into frequency bands, an overall level and a beat
 * count.
 */
final class SoundAnalyzer {

    /** Band edges in Hz - dense below 1 kHz. */
    static final float[] EDGES = {40f, 90f, 180f, 350f, 700f, 1400f, 2800f, 5600f, 11200f};

    /** 0..255 per band. */
    final int[] bands = new int[EDGES.length - 1];
    /** 0..255, auto-gained overall level. */
    int level;
    /** Beat counter, wraps 255 -> 0. */
    int beats;
    /** The capture's raw loudness, before any gain. */
    float loudness;
    /** True when the capture is below the silence threshold. */
    boolean silent;

    // ---- Tunables ----
    float peakKeep = 0.993f;
    /**
     * Fraction of the gap the floor climbs per call; lower values pull it down at once.
     */
    float floorRise = 0.020f;
    float absWeight = 0.30f;
    /**
     * Most the output may drop per call, so a full band fades to zero in about 9 calls.
     */
    float fall = 0.12f;
    float silence = 0.8f;
    float beatOverAvg = 1.35f;
    float beatOfPeak = 0.45f;
    long beatGapMs = 300;

    private final int[] binLo = new int[bands.length];
    private final int[] binHi = new int[bands.length];
    private final float[] raw = new float[bands.length];
    private final float[] energy = new float[bands.length];
    private final Range levelRange = new Range(2f);
    private final Range[] bandRange = new Range[bands.length];
    /**
     * Bass average spans the last 43 captures.
     */
    private final float[] bassHistory = new float[43];
    private int historyPos;
    private float bassPeak;
    private float lastBass;
    private long lastBeat;

    SoundAnalyzer(int captureSize, int samplingRate) {
        float binHz = (float) samplingRate / captureSize;
        for (int i = 0; i < bands.length; i++) {
            // Bin 0 is skipped, and every band gets at least one bin, so analyse never divides by
            // zero. With 1024 and 44100, bins are about 43 Hz and band 0 is bin 1 only.
            int lo = Math.max(1, Math.round(EDGES[i] / binHz));
            int hi = Math.max(lo + 1, Math.round(EDGES[i + 1] / binHz));
            // Keeps 2*b+1 inside a captureSize-long array, whose bytes are re/im pairs.
            binLo[i] = Math.min(lo, captureSize / 2 - 1);
            binHi[i] = Math.min(hi, captureSize / 2);
            bandRange[i] = new Range(1.5f);
        }
    }

    void analyse(byte[] fft, long now) {
        // --- 1. Bin energy -> raw band energies + total loudness ---
        float total = 0;
        for (int i = 0; i < bands.length; i++) {
            float e = 0;
            for (int b = binLo[i]; b < binHi[i]; b++) {
                float re = fft[2 * b];
                float im = fft[2 * b + 1];
                e += re * re + im * im;
            }
            energy[i] = e;
            total += e;
            raw[i] = (float) Math.sqrt(e / (binHi[i] - binLo[i]));
        }
        // RMS over the band energies; the silence threshold is compared against this.
        loudness = (float) Math.sqrt(total / bands.length);
        silent = loudness < silence;

        // --- 2. Normalise every band and the overall level ---
        for (int i = 0; i < bands.length; i++) bands[i] = toByte(bandRange[i].next(raw[i], silent));
        level = toByte(levelRange.next(loudness, silent));

        // --- 3. Beats off the two lowest bands only ---
        if (bassBeat() && !silent && now - lastBeat > beatGapMs) {
            beats = (beats + 1) & 0xFF;
            lastBeat = now;
        }
    }

    private boolean bassBeat() {
        float bass = energy[0] + energy[1];
        float avg = 0;
        for (float v : bassHistory) avg += v;
        // The average is taken before storing this capture, so it covers earlier ones only;
        // unfilled slots count as zero.
        avg /= bassHistory.length;
        bassHistory[historyPos] = bass;
        historyPos = (historyPos + 1) % bassHistory.length;
        // Bass peak decays 1% per call.
        bassPeak = Math.max(bass, bassPeak * 0.99f);
        boolean rising = bass > lastBass;
        lastBass = bass;
        return bass > avg * beatOverAvg
                && bass > bassPeak * beatOfPeak
                && rising && bass > 30;
    }

    private static int toByte(float v) {
        // Clamped to 0..1 first; 0.5 gives 128.
        return Math.round(Math.max(0, Math.min(1, v)) * 255f);
    }

    /** Self-calibrating value normaliser. */
    private final class Range {
        private final float minPeak;
        private float peak, floor, out;

        Range(float minPeak) { this.minPeak = minPeak; }

        float next(float x, boolean silent) {
            // Peak never falls below minPeak, which bounds x / peak.
            peak = Math.max(Math.max(x, peak * peakKeep), minPeak);
            if (x < floor) floor = x; else floor += (x - floor) * floorRise;
            // Range is at least 20% of the peak, so a flat signal is not blown up to full scale.
            float range = Math.max(peak - floor, peak * 0.2f);
            float relative = Math.max(0, Math.min(1, (x - floor) / range));
            float absolute = x / peak;
            // Silence forces 0, which then decays by fall instead of cutting off.
            float v = silent ? 0 : (absWeight * absolute + (1 - absWeight) * relative);
            out = Math.max(v, out - fall);
            return out;
        }
    }
}
