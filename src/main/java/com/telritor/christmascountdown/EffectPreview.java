/*
 * Maps a named light effect to a palette and a drawing style, then computes one ARGB colour per
 * light for a given moment, where alpha carries brightness and RGB carries hue. The static
 * initializer fills two name-keyed tables. The constructor copies the palette, swapping the
 * caller's colour in for 0 entries, and picks the style, forcing MUSIC when live audio is
 * available unless the effect is already sound-driven. light() is then called per light and per
 * frame. Sound styles need a spectrum array and fall back to a faint constant colour while it is
 * null. Unknown names get the rainbow palette with twinkle style.
 */
package com.telritor.christmascountdown;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Approximates each light effect style so its colours can be previewed per light.
 */
final class EffectPreview {
    /**
     * Style codes stored in STYLES. followsSound treats MUSIC, METER and CENTER as the
     * sound-driven ones.
     */
    static final int TWINKLE = 0;
    static final int FLOW = 1;
    static final int PULSE = 2;
    static final int RAINBOW = 3;
    static final int STEADY = 4;
    static final int MUSIC = 5;

    /**
     * These two sound styles light lights by the overall stimulus level, not by spectrum bands.
     */
    static final int METER = 6;
    static final int CENTER = 7;

    private static final int[] XMAS = {
            0xFFFF2A2A, 0xFF22D04A, 0xFFFFB000, 0xFF2F63FF, 0xFFFFD9A0
    };
    private static final int[] RAINBOW_COLORS = {
            0xFFFF3B3B, 0xFFFFB02E, 0xFFFFE23B, 0xFF3BFF6A,
            0xFF3BC8FF, 0xFF6A5BFF, 0xFFFF3BD8
    };
    /**
     * Both maps share the same effect names and are filled only by the static initializer.
     */
    private static final Map<String, int[]> PALETTES = new HashMap<>();
    private static final Map<String, Integer> STYLES = new HashMap<>();

    static {
        // A palette entry of 0 is replaced by the caller's colour.
        add("Solid", STEADY, 0);
        add("Twinkle", TWINKLE, 0, 0xFF2A1A08, 0);
        add("Multi Twinkle", TWINKLE, XMAS);
        add("Classic Bulbs", TWINKLE, 0xFFFF2020, 0xFFFF6A00, 0xFF18C83C, 0xFF2050FF, 0xFFFFC000);
        add("Ornaments", TWINKLE, 0xFF0D7A1C, 0xFFFF2A2A, 0xFFFFC040, 0xFF2A5BFF);
        add("Starry Night", TWINKLE, 0xFF03103A, 0xFFFFFFFF, 0xFFFFD27A);
        add("Red & Green", FLOW, 0xFFFF2020, 0xFF18C040);
        add("Candy Cane", FLOW, 0xFFFF2020, 0xFFFFFFFF);
        add("Gift Layers", FLOW, XMAS);
        add("Xmas Pulse", PULSE, XMAS);
        add("Snowfall", FLOW, 0xFF06164A, 0xFF06164A, 0xFFFFFFFF);
        add("Ice", FLOW, 0xFF062A80, 0xFF0A7CFF, 0xFFBFE6FF);
        add("Gold Glitter", TWINKLE, 0xFF9A4000, 0xFFFF8A00, 0xFFFFE6A0);
        add("Candlelight", TWINKLE, 0xFFFF6A10, 0xFFFFB347);
        add("Fireplace", TWINKLE, 0xFF7A0C00, 0xFFFF3C00, 0xFFFFAE2A);
        add("Fireworks", TWINKLE, 0xFFFF3C7A, 0xFFFFD23C, 0xFF3CD2FF);
        add("Shooting Star", FLOW, 0xFF06143E, 0xFF06143E, 0xFFFFF258);
        add("Aurora", FLOW, 0xFF1FD18A, 0xFF1FB8D1, 0xFF7A3CFF);
        add("Sparkle", TWINKLE, 0, 0xFFFFFFFF);
        add("Breathe", PULSE, 0);
        add("Heartbeat", PULSE, 0);
        add("Comet", FLOW, 0xFF0A0A0A, 0, 0xFFFFFFFF);
        add("Bounce", FLOW, 0xFF0A0A0A, 0, 0xFF0A0A0A);
        add("Marquee", FLOW, 0, 0xFF1A1A1A, 0);
        add("Color Wipe", FLOW, 0xFFFF2020, 0xFF18C040, 0xFFFFD9A0, 0xFFFFB000,
                0xFF2F63FF);
        add("Rainbow", RAINBOW, RAINBOW_COLORS);
        add("Rainbow Sparkle", RAINBOW, RAINBOW_COLORS);
        add("Color Fade", PULSE, RAINBOW_COLORS);
        add("Plasma", RAINBOW, RAINBOW_COLORS);
        add("Ocean", FLOW, 0xFF03164A, 0xFF0A5CB0, 0xFF18C8C8);
        add("Sunset", FLOW, 0xFFFF4A00, 0xFFE8145A, 0xFF5A00A0);
        add("Confetti", TWINKLE, RAINBOW_COLORS);
        add("Juggle", RAINBOW, RAINBOW_COLORS);
        add("Beat Pulse", MUSIC, XMAS);
        add("Sound Meter", METER, 0xFF18C040, 0xFFFFB000, 0xFFFF2020);
        add("Spectrum", MUSIC, RAINBOW_COLORS);
        add("Music Sparkle", MUSIC, 0xFFFF2A2A, 0xFF22D04A, 0xFFFFB000, 0xFFFFFFFF);
        add("Beat Rockets", MUSIC, 0xFFFFB000, 0xFFFF2A2A, 0xFF2F63FF);
        add("Music Twinkle", MUSIC, XMAS);
        add("Center Meter", CENTER, 0xFF0028FF, 0xFF00C8C8, 0xFFFFFFFF);
        add("Beat Fireworks", MUSIC, 0xFFFF3C7A, 0xFFFFD23C, 0xFF3CD2FF, 0xFFFFFFFF);
        add("Beat Wipe", MUSIC, XMAS);
        add("Ripple", MUSIC, XMAS);
        add("Fire Dance", METER, 0xFFFF3C00, 0xFFFF7A10, 0xFFFFAE2A);
        add("Snow Dance", MUSIC, 0xFFFFFFFF, 0xFFBFE6FF, 0xFF1A3A90);
        add("Disco", MUSIC, RAINBOW_COLORS);
    }

    /**
     * The palette array is stored as given, so XMAS and RAINBOW_COLORS are shared by several
     * names. The constructor copies them rather than writing into them.
     */
    private static void add(String name, int style, int... palette) {
        PALETTES.put(name, palette);
        STYLES.put(name, style);
    }

    private final int[] palette;
    private final int style;
    /**
     * Scratch buffer for HSV conversion, which makes light() unsuitable for concurrent calls on
     * one instance.
     */
    private final float[] hsv = new float[3];

    EffectPreview(String controllerName, boolean liveAudioAvailable, int residualColor) {
        int[] source = PALETTES.get(controllerName);
        Integer catalogueStyle = STYLES.get(controllerName);
        // For an unknown name the palette becomes RAINBOW_COLORS and catalogueStyle stays null,
        // which selects TWINKLE below unless audio forces MUSIC.
        if (source == null) source = RAINBOW_COLORS;
        palette = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            palette[i] = source[i] == 0 ? residualColor : source[i];
        }
        boolean intrinsicMusicStyle = catalogueStyle != null
                && (catalogueStyle == MUSIC || catalogueStyle == METER || catalogueStyle == CENTER);
        // For example, "Candy Cane" with live audio becomes MUSIC, while "Sound Meter" keeps METER
        // either way.
        style = liveAudioAvailable && !intrinsicMusicStyle ? MUSIC
                : catalogueStyle == null ? TWINKLE : catalogueStyle;
    }

    int style() {
        return style;
    }

    boolean followsSound() {
        return style == MUSIC || style == METER || style == CENTER;
    }

    int light(int index, int count, float seconds, int[] spectrum, int stimulus) {
        // relative runs from 0 at the first light to 1 at the last. A single light gets 0, which
        // also avoids dividing by zero.
        float relative = count > 1 ? index / (float) (count - 1) : 0f;
        int length = palette.length;
        switch (style) {
            case FLOW: {
                // The palette repeats 1.6 times along the strip and drifts 0.3 per second.
                // Example: relative 0.5, seconds 0 and two colours give position 1.6, a blend from
                // palette[1] toward palette[0] by 0.6.
                float position = mod1(relative * 1.6f - seconds * 0.3f) * length;
                int first = (int) position;
                return withBrightness(blend(palette[first % length], palette[(first + 1) % length],
                        position - first), 1f);
            }
            case PULSE: {
                // Each cycle lasts 3 seconds. Intensity starts at 0 and peaks at 1.5 s, giving
                // brightness from 0.18 to 1. Each new cycle moves to the next palette entry.
                float wave = seconds / 3f;
                float intensity = 0.5f - (float) Math.cos(wave * 2f * Math.PI) * 0.5f;
                return withBrightness(palette[(int) wave % length], 0.18f + intensity * 0.82f);
            }
            case RAINBOW:
                // RAINBOW ignores the palette. Hue spans 0.85 of the wheel across the strip and
                // turns 0.12 of the wheel per second, a full turn in about 8.3 s.
                hsv[0] = (relative * 0.85f + seconds * 0.12f) % 1f * 360f;
                hsv[1] = 0.85f;
                hsv[2] = 1f;
                return withBrightness(Color.HSVToColor(hsv), 1f);
            case STEADY:
                return withBrightness(palette[0], 1f);
            case MUSIC: {
                // Each light takes a fixed entry, stepping by 3: with five colours, lights 0, 1, 2
                // use entries 1, 4, 2.
                int base = palette[(index * 3 + 1) % length];
                if (spectrum == null) return waiting(index, seconds);
                // The spectrum is read at indices 0..7 with values on a 0..255 scale. lower is
                // capped at 6, so the last light reads exactly spectrum[7]. Amplitude is squared,
                // so a half level gives brightness 0.325.
                float band = relative * 7f;
                int lower = Math.min(6, (int) band);
                float amplitude = (spectrum[lower] + (spectrum[lower + 1] - spectrum[lower])
                        * (band - lower)) / 255f;
                return withBrightness(base, 0.1f + 0.9f * amplitude * amplitude);
            }
            case METER:
                if (spectrum == null) return waiting(index, seconds);
                // Colour runs from palette[0] through palette[1] to palette[2] along the strip.
                int meterColor = relative < 0.5f
                        ? blend(palette[0], palette[1], relative * 2f)
                        : blend(palette[1], palette[2], relative * 2f - 1f);
                // The stimulus sets how many lights are lit. With count 10 and stimulus 128, the
                // level is 5.02, so lights 0..4 are full, light 5 is at 0.02, and the rest stay at
                // the 0.06 floor.
                float meterLit = Math.max(0f, Math.min(1f, stimulus / 255f * count - index));
                return withBrightness(meterColor, 0.06f + 0.94f * meterLit);
            case CENTER: {
                if (spectrum == null) return waiting(index, seconds);
                // distance is 0 at the middle and 1 at both ends, so colour and lighting grow
                // outward from the centre. With count 10 and full stimulus, a light at distance
                // 0.8 gets (1 - 0.8) * 5 = 1, fully lit.
                float distance = Math.abs(relative - 0.5f) * 2f;
                int centerColor = distance < 0.5f
                        ? blend(palette[0], palette[1], distance * 2f)
                        : blend(palette[1], palette[2], distance * 2f - 1f);
                float centerLit = Math.max(0f, Math.min(1f, (stimulus / 255f - distance) * count / 2f));
                return withBrightness(centerColor, 0.06f + 0.94f * centerLit);
            }
            case TWINKLE:
            default: {
                // Each light gets its own phase and a speed of 0.3 to 0.65 cycles per second from
                // hash, so lights shimmer independently but identically on every run. Brightness
                // ranges from 0.12 to 1.
                float phase = hash(index * 7 + 3);
                float speed = 0.3f + hash(index * 13 + 5) * 0.35f;
                float brightness = 0.5f + 0.5f * (float) Math.sin(
                        (seconds * speed + phase) * 2f * Math.PI);
                return withBrightness(palette[(index * 3 + 1) % length], 0.12f + brightness * 0.88f);
            }
        }
    }

    private static int blend(int first, int second, float amount) {
        // Each channel is interpolated linearly for amounts 0..1 and truncated toward zero.
        // Color.rgb makes the result opaque, and withBrightness then replaces the alpha.
        int red = (int) (Color.red(first) + (Color.red(second) - Color.red(first)) * amount);
        int green = (int) (Color.green(first) + (Color.green(second) - Color.green(first)) * amount);
        int blue = (int) (Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount);
        return Color.rgb(red, green, blue);
    }

    private static int withBrightness(int color, float brightness) {
        // Brightness becomes alpha, for example 0.5 becomes 128, while the RGB bits pass through
        // unchanged.
        int alpha = Math.max(0, Math.min(255, Math.round(brightness * 255f)));
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private static float mod1(float value) {
        // Java's % keeps the dividend's sign, so the second step maps -0.3 to 0.7.
        return ((value % 1f) + 1f) % 1f;
    }

    private static float hash(int value) {
        // An integer mixer whose multiplications wrap on overflow. The low 16 bits of the result
        // map to [0, 1).
        value = (value ^ (value >>> 16)) * 0x7feb352d;
        value = (value ^ (value >>> 15)) * 0x846ca68b;
        value = value ^ (value >>> 16);
        return (value & 0xFFFF) / 65536f;
    }

    private static int waiting(int index, float seconds) {
        // The same translucent white is returned for every light and moment until a spectrum is
        // available.
        return 0x22FFFFFF;
    }
}
