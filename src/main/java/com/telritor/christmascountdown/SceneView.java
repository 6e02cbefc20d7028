/*
 * Draws an animated Christmas countdown scene in a fixed 1920x1080 coordinate space, which
 * onSizeChanged maps onto the view with one uniform scale and centring offsets. buildBackdrop
 * paints the unchanging landscape into a bitmap. It runs again on resize, on reattach after
 * onDetachedFromWindow has freed the bitmap, and when the branding setting flips. onDraw then
 * copies that bitmap, draws the moving layer over it in a fixed back-to-front order and schedules
 * its own next frame. Settings arrive through an AppSettings listener, and weather comes from a
 * daemon thread that writes volatile fields, guarded by a generation number so a superseded thread
 * cannot overwrite newer results. Scratch paths, rects and paints are shared by every drawing
 * method, so no two drawing methods may run at the same time.
 */
package com.telritor.christmascountdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The festive landscape, drawn entirely in code on a fixed 1920x1080 design
 * canvas that is scaled to fit the screen. The static parts are baked once into
 * a backdrop bitmap; a light animation layer is drawn over it every frame. The
 * branded version adds the logos, the brand line and a rotating product spotlight.
 */
public class SceneView extends View {

    // Fixed design canvas.
    static final float W = 1920f;
    /**
     * Every coordinate in the class lives in this W by H space; onSizeChanged turns it into pixels
     * with one scale for both axes, so the aspect ratio is kept and any spare room becomes empty
     * bars.
     */
    static final float H = 1080f;
    /**
     * The horizontal centre of the design canvas; the tree, its lights, the tree-top star and the
     * countdown overline are all laid out symmetrically about it.
     */
    private static final float CX = 960f;

    // Palette.
    static final int BG = 0xFF050608;
    static final int WHITE = 0xFFF5F5F7;
    static final int GREY = 0xFF8E8E95;
    static final int AMBER = 0xFFF5AA1F;
    private static final int AMBER2 = 0xFFFFC35A;
    private static final int RED = 0xFFF03035;
    private static final int GREEN = 0xFF00D080;
    private static final int MINT = 0xFF1CC6C6;
    private static final int BLUE = 0xFF1C93DD;
    private static final int WARM = 0xFFFFE6A0;
    private static final int SNOW_WHITE = 0xFFE9EFF8;
    private static final int PANEL = 0xD9111113;
    private static final int LINE = 0x1FFFFFFF;
    /**
     * Translucent, so the ground gradient still shows through the oval shadows under the tree and
     * the snowman.
     */
    private static final int SHADOW = 0x553A4F7A;
    private static final int SILHOUETTE = 0xFF0A1224;

    // Frame pacing and timing.
    private static final long FRAME_MS = 40L;
    /**
     * onDraw posts its next frame after FRAME_MS (about 25 frames a second), or after this longer
     * delay (about 15 a second) when reduced motion is on.
     */
    private static final long REDUCED_FRAME_MS = 66L;
    /**
     * How long a countdown digit takes to slide out and be replaced; drawCountdown turns elapsed
     * time over this into a 0..1 progress.
     */
    private static final long FLIP_MS = 320L;
    /**
     * The weather thread sleeps this long (15 minutes) after a successful fetch, and
     * WEATHER_RETRY_MS (1 minute) after any failure.
     */
    private static final long WEATHER_EVERY_MS = 900000L;
    private static final long WEATHER_RETRY_MS = 60000L;

    // Countdown baubles.
    private static final float CD_LEFT = 623f;
    /**
     * The four countdown baubles have centres at CD_LEFT + CD_R + i * (2 * CD_R + CD_GAP), that is
     * 693, 871, 1049 and 1227; the row spans 623..1297, whose middle is CX.
     */
    private static final float CD_R = 70f;
    /**
     * Gap between neighbouring baubles; the blinking separator dots sit 19 px past each bauble's
     * right edge, in the middle of this gap.
     */
    private static final float CD_GAP = 38f;
    /**
     * Vertical centre shared by each bauble disc, its rim and its digit clip circle.
     */
    private static final float CD_CY = 228f;

    // Glow atlas: a row of 64px glow sprites above a row of 16px cores.
    private static final int GLOW_PX = 64;
    /**
     * Slot k of the atlas covers x k*64..k*64+64 in the top glow row and x k*16..k*16+16 in the
     * core row below it, so a single slot index selects both sprites of one colour.
     */
    private static final int CORE_PX = 16;

    // Lab lighting cues.
    private static final float CUE_SECONDS = 8f;
    /**
     * A new lighting cue starts every CUE_SECONDS; during its first CUE_FADE seconds the wash and
     * beam angles blend from the previous cue into the new one.
     */
    private static final float CUE_FADE = 1.2f;

    // Garland along the top edge.
    private static final int SPANS = 6;
    /**
     * Six spans of 320 px each cover the full 1920 px width, and each span carries four bulbs at t
     * = 0.2, 0.4, 0.6 and 0.8 along its wire.
     */
    private static final int BULBS_PER_SPAN = 4;
    /**
     * Height of the wire ends; the middle of each span hangs WIRE_SAG lower, at y 42.
     */
    private static final float WIRE_TOP = 18f;
    private static final float WIRE_SAG = 24f;
    /**
     * Radius of each garland bulb's halo sprite.
     */
    private static final float GARLAND_GLOW_R = 28f;

    // Moon.
    private static final float MOON_X = 1560f;
    /**
     * The moon's centre; star placement also keeps a 100 px circle around this point free.
     */
    private static final float MOON_Y = 272f;
    private static final float MOON_R = 66f;

    // Ground line the presents stand on.
    private static final float GROUND_Y = 772f;

    // The lab building.
    private static final float LAB_X = 1490f;
    /**
     * The roof slab runs from LAB_X to LAB_X + LAB_W, that is 1490..1790, centred on 1640 like the
     * sign.
     */
    private static final float LAB_W = 300f;
    private static final float LAB_H = 200f;
    /**
     * Height of the roof slab; the walls and door start 6 px below it.
     */
    private static final float SLAB = 44f;

    // Tree.
    private static final int TIER_COUNT = 7;
    /**
     * The tree's tiers run from TREE_TOP to TREE_BASE, and ENVELOPE rows are counted down from
     * TREE_TOP.
     */
    private static final float TREE_TOP = 346f;
    private static final float TREE_BASE = 744f;
    /**
     * Each ENVELOPE row covers 2 px, so the 215 rows reach y 776, past the base, where needles and
     * scallops still need a width.
     */
    private static final float ENV_STEP = 2f;
    /**
     * Base radius of each tree-light halo; depth scales it between 70% and 100%.
     */
    private static final float TREE_GLOW_R = 16f;
    /**
     * Samples per light strand before the back-facing ones are dropped.
     */
    private static final int SPIRAL_SAMPLES = 160;
    /**
     * Number of full turns each strand makes from the top of its run to the bottom.
     */
    private static final float SPIRAL_TURNS = 4.5f;
    /**
     * Number of blended colours in the rainbow tree-light pattern.
     */
    private static final int RAINBOW_STEPS = 12;

    // Star on top of the tree.
    private static final float STAR_Y = 328f;
    /**
     * Radii of the tree-top star's points and of the notches between them.
     */
    private static final float STAR_OUTER = 42f;
    private static final float STAR_INNER = 17f;

    // Sky stars and snow.
    private static final int STARS = 110;
    /**
     * Stars are split into this many twinkle groups by index, each pulsing at its own rate.
     */
    private static final int STAR_GROUPS = 6;
    /**
     * Number of flakes; reduced motion animates only the first half.
     */
    private static final int SNOW = 80;

    // Spotlight rotation.
    private static final float SPOT_SECONDS = 7f;
    /**
     * Each spotlight entry shows for SPOT_SECONDS and fades in and out over SPOT_FADE at each end.
     */
    private static final float SPOT_FADE = 0.6f;

    /**
     * Garland bulbs take these colours in turn along the whole top edge.
     */
    private static final int[] GARLAND_COLORS = {RED, AMBER, GREEN, MINT, BLUE};
    /**
     * Indexes 0..4 are the colour kinds of the coloured tree strand; the constructor uses kind 5,
     * one past the end, to mark the warm white strand.
     */
    private static final int[] LIGHT_PALETTE = {RED, AMBER2, GREEN, MINT, BLUE};
    /**
     * Colours for the lab beams and the wall wash; the wash uses only the first four, because the
     * cue mode is always below 4.
     */
    private static final int[] BEAM_COLORS = {AMBER, MINT, BLUE, RED, GREEN};
    /**
     * Ornament colours, chosen by how many ornaments have been placed so far.
     */
    private static final int[] BAUBLES = {RED, AMBER2, BLUE, 0xFFDDE3EA, MINT, RED, 0xFFE8B04B, BLUE};
    /**
     * Rim colour for each countdown bauble, alternating red and green; drawCountdown picks the
     * matching red or green glow sprite by the same even/odd rule.
     */
    private static final int[] CARD_ACCENTS = {RED, GREEN, RED, GREEN};
    /**
     * Filled in the static block by blending neighbouring LIGHT_PALETTE colours.
     */
    private static final int[] RAINBOW = new int[RAINBOW_STEPS];

    // The products shown in the branded spotlight: {headline, detail}.
    private static final String[][] SPOTLIGHT = {
        {"DMX control, built here.", "Wired, wireless and USB-C DMX controllers"},
        {"WireLink DMX", "Plug in. Run the show."},
        {"WaveLink DMX LightShow", "It listens to the track, then lights it."},
        {"Brightforge Mapper", "Fit light to real objects, by touch."},
        {"Brightforge Visual Engine", "Easy, or Pro. Play it live."},
    };

    /**
     * Per-tier geometry, indexed from the top tier (0) down and filled in the static block: top y,
     * bottom y, half-width at the bottom, and half-width at the top.
     */
    private static final float[] TIER_TOP = new float[TIER_COUNT];
    private static final float[] TIER_BOTTOM = new float[TIER_COUNT];
    private static final float[] TIER_HW = new float[TIER_COUNT];
    private static final float[] TIER_TOPW = new float[TIER_COUNT];
    // The tree's half-width per ENV_STEP rows, from the top down.
    private static final float[] ENVELOPE = new float[215];

    /** [0]=x, [1]=width, [2]=height */
    private static final float[][] HOUSES = {
        {60f, 120f, 80f}, {205f, 92f, 64f}, {322f, 128f, 88f}, {470f, 84f, 58f}, {1336f, 104f, 72f}
    };
    /**
     * Wall colours cycle by house index, so with five houses and four colours the fifth house
     * reuses the first wall colour.
     */
    private static final int[] WALLS = {0xFF4A2B2E, 0xFF2E3B55, 0xFF3D2F48, 0xFF4B3A2A};
    /** [0]=x centre, [1]=height */
    private static final float[][] PINES = {
        {178f, 74f}, {300f, 92f}, {452f, 66f}, {1312f, 84f}, {1452f, 76f}, {1868f, 62f}, {1902f, 90f}
    };
    /** [0]=x, [1]=width, [2]=height */
    private static final float[][] PRESENTS = {
        {690f, 66f, 46f}, {772f, 102f, 72f}, {884f, 72f, 50f}, {970f, 116f, 84f}, {1098f, 84f, 58f}, {1192f, 60f, 40f}
    };
    /** [0]=box, [1]=ribbon */
    private static final int[][] PRESENT_COLORS = {
        {GREEN, RED}, {RED, AMBER2}, {MINT, WHITE}, {BLUE, AMBER2}, {AMBER, RED}, {RED, WHITE}
    };

    // The lab stands on the mid hills, centred at x = 1640.
    private static final float LAB_BASE = midY(1640f) + 2f;
    /**
     * With LAB_BASE at about 640 on the mid hills, the 200 px tall lab's roof comes out at about y
     * 440.
     */
    private static final float LAB_TOP = LAB_BASE - LAB_H;
    /**
     * Stroke widths, and so dot diameters, of the three snow sizes; flake i always uses size i %
     * 3, both for its speed and for its draw bucket.
     */
    private static final float[] SNOW_SIZES = {3.4f, 5.6f, 8.2f};

    static {
        // Tier shapes follow a power curve: with n = i + 1, the bottom is (n/7)^0.85 of the way
        // from TREE_TOP to TREE_BASE and the half-width is 34n + 42.
        for (int i = 0; i < TIER_COUNT; i++) {
            float n = i + 1;
            // Worked values: tier 0 ends at about 422 with half-width 76, tier 1 at about 483 with
            // half-width 110, and tier 6 lands exactly on 744 with half-width 280.
            TIER_BOTTOM[i] = (float) Math.pow(n / TIER_COUNT, 0.85) * (TREE_BASE - TREE_TOP) + TREE_TOP;
            float hw = n * 238f / TIER_COUNT + 42f;
            TIER_HW[i] = hw;
            // The top tier starts from a point; lower tiers start with a flat top 42% as wide as
            // their base, which the tier above covers.
            TIER_TOPW[i] = i == 0 ? 0f : 0.42f * hw;
            if (i == 0) {
                TIER_TOP[i] = TREE_TOP;
            } else {
                // Each tier starts inside the one above so the tiers overlap.
                float above = TIER_BOTTOM[i - 1];
                // The top is pulled up by three quarters of the tier's own height, for example
                // tier 1 starts at 422 - (483 - 422) * 0.75, about 376.
                TIER_TOP[i] = above - (TIER_BOTTOM[i] - above) * 0.75f;
            }
        }
        // Builds the tree silhouette by tracing each tier's side curve, the same quadratic
        // tierPath draws, into a table of half-width per 2 px row.
        for (int i = 0; i < TIER_COUNT; i++) {
            float top = TIER_TOP[i];
            float span = TIER_BOTTOM[i] - top;
            float topW = TIER_TOPW[i];
            float hw = TIER_HW[i];
            // Control point of the side curve, 30% of the way from the top width to the bottom
            // width, identical to tierPath's.
            float mid = (hw - topW) * 0.3f + topW;
            // 201 samples per tier are dense enough that most rows get a value; the rest are
            // filled further down.
            for (int s = 0; s <= 200; s++) {
                float t = s / 200f;
                float width = quad(topW, mid, hw, t);
                // Vertical position follows the same quadratic as tierPath's curve, with its
                // control 75% down the tier; for example the last sample of tier 6 gives (744 -
                // 346) / 2 = row 199 with width 280.
                int row = (int) ((quad(0f, 0.75f, 1f, t) * span + top - TREE_TOP) / ENV_STEP);
                // Where tiers overlap, the wider one wins, so the table describes the outer edge
                // of the whole tree.
                if (row >= 0 && row < ENVELOPE.length && width > ENVELOPE[row]) {
                    ENVELOPE[row] = width;
                }
            }
        }
        // Fill rows no tier curve landed on.
        for (int i = 1; i < ENVELOPE.length; i++) {
            // Rows below the lowest sample, 200 to 214, copy the row above, so envAt(760) still
            // gives the base half-width of 280.
            if (ENVELOPE[i] == 0f) {
                ENVELOPE[i] = ENVELOPE[i - 1];
            }
        }
        // Spreads the five palette colours over twelve steps and blends between neighbours,
        // wrapping from the last back to the first.
        for (int i = 0; i < RAINBOW_STEPS; i++) {
            // Worked example: step 3 gives pos 1.25, so k is 1 and the colour sits 25% of the way
            // from AMBER2 to GREEN; step 11 gives pos about 4.58 and blends BLUE 58% toward RED.
            float pos = LIGHT_PALETTE.length * i / 12f;
            int k = (int) pos;
            RAINBOW[i] = mix(LIGHT_PALETTE[k % LIGHT_PALETTE.length],
                LIGHT_PALETTE[(k + 1) % LIGHT_PALETTE.length], pos - k);
        }
    }

    /**
     * Width of the AM/PM text plus an 8 px gap, or 0 in 24-hour mode; the time is right-aligned
     * this far left of the edge.
     */
    private float ampmWidth;
    private Bitmap backdrop;
    /**
     * True on 25 December in the default time zone; the countdown is then replaced by a greeting.
     */
    private boolean christmasDay;
    private boolean clock24;
    /**
     * Uptime of the previous frame, or 0 before the first one, when onDraw uses a zero time step.
     */
    private long lastFrame;
    /**
     * Pixel offsets that centre the scaled design canvas in the view; set in onSizeChanged.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Reduced motion lowers the frame rate, halves the snow and turns off the lab beams.
     */
    private boolean reduced;
    // The cached label's width, recomputed only when the text changes.
    private String shownWeather;
    /**
     * Bumped by every startWeather call; a fetch that finds the number changed since its thread
     * started drops its result.
     */
    private volatile int weatherGen;
    /**
     * Null until the first successful fetch, which also keeps drawWeather and its icon hidden
     * until then; written by the weather thread and read while drawing.
     */
    private volatile String weatherText;
    /**
     * The polling thread, or null when none is running; only the UI thread reads or replaces this
     * field.
     */
    private Thread weatherThread;
    private float weatherWidth;
    /**
     * Overwritten by readSettings in the constructor before anything is drawn.
     */
    private boolean branding = true;

    /**
     * Kept in a field so the same listener instance can be unregistered in onDetachedFromWindow.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
        (preferences, key) -> settingChanged(key);
    /**
     * Posted with a delay by settingChanged, so the new thread picks up the updated location and
     * units.
     */
    private final Runnable restartWeather = () -> {
        stopWeather();
        startWeather();
    };

    private final Paint panel = antiAliasPaint();
    private final Paint panelEdge = antiAliasPaint();
    private final Paint accent = antiAliasPaint();
    private final Paint snow = antiAliasPaint();
    private final Paint sparkle = antiAliasPaint();
    private final Paint spotBar = antiAliasPaint();
    /**
     * One fill per countdown bauble, because each radial gradient is positioned at its own bauble
     * in design coordinates.
     */
    private final Paint[] baubleFill = new Paint[4];
    private final Paint baubleRim = antiAliasPaint();
    private final Paint baubleShine = antiAliasPaint();
    private final Paint baubleCap = antiAliasPaint();
    private final Paint baubleLoop = antiAliasPaint();
    private final Paint sepDot = antiAliasPaint();
    private final Paint sparkPaint = antiAliasPaint();
    /**
     * Paths reused every frame for the sparkles and the digit clip instead of being allocated per
     * draw.
     */
    private final Path sparkPath = new Path();
    private final Path baubleClip = new Path();
    private final Paint santaFill = antiAliasPaint();
    private final Paint santaLine = antiAliasPaint();
    private final Paint wire = antiAliasPaint();
    private final Paint socket = antiAliasPaint();
    private final Paint bulb = antiAliasPaint();
    private final Paint starGlow = antiAliasPaint();
    private final Paint rays = antiAliasPaint();
    private final Paint treeGlow = antiAliasPaint();
    private final Paint starLightPaint = antiAliasPaint();
    private final Paint starDarkPaint = antiAliasPaint();
    private final Paint flareH = antiAliasPaint();
    private final Paint flareV = antiAliasPaint();
    private final Paint twinkle = antiAliasPaint();
    private final Paint silhouette = antiAliasPaint();
    private final Paint silhouetteLine = antiAliasPaint();
    private final Paint thinLine = antiAliasPaint();
    /**
     * One beam fill per beam colour, each fading from the head along the beam shape.
     */
    private final Paint[] beamPaint = new Paint[BEAM_COLORS.length];

    // Sprite slots in the glow atlas.
    private final int[] garlandSprite = new int[GARLAND_COLORS.length];
    /**
     * Atlas slot numbers for each colour list, stored by the constructor as paintSprite fills the
     * atlas.
     */
    private final int[] paletteSprite = new int[LIGHT_PALETTE.length];
    private final int[] rainbowSprite = new int[RAINBOW_STEPS];
    private final int[] beamSprite = new int[BEAM_COLORS.length];
    /**
     * Scratch source rectangle and paint shared by glow and core; FILTER_BITMAP_FLAG smooths the
     * sprites as they are scaled far beyond their 64 or 16 px size.
     */
    private final Rect spriteSrc = new Rect();
    private final Paint spritePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * The twelve rays around the tree-top star, built once around the origin and rotated while
     * drawing.
     */
    private final Path raysPath = new Path();
    // Stars bucketed by [twinkle group][small or large], as flat x,y pairs for drawPoints.
    private final float[][][] starPts = new float[STAR_GROUPS][2][];
    /**
     * Index 0 draws small stars and index 1 large ones; drawPoints renders each point as a round
     * dot as wide as the stroke.
     */
    private final Paint[] starDot = new Paint[2];
    /**
     * Per-size x,y arrays for drawPoints, sized for every flake in that size bucket.
     */
    private final float[][] snowPts = new float[SNOW_SIZES.length][];
    /**
     * How many floats of each snowPts array are filled this frame; with reduced motion fewer than
     * the array length are used.
     */
    private final int[] snowFill = new int[SNOW_SIZES.length];
    private final Paint[] snowDot = new Paint[SNOW_SIZES.length];
    /**
     * One vertical wash fill per beam colour, drawn over the lab's walls.
     */
    private final Paint[] uplight = new Paint[BEAM_COLORS.length];
    private final Paint iconPaint = antiAliasPaint();
    private final Paint iconCut = antiAliasPaint();
    private final Paint iconLine = antiAliasPaint();
    /**
     * -1 until a fetch succeeds; unknown codes draw a plain cloud icon.
     */
    private volatile int weatherCode = -1;
    private volatile boolean weatherDay = true;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch font metrics, refilled before each vertical-centring calculation.
     */
    private final Paint.FontMetrics fm = new Paint.FontMetrics();
    private final Path wirePath = new Path();
    private final Path starLight = new Path();
    private final Path starDark = new Path();
    private final Path sleighBody = new Path();
    private final Path beamPath = new Path();
    /**
     * Scratch path shared by the hills, pines, houses, icons, baubles and snowman; every user
     * resets it first, and none may keep it across calls.
     */
    private final Path tmp = new Path();
    /**
     * Scratch rectangle shared across drawing methods, set immediately before each use.
     */
    private final RectF rect = new RectF();
    private final Rect backdropDst = new Rect();
    /**
     * Unseeded, so snowflakes fall differently on each run, while the seeded Randoms elsewhere
     * keep the tree, far forest and stars identical every time.
     */
    private final Random random = new Random();

    /**
     * English-locale formatters give fixed month and AM/PM words; updateTexts gives them the
     * current default time zone every second.
     */
    private final SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat fmtTime24 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat fmtAmPm = new SimpleDateFormat("a", Locale.ENGLISH);
    private final SimpleDateFormat fmtDate = new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH);

    /**
     * Star positions and radii; the radius only decides whether a star goes in the small or large
     * bucket.
     */
    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];
    private final float[] starR = new float[STARS];
    /**
     * Per-flake state: base x, current y, radius, fall speed in px/s, and a sway phase.
     */
    private final float[] snowX = new float[SNOW];
    private final float[] snowY = new float[SNOW];
    private final float[] snowR = new float[SNOW];
    private final float[] snowV = new float[SNOW];
    private final float[] snowPhase = new float[SNOW];

    /**
     * Design-to-pixel factor, min(width / 1920, height / 1080).
     */
    private float scale = 1f;
    /**
     * The wall-clock second last formatted; -1 forces updateTexts to refresh on the next frame.
     */
    private long shownSecond = -1;
    /**
     * Uptime when the view was built; all animation time is measured from here.
     */
    private final long startTime = SystemClock.uptimeMillis();
    /**
     * Per-slot countdown strings (days, hours, minutes, seconds): the current value, the one it
     * replaced, and when it changed, for the flip animation.
     */
    private final String[] values = {"", "", "", ""};
    private final String[] oldValues = {"", "", "", ""};
    private final long[] changedAt = new long[4];
    /**
     * Singular or plural unit words, rewritten each second by updateTexts.
     */
    private final String[] labels = {"DAYS", "HOURS", "MINUTES", "SECONDS"};
    private String overlineText = "";
    private String timeText = "";
    private String ampmText = "";
    private String dateText = "";

    /**
     * Launcher mode darkens the bottom of the baked backdrop.
     */
    private final boolean launcherMode;
    private final AppSettings settings;
    private final Typeface regular;
    private final Typeface semibold;
    private final Typeface heavy;
    private final Paint overline;
    private final Paint number;
    private final Paint label;
    private final Paint greet;
    private final Paint clock;
    private final Paint ampm;
    private final Paint date;
    private final Paint brand;
    private final Paint brandSub;
    private final Paint spotOver;
    private final Paint spotTitle;
    private final Paint spotLine;
    private final Paint signTitle;
    private final Paint signSub;
    private final Paint boardText;
    private final Paint shopLed;
    private final Paint shopLedEdge;
    private final Paint weatherPaint;
    /**
     * Lab sign width and top-left corner, fixed once the fonts are measured; the stage heads and
     * the baked sign both depend on them.
     */
    private final float signW;
    private final float signX0;
    private final float signY0;
    // Stage heads on the lab roof and sign.
    private final float[] headX;
    private final float[] headY;
    /**
     * A single bitmap holding every glow and core sprite, so every light is one drawBitmap call.
     */
    private final Bitmap glowAtlas;
    /**
     * Atlas slots for the single-colour sprites placed after the colour lists.
     */
    private final int warmSprite;
    private final int redSprite;
    private final int amberSprite;
    private final int whiteSprite;
    // Tree lights: position, depth (z, facing the viewer when 1) and place along the spiral.
    private final float[] lightX;
    /**
     * Kept-light arrays trimmed to exactly the lights that face the viewer.
     */
    private final float[] lightY;
    private final float[] lightZ;
    private final float[] lightS;
    /**
     * Palette index 0..4 for the coloured strand, or 5 for the warm white strand.
     */
    private final int[] lightKind;
    /**
     * Per-frame brightness and sprite slot of each light, written in drawTreeLights' first loop
     * and read by its halo and core loops.
     */
    private final float[] lightLevel;
    private final int[] lightSprite;
    private final int[] lightColor;
    /**
     * Either logo may be null if decoding fails, and every drawing site checks for that.
     */
    private final Bitmap trilitLogo;
    private final Bitmap pscretnLogo;

    /**
     * Builds every paint, path and lookup table once so that drawing only changes alpha, colour
     * and transforms; launcherMode only affects the baked vignette.
     */
    public SceneView(Context context, boolean launcherMode) {
        super(context);
        this.launcherMode = launcherMode;
        settings = AppSettings.get(context);
        // Settings are read before anything depends on them; the backdrop itself waits for
        // onSizeChanged.
        readSettings();

        regular = font(context, "fonts/InterTight-400.ttf", Typeface.DEFAULT);
        semibold = font(context, "fonts/InterTight-600.ttf", Typeface.DEFAULT_BOLD);
        heavy = font(context, "fonts/InterTight-800.ttf", Typeface.DEFAULT_BOLD);

        overline = text(semibold, 22f, GREEN, 0.35f, Paint.Align.CENTER);
        // Tabular figures keep every digit the same width, so the numbers do not shift sideways as
        // they change.
        number = text(semibold, 72f, WHITE, -0.02f, Paint.Align.CENTER);
        number.setFontFeatureSettings("tnum");
        label = text(semibold, 16f, GREY, 0.3f, Paint.Align.CENTER);
        greet = text(heavy, 84f, WHITE, -0.02f, Paint.Align.CENTER);
        overline.setColor(WHITE);
        greet.setShadowLayer(14f, 0f, 3f, 0x99000000);
        number.setShadowLayer(10f, 0f, 3f, 0x99000000);
        label.setColor(WHITE);
        label.setTextSize(14f);
        label.setLetterSpacing(0.3f);

        for (int i = 0; i < 4; i++) {
            baubleFill[i] = antiAliasPaint();
            // Each gradient centre sits 22 px left of and 26 px above its bauble's centre, giving
            // an upper-left highlight; the 94.5 radius is 1.35 times CD_R, so the darkest stop
            // lies just outside the rim.
            baubleFill[i].setShader(new RadialGradient(i * (2 * CD_R + CD_GAP) + CD_LEFT + CD_R - 22f, 202f, 94.5f,
                new int[] {0xF22C394F, 0xF2141B27, 0xF2080B11}, new float[] {0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        }
        baubleRim.setStyle(Paint.Style.STROKE);
        baubleRim.setStrokeWidth(3f);
        baubleShine.setStyle(Paint.Style.STROKE);
        baubleShine.setStrokeWidth(5f);
        baubleShine.setStrokeCap(Paint.Cap.ROUND);
        baubleShine.setColor(0x40FFFFFF);
        // The vertical span 146..162 matches the cap rectangle drawn at 147..163 in drawCountdown.
        baubleCap.setShader(new LinearGradient(0f, 146f, 0f, 162f, 0xFFFFE08A, 0xFFB8862B, Shader.TileMode.CLAMP));
        baubleLoop.setStyle(Paint.Style.STROKE);
        baubleLoop.setStrokeWidth(2.2f);
        baubleLoop.setColor(0xFFE8C46A);

        sepDot.setColor(AMBER2);

        santaLine.setStyle(Paint.Style.STROKE);
        santaLine.setStrokeCap(Paint.Cap.ROUND);

        clock = text(semibold, 56f, WHITE, -0.02f, Paint.Align.RIGHT);
        clock.setFontFeatureSettings("tnum");
        ampm = text(semibold, 22f, GREY, 0.08f, Paint.Align.RIGHT);
        date = text(regular, 22f, 0xFFC9D0D8, 0f, Paint.Align.RIGHT);

        brand = text(semibold, 26f, WHITE, -0.01f, Paint.Align.LEFT);
        brandSub = text(regular, 18f, GREY, 0f, Paint.Align.LEFT);
        spotOver = text(semibold, 16f, AMBER, 0.3f, Paint.Align.LEFT);
        spotTitle = text(heavy, 36f, WHITE, -0.02f, Paint.Align.LEFT);
        spotLine = text(regular, 21f, 0xFFC9D0D8, 0f, Paint.Align.LEFT);

        signTitle = text(heavy, 24f, WHITE, 0.04f, Paint.Align.LEFT);
        signSub = text(heavy, 24f, AMBER, 0.04f, Paint.Align.LEFT);

        boardText = text(heavy, 15f, WHITE, 0.06f, Paint.Align.LEFT);
        shopLed = text(heavy, 15f, WHITE, 0f, Paint.Align.LEFT);
        shopLedEdge = text(heavy, 15f, 0xFF1E2A44, 0f, Paint.Align.LEFT);
        shopLedEdge.setStyle(Paint.Style.STROKE);
        shopLedEdge.setStrokeWidth(1.8f);
        shopLedEdge.setStrokeJoin(Paint.Join.ROUND);

        weatherPaint = text(semibold, 21f, 0xFFC9D0D8, 0f, Paint.Align.RIGHT);

        iconPaint.setColor(AMBER2);
        iconCut.setColor(0xFF070F22);
        iconLine.setStyle(Paint.Style.STROKE);
        iconLine.setStrokeWidth(2f);
        iconLine.setStrokeCap(Paint.Cap.ROUND);

        // The lab sign is sized to its widest line plus the logo and padding.
        signW = Math.max(signTitle.measureText("BRIGHTFORGE"), signSub.measureText("R&D LAB")) + 76f + 18f;
        // The sign is centred on x 1640 and its top sits 92 px above the roof.
        signX0 = 1640f - signW / 2f;
        signY0 = LAB_TOP - 92f;
        // Five stage heads: two on the roof corners, two on the sign's top corners, and one low on
        // the right-hand shed.
        headX = new float[] {1506f, signX0 + 14f, signX0 + signW - 14f, 1774f, 1864f};
        headY = new float[] {LAB_TOP - 16f, signY0 - 14f, signY0 - 14f, LAB_TOP - 16f, LAB_BASE - 52f};

        panel.setColor(PANEL);
        panelEdge.setStyle(Paint.Style.STROKE);
        panelEdge.setStrokeWidth(1.5f);
        panelEdge.setColor(LINE);
        // The gradient covers y 214..318, exactly the accent bar drawSpotlight draws beside the
        // product text.
        spotBar.setShader(new LinearGradient(0f, 214f, 0f, 318f,
            new int[] {AMBER, MINT, BLUE}, null, Shader.TileMode.CLAMP));

        snow.setColor(0xFFFFFFFF);
        twinkle.setColor(0xFFFFFFFF);

        wire.setStyle(Paint.Style.STROKE);
        wire.setStrokeWidth(2.5f);
        wire.setColor(0x40FFFFFF);
        socket.setColor(0xFF2A2D33);

        // Every glow and core sprite is baked once into a single atlas.
        glowAtlas = Bitmap.createBitmap((GARLAND_COLORS.length + LIGHT_PALETTE.length + RAINBOW_STEPS
            + BEAM_COLORS.length + 4) * GLOW_PX, GLOW_PX + CORE_PX, Bitmap.Config.ARGB_8888);
        Canvas atlas = new Canvas(glowAtlas);
        // Slots run in order: garland 0..4, palette 5..9, rainbow 10..21, beams 22..26.
        int slot = 0;
        for (int i = 0; i < GARLAND_COLORS.length; i++) {
            garlandSprite[i] = paintSprite(atlas, slot++, GARLAND_COLORS[i]);
        }
        for (int i = 0; i < LIGHT_PALETTE.length; i++) {
            paletteSprite[i] = paintSprite(atlas, slot++, LIGHT_PALETTE[i]);
        }
        for (int i = 0; i < RAINBOW_STEPS; i++) {
            rainbowSprite[i] = paintSprite(atlas, slot++, RAINBOW[i]);
        }
        for (int i = 0; i < BEAM_COLORS.length; i++) {
            beamSprite[i] = paintSprite(atlas, slot++, BEAM_COLORS[i]);
        }
        // The four single-colour sprites take slots 27 to 30, right after the last beam slot.
        warmSprite = paintSprite(atlas, slot, WARM);
        redSprite = paintSprite(atlas, slot + 1, RED);
        amberSprite = paintSprite(atlas, slot + 2, AMBER);
        whiteSprite = paintSprite(atlas, slot + 3, 0xFFFFFFFF);

        for (int i = 0; i < SNOW_SIZES.length; i++) {
            // Larger flakes are more opaque: alpha 140, 185 and 230 for the three sizes.
            snowDot[i] = dotPaint(SNOW_SIZES[i], 0xFFFFFFFF, i * 45 + 140);
        }
        // Stars start at full alpha; drawStars rescales the alpha every frame.
        starDot[0] = dotPaint(1.8f, 0xFFFFFFFF, 255);
        starDot[1] = dotPaint(3.2f, 0xFFFFFFFF, 255);

        treeGlow.setShader(new RadialGradient(0f, 0f, 300f, new int[] {0x40FFC35A, 0x18FFC35A, 0x00FFC35A},
            new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));

        // The beam is a tapered quad pointing straight up from the head, 10 px wide at its base
        // and 124 px wide 560 px away, so rotating the canvas swings it.
        beamPath.moveTo(-5f, 0f);
        beamPath.lineTo(-62f, -560f);
        beamPath.lineTo(62f, -560f);
        beamPath.lineTo(5f, 0f);
        beamPath.close();
        for (int c = 0; c < BEAM_COLORS.length; c++) {
            int rgb = BEAM_COLORS[c] & 0xFFFFFF;
            beamPaint[c] = antiAliasPaint();
            // Each beam is most opaque (0x55) at the head and fades to nothing at its far end.
            beamPaint[c].setShader(new LinearGradient(0f, 0f, 0f, -560f,
                rgb | 0x55000000, rgb, Shader.TileMode.CLAMP));
            uplight[c] = antiAliasPaint();
            // The wash gradient is in design coordinates, stronger at the lab's base (alpha 0x60)
            // than at its roof (0x26).
            uplight[c].setShader(new LinearGradient(0f, LAB_BASE, 0f, LAB_TOP,
                rgb | 0x60000000, rgb | 0x26000000, Shader.TileMode.CLAMP));
        }

        // The tree-top star, split into a light and a dark half of each point.
        float[] px = new float[10], py = new float[10];
        for (int i = 0; i < 10; i++) {
            // Ten vertices at 36 degree steps starting straight up, alternating outer points and
            // inner notches.
            double a = i * Math.PI / 5 - Math.PI / 2;
            float r = (i % 2 == 0) ? STAR_OUTER : STAR_INNER;
            px[i] = (float) (Math.cos(a) * r);
            py[i] = (float) (Math.sin(a) * r);
        }
        // For each outer point, one triangle runs from the centre to the notch before it and one
        // to the notch after it; painting those halves in different gradients makes each point
        // look bevelled.
        for (int i = 0; i < 10; i += 2) {
            int prev = (i + 9) % 10;
            int next = (i + 1) % 10;
            starLight.moveTo(0f, 0f);
            starLight.lineTo(px[prev], py[prev]);
            starLight.lineTo(px[i], py[i]);
            starLight.close();
            starDark.moveTo(0f, 0f);
            starDark.lineTo(px[i], py[i]);
            starDark.lineTo(px[next], py[next]);
            starDark.close();
        }
        starLightPaint.setShader(new LinearGradient(0f, -STAR_OUTER, 0f, STAR_OUTER, 0xFFFFF3C4, AMBER2, Shader.TileMode.CLAMP));
        starDarkPaint.setShader(new LinearGradient(0f, -STAR_OUTER, 0f, STAR_OUTER, AMBER, 0xFFB86E00, Shader.TileMode.CLAMP));
        starGlow.setShader(new RadialGradient(0f, 0f, 130f, new int[] {0xCCF5AA1F, 0x40F5AA1F, 0x00F5AA1F},
            new float[] {0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
        // The horizontal and vertical flares are transparent at both ends and bright in the
        // middle, forming a lens-flare cross.
        flareH.setShader(new LinearGradient(-150f, 0f, 150f, 0f, new int[] {0x00FFF3C4, 0xFFFFF3C4, 0x00FFF3C4}, null,
            Shader.TileMode.CLAMP));
        flareV.setShader(new LinearGradient(0f, -90f, 0f, 90f, new int[] {0x00FFF3C4, 0xFFFFF3C4, 0x00FFF3C4}, null,
            Shader.TileMode.CLAMP));

        rays.setStyle(Paint.Style.STROKE);
        rays.setStrokeWidth(3f);
        rays.setStrokeCap(Paint.Cap.ROUND);
        rays.setColor(AMBER2);
        // Rays at 30 degree steps start 52 px out; even rays reach 112 and odd ones 80,
        // alternating long and short.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            double inner = 52f, outer = (i % 2 == 0) ? 112f : 80f;
            raysPath.moveTo((float) (Math.sin(a) * inner), (float) (-Math.cos(a) * inner));
            raysPath.lineTo((float) (Math.sin(a) * outer), (float) (-Math.cos(a) * outer));
        }

        silhouette.setColor(SILHOUETTE);
        silhouetteLine.setColor(SILHOUETTE);
        silhouetteLine.setStyle(Paint.Style.STROKE);
        silhouetteLine.setStrokeWidth(3.5f);
        silhouetteLine.setStrokeCap(Paint.Cap.ROUND);
        thinLine.set(silhouetteLine);
        thinLine.setStrokeWidth(2f);

        // One sagging wire per span along the top edge.
        for (int i = 0; i < SPANS; i++) {
            float x = i * 320f;
            wirePath.moveTo(x, WIRE_TOP);
            // A quadratic whose control sits 2 * WIRE_SAG below the ends dips exactly WIRE_SAG at
            // the middle, which is the curve drawGarland uses to hang its bulbs.
            wirePath.quadTo(160f + x, WIRE_TOP + 2f * WIRE_SAG, x + 320f, WIRE_TOP);
        }

        // Sleigh outline around its own origin; drawSleigh translates and scales it into place
        // each frame.
        sleighBody.moveTo(-40f, -2f);
        sleighBody.lineTo(-34f, 18f);
        sleighBody.lineTo(38f, 18f);
        sleighBody.lineTo(46f, -16f);
        sleighBody.lineTo(30f, -16f);
        sleighBody.lineTo(24f, -2f);
        sleighBody.close();

        // Two light strands spiral down the tree; only the front-facing part of each is kept.
        int capacity = 2 * SPIRAL_SAMPLES;
        float[] xs = new float[capacity];
        float[] ys = new float[capacity];
        float[] zs = new float[capacity];
        float[] ss = new float[capacity];
        int[] kinds = new int[capacity];
        int count = 0;
        // Strand 1 starts half a turn after strand 0, so the two spirals wind on opposite sides of
        // the tree.
        for (int strand = 0; strand < 2; strand++) {
            for (int s = 0; s < SPIRAL_SAMPLES; s++) {
                // Sampling at the centre of each interval keeps t strictly between 0 and 1.
                float t = (s + 0.5f) / SPIRAL_SAMPLES;
                // Lights run from y 392 down to 732, inside the tiers.
                float y = 340f * t + 392f;
                // Angle around the trunk; its cosine is the depth z, where 1 faces the viewer and
                // -1 is directly behind.
                double a = SPIRAL_TURNS * t * 2f * Math.PI + strand * Math.PI;
                float z = (float) Math.cos(a);
                // Lights behind the trunk (z under 0.06) are dropped, because the baked tree would
                // hide them.
                if (z < 0.06f) continue;
                // Projects the spiral onto the tree at 86% of its half-width, so lights stay
                // inside the silhouette.
                xs[count] = envAt(y) * 0.86f * (float) Math.sin(a) + CX;
                // Front-facing lights sit up to 5 px lower, which hints at the tree's round front.
                ys[count] = y + 5f * z;
                zs[count] = z;
                ss[count] = t;
                // The second strand is warm white, marked by the kind just past the palette.
                kinds[count] = strand == 0 ? s % LIGHT_PALETTE.length : 5;
                count++;
            }
        }
        // Copies only the kept lights into exactly sized final arrays; the per-frame arrays get
        // the same length.
        lightX = new float[count];
        lightY = new float[count];
        lightZ = new float[count];
        lightS = new float[count];
        lightKind = new int[count];
        System.arraycopy(xs, 0, lightX, 0, count);
        System.arraycopy(ys, 0, lightY, 0, count);
        System.arraycopy(zs, 0, lightZ, 0, count);
        System.arraycopy(ss, 0, lightS, 0, count);
        System.arraycopy(kinds, 0, lightKind, 0, count);
        lightLevel = new float[count];
        lightSprite = new int[count];
        lightColor = new int[count];

        // Stars, kept clear of the text, the tree, the lab and the moon.
        Random seeded = new Random(11L);
        int placed = 0;
        // Rejection sampling with a fixed seed: candidates are drawn until 110 land outside every
        // reserved region, giving the same sky every run.
        while (placed < STARS) {
            float x = seeded.nextFloat() * W;
            float y = seeded.nextFloat() * 450f + 84f;
            float dx = x - CX;
            // Reserved areas: the overline and countdown band, the column above the tree, the
            // top-left brand, the spotlight text on the left, the clock block on the right, and
            // the sky just above the lab.
            if (Math.abs(dx) < 400f && y < 300f || Math.abs(dx) < 300f && y >= 280f
                || x < 440f && y < 175f || x < 660f && y > 196f && y < 336f
                || x > 1520f && y < 240f || x > 1430f && x < 1890f && y > LAB_TOP - 110f) {
                continue;
            }
            float mx = x - MOON_X;
            float my = y - MOON_Y;
            // 10000 is 100 squared, so no star lands within 100 px of the moon's centre.
            if (mx * mx + my * my < 10000f) {
                continue;
            }
            starX[placed] = x;
            starY[placed] = y;
            // Radius 0.8..2.3; above 1.5 counts as a large star.
            starR[placed] = seeded.nextFloat() * 1.5f + 0.8f;
            placed++;
        }
        // Counts the stars in each (group, size) bucket first, so each bucket can get an exactly
        // sized points array.
        int[][] starCounts = new int[STAR_GROUPS][2];
        for (int i = 0; i < STARS; i++) {
            starCounts[i % STAR_GROUPS][starR[i] > 1.5f ? 1 : 0]++;
        }
        int[][] starFill = new int[STAR_GROUPS][2];
        for (int g = 0; g < STAR_GROUPS; g++) {
            for (int k = 0; k < 2; k++) {
                // Exact sizes let drawStars pass each whole array to drawPoints; an empty bucket
                // gets a zero-length array, which drawStars skips.
                starPts[g][k] = new float[starCounts[g][k] * 2];
            }
        }
        // Group is the star index mod 6, and the size bucket is decided by radius.
        for (int i = 0; i < STARS; i++) {
            int g = i % STAR_GROUPS;
            int k = starR[i] > 1.5f ? 1 : 0;
            float[] pts = starPts[g][k];
            pts[starFill[g][k]++] = starX[i];
            pts[starFill[g][k]++] = starY[i];
        }

        // Flake i draws in bucket i % 3; with 80 flakes the buckets hold 27, 27 and 26 flakes.
        for (int g = 0; g < SNOW_SIZES.length; g++) {
            int n = 0;
            for (int i = g; i < SNOW; i += SNOW_SIZES.length) {
                n++;
            }
            snowPts[g] = new float[n * 2];
        }

        trilitLogo = loadLogo(context, R.drawable.logo_telritor);
        pscretnLogo = loadLogo(context, R.drawable.logo_pscretn);

        // The first flakes are scattered over the whole height, so the scene does not start with
        // all the snow at the top.
        for (int i = 0; i < SNOW; i++) resetFlake(i, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Worked example: a 2560x1600 view gives scale min(1.333, 1.481) = 1.333, so the design
        // spans 2560x1440, offsetX is 0 and offsetY is 80.
        scale = Math.min(w / W, h / H);
        offsetX = (w - W * scale) / 2f;
        offsetY = (h - scale * H) / 2f;
        // The backdrop is rebaked for every new size, because it is baked at the view's size.
        buildBackdrop(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while attached and removed on detach, so a detached view never reacts to
        // setting changes.
        settings.listen(settingsListener);
        // A null key re-reads every setting, refreshes the texts and rebuilds the backdrop that
        // detaching freed, or that branding changed while detached. It does not schedule a
        // weather restart, since startWeather follows directly.
        settingChanged(null);
        startWeather();
    }

    /**
     * Copies the three drawing-related settings into fields, so drawing never queries settings
     * directly.
     */
    private void readSettings() {
        branding = settings.branding();
        reduced = settings.reducedMotion();
        clock24 = settings.clock24();
    }

    /**
     * Handles any setting change, and a null key on attach; apart from scheduling the weather
     * restart for location or unit keys, it handles every key the same way.
     */
    private void settingChanged(String key) {
        boolean wasBranded = branding;
        readSettings();
        // Forces updateTexts to reformat on the next frame, so a 12/24-hour switch shows at once.
        shownSecond = -1;

        // The backdrop is rebuilt only when branding changed or it was freed, and the view already
        // has a size; otherwise onSizeChanged builds it.
        if ((branding != wasBranded || backdrop == null) && getWidth() > 0 && getHeight() > 0) buildBackdrop(getWidth(), getHeight());

        // Only location and unit changes need new weather; anything else only needs a redraw.
        if (key != null && (key.equals(AppSettings.FAHRENHEIT) || key.equals(AppSettings.LAT)
            || key.equals(AppSettings.LON) || key.equals(AppSettings.PLACE)
            || key.equals(AppSettings.PLACE_AUTO))) {
            // Removing first and then posting with a 400 ms delay collapses a burst of changes,
            // such as latitude and longitude saved together, into a single restart.
            removeCallbacks(restartWeather);
            postDelayed(restartWeather, 400);
        }
        // Redraws now so the changed settings show without waiting for the next scheduled frame.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        settings.unlisten(settingsListener);
        // A pending delayed restart is cancelled, or it would start a thread after detach.
        removeCallbacks(restartWeather);
        stopWeather();
        if (backdrop != null) {
            // The backdrop is freed while detached; onAttachedToWindow rebuilds it through
            // settingChanged(null).
            backdrop.recycle();
            backdrop = null;
        }
    }

    private void startWeather() {
        // At most one polling thread exists at a time; a second call while one runs does nothing.
        if (weatherThread != null) return;
        // The thread captures its own generation; when a later start bumps weatherGen, this
        // thread's results are no longer applied.
        final int gen = ++weatherGen;
        weatherThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Fetches first, then sleeps 15 minutes after success or 1 minute after failure,
                // until interrupted.
                long wait = fetchWeather(gen) ? WEATHER_EVERY_MS : WEATHER_RETRY_MS;
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // stopWeather's interrupt ends the loop here while the thread is sleeping.
                    break;
                }
            }
        }, "weather");
        // A daemon thread does not keep the process alive.
        weatherThread.setDaemon(true);
        weatherThread.start();
    }

    private void stopWeather() {
        if (weatherThread != null) {
            // Interrupts the thread and forgets it without waiting; a fetch still in flight can
            // finish, and the generation check handles any later start.
            weatherThread.interrupt();
            weatherThread = null;
        }
    }

    /** Fetches the current weather; false asks for a sooner retry. */
    private boolean fetchWeather(int gen) {
        // Kept outside the try so the finally block can always disconnect it.
        HttpURLConnection connection = null;
        try {
            // The place is settled before it is checked; without a place the fetch counts as a
            // failure and is retried in a minute.
            WeatherPlace.ensure(settings);
            if (!settings.hasPlace()) return false;

            boolean fahrenheit = settings.fahrenheit();
            String place = settings.placeName();
            // Asks the Open-Meteo forecast API for the current temperature, weather code and
            // day/night flag at four-decimal coordinates, in the location's own time zone, adding
            // the Fahrenheit parameter only when chosen.
            String url = String.format(Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                    "&current=temperature_2m,weather_code,is_day&timezone=auto%s",
                settings.lat(), settings.lon(),
                fahrenheit ? "&temperature_unit=fahrenheit" : "");
            // Eight-second connect and read timeouts stop a stalled request from holding the loop
            // for long.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Any status other than 200 counts as a failure, and the next attempt comes a minute
            // later.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            // A missing "current" object or temperature throws, which the catch below turns into a
            // failure and a one-minute retry.
            JSONObject current = new JSONObject(body.toString()).getJSONObject("current");
            // Rounded half up to a whole degree: 2.5 gives 3, -2.5 gives -2 and -0.4 gives 0.
            long temperature = Math.round(current.getDouble("temperature_2m"));
            // A missing code becomes -1, which gives an empty description and a plain cloud icon.
            int code = current.optInt("weather_code", -1);

            // A slow response must not overwrite a newer location.
            if (gen != weatherGen) return true;
            // The day flag and code are written before the text, and drawWeather reads the text
            // first.
            weatherDay = current.optInt("is_day", 1) == 1;
            weatherCode = code;
            // Builds, for example, "3°C  Snow  ·  " followed by the place name; with no place name
            // the separator is left out.
            weatherText = temperature + (fahrenheit ? "\u00B0F  " : "\u00B0C  ")
                + describeWeather(code) + (place.isEmpty() ? "" : "  \u00B7  " + place);
            // postInvalidate is the View call that is allowed from a non-UI thread; it asks for a
            // redraw with the new text.
            postInvalidate();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Runs on success, failure and early return alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Groups the WMO weather codes used by the forecast service into short words; codes not
     * listed, including -1, return an empty string.
     */
    private static String describeWeather(int code) {
        if (code == 0) return "Clear";
        if (code == 1) return "Mostly clear";
        if (code == 2) return "Partly cloudy";
        if (code == 3) return "Cloudy";
        if (code == 45 || code == 48) return "Fog";
        if (code >= 51 && code <= 57) return "Drizzle";
        if (code >= 61 && code <= 67) return "Rain";
        if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Snow";
        if (code >= 80 && code <= 82) return "Showers";
        // Everything from 95 up counts as a thunderstorm.
        if (code >= 95) return "Thunderstorm";
        return "";
    }

    /**
     * Right-aligns the weather line under the date, with its icon drawn just left of it.
     */
    private void drawWeather(Canvas canvas) {
        String current = weatherText;
        if (current == null) return;
        // The text width is measured only when the string changes, not every frame.
        if (!current.equals(shownWeather)) {
            shownWeather = current;
            weatherWidth = weatherPaint.measureText(current);
        }
        float right = W - 64;
        float top = 220f;
        canvas.drawText(current, right, top, weatherPaint);
        // The icon's centre sits 22 px left of where the text starts and 7 px above its baseline,
        // roughly in line with the text's middle.
        drawWeatherIcon(canvas, right - weatherWidth - 22f, top - 7f, weatherCode, weatherDay);
    }

    /**
     * Builds a small weather icon from circles and lines around (cx, cy), using the same code
     * groups as describeWeather.
     */
    private void drawWeatherIcon(Canvas canvas, float cx, float cy, int code, boolean day) {
        // Any code in none of these groups, such as fog, overcast or -1, skips the sun or moon and
        // falls through to a bare cloud.
        boolean clear = code == 0 || code == 1;
        boolean cloudy = code == 2;
        boolean rain = code >= 51 && code <= 67 || code >= 80 && code <= 82;
        boolean storm = code >= 95;
        boolean snowy = code >= 71 && code <= 77 || code == 85 || code == 86;

        if (clear || cloudy) {
            // When partly cloudy, the sun or moon moves 4 px up and left, and the cloud moves
            // right and down, so it peeks out from behind.
            float sx = cloudy ? cx - 4f : cx, sy = cloudy ? cy - 4f : cy;
            if (day) {
                iconPaint.setColor(AMBER2);
                canvas.drawCircle(sx, sy, 6.5f, iconPaint);
                iconLine.setColor(AMBER2);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    canvas.drawLine(sx + (float) Math.cos(a) * 9.5f, sy + (float) Math.sin(a) * 9.5f,
                        sx + (float) Math.cos(a) * 13f, sy + (float) Math.sin(a) * 13f, iconLine);
                }
            } else {
                // A crescent: a disc with a background-coloured disc cut out of it.
                iconPaint.setColor(0xFFFFF3D0);
                canvas.drawCircle(sx, sy, 8f, iconPaint);
                canvas.drawCircle(sx + 4.5f, sy - 3f, 7f, iconCut);
            }
        }
        // Clear skies show only the sun or moon.
        if (clear) return;

        float bx = cloudy ? cx + 3f : cx, by = cloudy ? cy + 2f : cy - 2f;
        iconPaint.setColor(0xFFC9D0D8);
        canvas.drawCircle(bx - 6f, by + 2f, 5.5f, iconPaint);
        canvas.drawCircle(bx + 1f, by - 2f, 7.5f, iconPaint);
        canvas.drawCircle(bx + 8f, by + 2f, 5.5f, iconPaint);
        // The rectangle fills the gap under the three puffs, giving the cloud a flat bottom.
        canvas.drawRect(bx - 6f, by + 2f, bx + 8f, by + 7.5f, iconPaint);

        if (rain || storm) {
            iconLine.setColor(BLUE);
            // Three short slanted drops, 6 px apart, below the cloud.
            for (int i = 0; i < 3; i++) {
                float step = i * 6f;
                canvas.drawLine(bx - 5f + step, by + 11f, bx - 7f + step, by + 16f, iconLine);
            }
        }
        if (storm) {
            iconPaint.setColor(AMBER2);
            // The lightning bolt is drawn after the drops, so it lies on top of them.
            tmp.reset();
            tmp.moveTo(bx + 2f, by + 8f);
            tmp.lineTo(bx - 2f, by + 15f);
            tmp.lineTo(bx + 1f, by + 15f);
            tmp.lineTo(bx - 1f, by + 21f);
            tmp.lineTo(bx + 5f, by + 13f);
            tmp.lineTo(bx + 2f, by + 13f);
            tmp.close();
            canvas.drawPath(tmp, iconPaint);
        }
        if (snowy) {
            iconPaint.setColor(0xFFFFFFFF);
            // Three white dots below the cloud stand for snow.
            for (int i = 0; i < 3; i++) canvas.drawCircle(bx - 5f + i * 6f, by + 13f, 1.6f, iconPaint);
        }
    }

    private void buildBackdrop(int w, int h) {
        // The previous bitmap is recycled before a new one is made, so resizes do not pile up
        // bitmaps.
        if (backdrop != null) backdrop.recycle();
        // The baked bitmap is capped at 1920x1080 worth of pixels.
        final float cap = W * H;
        float area = (float) w * h;
        // The bitmap holds at most 1920*1080 pixels: for a 3840x2160 view the area is four times
        // the cap, so shrink is 0.5 and a 1920x1080 bitmap is baked and stretched to the view when
        // drawn.
        float shrink = area > cap ? (float) Math.sqrt(cap / area) : 1f;
        int bw = Math.max(1, Math.round(w * shrink));
        int bh = Math.max(1, Math.round(h * shrink));
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BG);
        // The same uniform fit as onSizeChanged, applied to the bitmap's own size, so backdrop and
        // live layer line up once the bitmap fills the view.
        float s = Math.min(bw / W, bh / H);
        canvas.translate((bw - W * s) / 2f, (bh - H * s) / 2f);
        canvas.scale(s, s);
        // One shared paint for the bake; each painter sets the colour or shader it needs and
        // clears the shader when done.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Back-to-front order: sky, aurora and moon, then the far hills, village and lab, then the
        // mid hills, which cover the foot of the buildings.
        paintSky(canvas, p);
        paintAurora(canvas, p);
        paintMoon(canvas, p);
        paintFarHills(canvas, p);
        paintVillage(canvas, p);
        paintLab(canvas, p);
        paintMidHills(canvas, p);
        paintGround(canvas, p);
        paintTree(canvas, p);
        paintPresents(canvas, p);
        paintSnowman(canvas, p);
        // The vignette and brand are baked last, on top of the scene.
        if (launcherMode) paintVignette(canvas, p);
        if (branding) paintBrand(canvas);
        backdrop = bitmap;
        // The destination is the full view, so a shrunken bitmap is scaled back up when drawn.
        backdropDst.set(0, 0, w, h);
    }

    /**
     * The gradient ends at y 700 and CLAMP holds its last colour down to 780, behind the hills.
     */
    private void paintSky(Canvas c, Paint p) {
        p.setShader(new LinearGradient(0f, 0f, 0f, 700f,
            new int[] {0xFF04060C, 0xFF0A1530, 0xFF1A2F5A}, new float[] {0f, 0.55f, 1f},
            Shader.TileMode.CLAMP));
        c.drawRect(0f, 0f, W, 780f, p);
        p.setShader(null);
    }

    private void paintAurora(Canvas c, Paint p) {
        // The aurora is drawn as 4 px columns, each 4.5 px wide, so neighbours overlap and no
        // seams show.
        for (float x = 0; x < W; x += 4f) {
            float wv = (float) Math.sin(0.0023f * x + 0.4f) * 0.5f + 0.5f;
            // Squaring the 0..1 wave makes the curtains tighter, with darker gaps between them.
            wv = wv * wv;
            // Columns too faint to see (peak alpha below about 3) are skipped.
            if (wv < 0.04f) continue;
            // Layered sines make the curtain's top edge and height wander smoothly along x.
            float top = (float) Math.sin(0.0042f * x + 1.0f) * 50f + 250f + (float) Math.sin(0.013f * x) * 18f;
            float height = (float) Math.sin(0.0071f * x + 2.0f) * 60f + 170f;
            int base = mix(MINT, GREEN, (float) Math.sin(0.003f * x) * 0.5f + 0.5f);
            // Each column fades in from transparent, peaks 30% of the way down at alpha up to 64,
            // then fades out again.
            p.setShader(new LinearGradient(0f, top, 0f, top + height,
                new int[] {alpha(base, 0), alpha(base, (int) (wv * 64f)), alpha(base, 0)},
                new float[] {0f, 0.3f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(x, top, x + 4.5f, top + height, p);
        }
        p.setShader(null);
    }

    /**
     * A 280 px halo first, then the disc with its highlight offset up and to the left.
     */
    private void paintMoon(Canvas c, Paint p) {
        p.setShader(new RadialGradient(MOON_X, MOON_Y, 280f, new int[] {0x50FFF3D0, 0x18FFF3D0, 0x00FFF3D0},
            new float[] {0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(MOON_X, MOON_Y, 280f, p);
        p.setShader(new RadialGradient(MOON_X - 18f, MOON_Y - 18f, MOON_R * 1.3f, 0xFFFFFBEA, 0xFFE3D7B4,
            Shader.TileMode.CLAMP));
        c.drawCircle(MOON_X, MOON_Y, MOON_R, p);
        p.setShader(null);
        // Craters.
        p.setColor(0x1C6B5B3A);
        c.drawCircle(1540f, 280f, 12f, p);
        c.drawCircle(1578f, 250f, 8f, p);
        c.drawCircle(1584f, 296f, 6f, p);
        c.drawCircle(1556f, 240f, 5f, p);
    }

    /**
     * Closes the ridge down to y 780, so the mid hills and ground cover its lower edge.
     */
    private void paintFarHills(Canvas c, Paint p) {
        tmp.reset();
        tmp.moveTo(0f, 780f);
        // Ridge sampled every 20 px; farY stays within about 549..621.
        for (float x = 0; x <= W; x += 20f) tmp.lineTo(x, farY(x));
        tmp.lineTo(W, 780f);
        tmp.close();
        p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(0f, 560f, 0f, 700f, 0xFF22375F, 0xFF16264A, Shader.TileMode.CLAMP));
        c.drawPath(tmp, p);
        p.setShader(null);

        // A far pine forest along the hill's crest line.
        Random r = new Random(5L);
        // Seed 5 gives the same 46 pines, 22..48 px tall, every time the backdrop is baked.
        for (int i = 0; i < 46; i++) {
            float x = r.nextFloat() * W;
            // Each pine's base sits 6 px below the crest line, so the hill hides where it meets
            // the ground.
            drawPine(c, p, x, farY(x) + 6f, r.nextFloat() * 26f + 22f, 0xFF12213F, false);
        }
    }

    private void paintVillage(Canvas c, Paint p) {
        // Pines first so houses draw over any that overlap them.
        for (float[] pine : PINES) {
            float x = pine[0];
            drawPine(c, p, x, midY(x) + 6f, pine[1], 0xFF0C3A2A, true);
        }
        // Houses sit on the mid-hill line, and paintMidHills, which runs later, covers their
        // bottoms.
        for (int i = 0; i < HOUSES.length; i++) {
            float[] house = HOUSES[i];
            drawHouse(c, p, house[0], house[1], house[2], WALLS[i % WALLS.length]);
        }
    }

    private void paintLab(Canvas c, Paint p) {
        float top = LAB_TOP;
        float base = LAB_BASE;
        // Vertical layout: the roof slab runs from top to slabBottom, and the door and walls start
        // 6 px further down.
        float slabBottom = top + SLAB;
        float wallTop = slabBottom + 6f;

        // Side sheds with snow on their roofs.
        p.setColor(0xFFD9DEE5);
        // The sheds reach 20 px below the base and the mid hills cover their bottoms; the snow
        // caps drawn next sit a few pixels above each shed roof.
        c.drawRect(1438f, base - 34f, 1514f, base + 20f, p);
        c.drawRect(1768f, base - 40f, 1882f, base + 20f, p);
        p.setColor(SNOW_WHITE);
        rect.set(1435f, base - 40f, 1516f, base - 31f);
        c.drawRoundRect(rect, 4f, 4f, p);
        rect.set(1766f, base - 46f, 1885f, base - 37f);
        c.drawRoundRect(rect, 4f, 4f, p);

        // Plinth.
        p.setColor(0xFFBFC5CD);
        // The plinth runs from base - 2 to base + 30, ending in the ground the hills cover.
        c.drawRect(1508f, base - 2f, 1774f, base + 30f, p);
        p.setColor(0xFFDCE0E6);
        c.drawRect(1508f, base - 2f, 1774f, base + 1f, p);

        // Roller door with its slats.
        float doorTop = wallTop + 10f;
        // The door is drawn first; the slats, header, rails and fittings drawn after it lie on
        // top.
        p.setShader(new LinearGradient(0f, wallTop, 0f, base, 0xFF8497AB, 0xFF5A6D81, Shader.TileMode.CLAMP));
        c.drawRect(1542f, wallTop, 1744f, base, p);
        p.setShader(null);
        Paint siding = stroke(0x663A4A5C, 1.2f);
        Paint sidingLight = stroke(0x30FFFFFF, 1f);
        // Pairs of a dark and a light line every 6 px make the slats of a roller door.
        for (float y = doorTop + 5f; y < base - 10f; y += 6f) {
            c.drawLine(1542f, y, 1744f, y, siding);
            c.drawLine(1542f, y + 1.6f, 1744f, y + 1.6f, sidingLight);
        }
        // The header is 2 px wider on each side than the door, so it covers the door's top
        // corners.
        p.setShader(new LinearGradient(0f, wallTop, 0f, doorTop, 0xFF6E8093, 0xFF4E5F71, Shader.TileMode.CLAMP));
        c.drawRect(1540f, wallTop, 1746f, doorTop, p);
        p.setShader(null);
        p.setColor(0xFF4A5A6B);
        c.drawRect(1542f, doorTop, 1546f, base, p);
        c.drawRect(1740f, doorTop, 1744f, base, p);
        p.setColor(0xFF46566A);
        c.drawRect(1542f, base - 10f, 1744f, base - 2f, p);
        p.setColor(0xFFA8B2BE);
        c.drawRect(1606f, base - 9f, 1616f, base - 5f, p);
        c.drawRect(1664f, base - 9f, 1674f, base - 5f, p);
        // Padlock.
        rect.set(1636.5f, base - 15f, 1643.5f, base - 8f);
        // A 180 degree arc starting at 180 degrees draws the upper half of a circle, which is the
        // padlock's shackle.
        c.drawArc(rect, 180f, 180f, false, stroke(0xFFB9C0C8, 1.6f));
        p.setColor(0xFFC9A23A);
        rect.set(1635.5f, base - 11f, 1644.5f, base - 3f);
        c.drawRoundRect(rect, 1.5f, 1.5f, p);

        // Wreath with a bow.
        float wreathY = base - 62f;
        // A thick dark ring and a thin brighter ring on the same circle give the wreath depth.
        c.drawCircle(1640f, wreathY, 13f, stroke(0xFF1E7A43, 7f));
        c.drawCircle(1640f, wreathY, 13f, stroke(0xFF2E9A58, 2.5f));
        p.setColor(0xFFE53935);
        for (int i = 0; i < 6; i++) {
            // Six berries at 60 degree steps around the wreath, rotated 0.4 radians off the axis.
            double a = i * Math.PI / 3 + 0.4;
            c.drawCircle((float) Math.cos(a) * 13f + 1640f, (float) Math.sin(a) * 13f + wreathY, 2f, p);
        }
        // Two quadrilaterals meeting at the centre form the bow's loops, and the circle after them
        // is its knot.
        quad(c, p, 1640f, wreathY + 12f, 1632f, wreathY + 7f, 1632f, wreathY + 17f, 1640f, wreathY + 13f);
        quad(c, p, 1640f, wreathY + 12f, 1648f, wreathY + 7f, 1648f, wreathY + 17f, 1640f, wreathY + 13f);
        c.drawCircle(1640f, wreathY + 12.5f, 2.4f, p);

        // Shadow under the eave.
        p.setShader(new LinearGradient(0f, wallTop, 0f, wallTop + 22f, 0x55000000, 0, Shader.TileMode.CLAMP));
        c.drawRect(1542f, wallTop, 1744f, wallTop + 22f, p);
        p.setShader(null);
        p.setColor(0xFF2F5E8C);
        // A blue band between the roof slab and the door top, drawn over the eave shadow's top
        // edge.
        c.drawRect(1538f, slabBottom, 1748f, wallTop, p);

        // Side walls.
        p.setShader(new LinearGradient(1512f, 0f, 1538f, 0f, 0xFFDCE1E7, 0xFFF2F4F7, Shader.TileMode.CLAMP));
        c.drawRect(1512f, slabBottom, 1538f, base, p);
        p.setShader(new LinearGradient(1748f, 0f, 1770f, 0f, 0xFFF2F4F7, 0xFFD5DAE1, Shader.TileMode.CLAMP));
        c.drawRect(1748f, slabBottom, 1770f, base, p);
        p.setShader(null);
        // Thin blue posts frame the door between the side walls.
        p.setColor(0xFF3F74A8);
        c.drawRect(1538f, slabBottom, 1542f, base, p);
        c.drawRect(1744f, slabBottom, 1748f, base, p);
        // A faint dark strip on the left wall, where it meets the shed.
        p.setColor(0x22000000);
        c.drawRect(1512f, base - 70f, 1520f, base, p);

        // Roof slab, its snow cover and the drifts along it.
        p.setShader(new LinearGradient(0f, top, 0f, slabBottom, 0xFFF4F6F9, 0xFFD7DCE3, Shader.TileMode.CLAMP));
        c.drawRect(LAB_X, top, LAB_X + LAB_W, slabBottom, p);
        p.setShader(null);
        p.setColor(0xFFB9C0CA);
        c.drawRect(LAB_X, slabBottom - 3f, LAB_X + LAB_W, slabBottom, p);
        p.setColor(SNOW_WHITE);
        // The snow cover overhangs the slab by 6 px on each side.
        rect.set(1484f, top - 9f, 1796f, top + 4f);
        c.drawRoundRect(rect, 5f, 5f, p);
        // Seven drifts spaced 44 px apart, with radii cycling 5, 6, 7.
        for (int i = 0; i < 7; i++) {
            c.drawCircle(1508f + i * 44f, top + 3f, i % 3 + 5f, p);
        }

        // Two hanging lamps with their pools of light.
        for (int i = 0; i < 2; i++) {
            // One lamp near each end of the door.
            float lx = i == 0 ? 1564f : 1722f;
            float lampTop = wallTop + 4f;
            float glowY = lampTop + 18f;
            // The light pool is painted first, so the cord and shade sit on top of it.
            p.setShader(new RadialGradient(lx, glowY, 46f, 0x88FFE9B8, 0x00FFE9B8, Shader.TileMode.CLAMP));
            c.drawCircle(lx, glowY, 46f, p);
            p.setShader(null);
            p.setColor(0xFF6B7078);
            float shadeTop = lampTop + 6f;
            c.drawRect(lx - 0.8f, slabBottom, lx + 0.8f, shadeTop, p);
            p.setColor(0xFFFFFBF0);
            rect.set(lx - 7f, shadeTop, lx + 7f, lampTop + 24f);
            c.drawRoundRect(rect, 3f, 3f, p);
        }

        // The hanging board over the door.
        float boardTop = wallTop + 6f;
        p.setColor(0xFF8A9099);
        c.drawRect(1604f, wallTop, 1605.5f, boardTop, p);
        c.drawRect(1682.5f, wallTop, 1684f, boardTop, p);
        p.setColor(0xFF0B0C0F);
        rect.set(1586f, boardTop, 1702f, boardTop + 34f);
        c.drawRoundRect(rect, 3f, 3f, p);
        c.drawRoundRect(rect, 3f, 3f, stroke(0xFF2C3036, 1.5f));
        // Metrics are read once for the board text's baseline below.
        boardText.getFontMetrics(fm);
        float boardMid = boardTop + 17f;
        // Subtracting half of ascent + descent puts the text's visual middle on boardMid;
        // drawCentered uses the same rule.
        float baseline = boardMid - (fm.ascent + fm.descent) / 2f;
        // Branded, the board shows a small logo and a word starting at a fixed x; otherwise a word
        // is centred on 1644, the middle of the board (1586..1702).
        if (branding) {
            if (pscretnLogo != null) {
                rect.set(1594f, boardMid - 10f, 1614f, boardMid + 10f);
                c.drawBitmap(pscretnLogo, null, rect, bitmapPaint);
            }
            c.drawText("KESTREL", 1619f, baseline, boardText);
        } else {
            c.drawText("NOEL", 1644f - boardText.measureText("NOEL") / 2f, baseline, boardText);
        }

        // The big sign on the roof.
        float signBottom = top - 22f;
        // The sign runs from signY0 down to 22 px above the roof.
        float signMid = (signY0 + signBottom) / 2f;
        // A soft amber glow behind the sign reaches 80% of the sign's width.
        p.setShader(new RadialGradient(1640f, signMid, signW * 0.8f, 0x30F5AA1F, 0x00F5AA1F, Shader.TileMode.CLAMP));
        c.drawCircle(1640f, signMid, signW * 0.8f, p);
        p.setShader(null);
        p.setColor(0xFF2A3140);
        float postBottom = top - 6f;
        // Two posts, 24 to 28 px in from each end, hold the sign above the roof.
        c.drawRect(signX0 + 24f, signBottom, signX0 + 28f, postBottom, p);
        c.drawRect(signX0 + signW - 28f, signBottom, signW + signX0 - 24f, postBottom, p);
        p.setColor(0xFF0A0D12);
        rect.set(signX0, signY0, signW + signX0, signBottom);
        c.drawRoundRect(rect, 8f, 8f, p);
        c.drawRoundRect(rect, 8f, 8f, stroke(0x33FFFFFF, 1.5f));
        // A thin amber-mint-blue stripe along the bottom of the sign.
        p.setShader(new LinearGradient(signX0, 0f, signX0 + signW, 0f,
            new int[] {AMBER, MINT, BLUE}, null, Shader.TileMode.CLAMP));
        c.drawRect(signX0 + 8f, signBottom - 4f, signW + signX0 - 8f, signBottom - 2f, p);
        p.setShader(null);
        if (branding) {
            if (trilitLogo != null) {
                float logoX = signX0 + 18f;
                // The logo is a 46 px square just left of centre, nudged 1 px up; signW keeps room
                // for it in both modes.
                rect.set(logoX, signMid - 23f - 1f, logoX + 46f, signMid + 23f - 1f);
                c.drawBitmap(trilitLogo, null, rect, bitmapPaint);
            }
            // The text starts after an 18 px margin, the 46 px logo and a 12 px gap, which are the
            // 76 px counted in signW.
            float textX = signX0 + 18f + 46f + 12f;
            c.drawText("BRIGHTFORGE", textX, signY0 + 31f, signTitle);
            c.drawText("R&D LAB", textX, signY0 + 59f, signSub);
        } else {
            // Unbranded lines are centred on 1640 instead of starting after a logo.
            c.drawText("MERRY", 1640f - signTitle.measureText("MERRY") / 2f, signY0 + 31f, signTitle);
            c.drawText("CHRISTMAS", 1640f - signSub.measureText("CHRISTMAS") / 2f, signY0 + 59f, signSub);
        }
        p.setColor(SNOW_WHITE);
        // A snow cap along the sign's top edge.
        rect.set(signX0 + 4f, signY0 - 5f, signX0 + signW - 4f, signY0 + 2f);
        c.drawRoundRect(rect, 4f, 4f, p);

        // Stage light heads.
        for (int i = 0; i < headX.length; i++) {
            // Each stage head is a yoke (base and two arms) with a round lens; drawLabLights puts
            // beams and glows at the same points.
            float hx = headX[i];
            float hy = headY[i];
            p.setColor(0xFF2A3140);
            c.drawRect(hx - 9f, hy + 6f, hx + 9f, hy + 12f, p);
            c.drawRect(hx - 8f, hy - 2f, hx - 5f, hy + 6f, p);
            c.drawRect(hx + 5f, hy - 2f, hx + 8f, hy + 6f, p);
            p.setColor(0xFF161B24);
            c.drawCircle(hx, hy, 7f, p);
        }
    }

    /**
     * The closing points at y 800 lie below the ground's top, so paintGround covers them.
     */
    private void paintMidHills(Canvas c, Paint p) {
        tmp.reset();
        tmp.moveTo(0f, 800f);
        for (float x = 0; x <= W; x += 20f) tmp.lineTo(x, midY(x));
        tmp.lineTo(W, 800f);
        tmp.close();
        p.setShader(new LinearGradient(0f, 630f, 0f, 760f, 0xFFA9BAD8, 0xFF7D90B5, Shader.TileMode.CLAMP));
        c.drawPath(tmp, p);
        p.setShader(null);
    }

    /**
     * The snow ground rises to about 696..728 along x and fills to the bottom edge.
     */
    private void paintGround(Canvas c, Paint p) {
        tmp.reset();
        tmp.moveTo(0f, H);
        for (float x = 0; x <= W; x += 20f) tmp.lineTo(x, frontY(x));
        tmp.lineTo(W, H);
        tmp.close();
        p.setShader(new LinearGradient(0f, 700f, 0f, H, 0xFFE4ECF7, 0xFFA9BAD6, Shader.TileMode.CLAMP));
        c.drawPath(tmp, p);
        p.setShader(null);
    }

    private void paintTree(Canvas c, Paint p) {
        // Ground shadow and warm light pool at the foot of the tree.
        p.setColor(SHADOW);
        // The oval shadow is wider than the tree's base and spans the ground around the trunk.
        rect.set(660f, 746f, 1280f, 780f);
        c.drawOval(rect, p);
        p.setColor(0xFFFFFFFF);
        // Squashing the canvas vertically to 0.16 turns a 420 px circle into an 840 px wide, about
        // 134 px tall ellipse, a pool of light on the ground.
        c.save();
        c.translate(CX, 766f);
        c.scale(1f, 0.16f);
        p.setShader(new RadialGradient(0f, 0f, 420f,
            new int[] {0x66FFC35A, 0x22FFC35A, 0x00FFC35A}, new float[] {0f, 0.5f, 1f},
            Shader.TileMode.CLAMP));
        c.drawCircle(0f, 0f, 420f, p);
        c.restore();
        // Trunk.
        p.setShader(new LinearGradient(936f, 0f, 984f, 0f, 0xFF3A2214, 0xFF6B4226, Shader.TileMode.CLAMP));
        c.drawRect(936f, 730f, 984f, 770f, p);
        p.setShader(null);

        // The fill runs dark on the left to bright on the right, so the tree looks lit from the
        // right.
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fill.setShader(new LinearGradient(670f, 0f, 1250f, 0f,
            new int[] {0xFF022A18, 0xFF07563A, 0xFF0D7A4E, 0xFF19A469},
            new float[] {0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        // The needle's colour and alpha are set for each needle.
        Paint needle = stroke(0, 2f);
        Paint tierShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // A pale stroke traces each tier's scalloped lower edge, as snow along the boughs.
        Paint rim = stroke(0xD8EEF4FB, 6f);
        Paint snowTip = antiAliasPaint();
        snowTip.setColor(0xF0F4F8FC);
        Paint bead = antiAliasPaint();
        Path outline = new Path();
        Path scallop = new Path();
        // One seeded stream feeds both the needles and the ornaments in a fixed order, so changing
        // any count or draw order changes everything drawn after it.
        Random r = new Random(42L);

        // Tiers from the bottom up, so each upper tier overlaps the one below.
        for (int i = TIER_COUNT - 1; i >= 0; i--) {
            // Tiers are drawn bottom-up, so each tier's flat top is hidden by the tier above.
            float top = TIER_TOP[i], bottom = TIER_BOTTOM[i], hw = TIER_HW[i];
            float span = bottom - top;
            // Filling the outline, then clipping to it, keeps the needles and shadow inside this
            // tier.
            tierPath(outline, i);
            c.drawPath(outline, fill);

            c.save();
            c.clipPath(outline);
            // Lower tiers get more needles: 90 on the top tier, up to 222 on the bottom one.
            int needles = i * 22 + 90;
            for (int n = 0; n < needles; n++) {
                // Needles start from 12% to 102% of the way down the tier, so some hang into the
                // scallops.
                float y = top + (r.nextFloat() * 0.9f + 0.12f) * span;
                // x is drawn within the tree's width at that height.
                float x = (r.nextFloat() * 2f - 1f) * envAt(y) + CX;
                // Needles on the left slope down to the left and those on the right down to the
                // right.
                float dir = x < CX ? -1f : 1f;
                float len = r.nextFloat() * 14f + 10f;
                // Needles grow brighter toward the right, with some random jitter, and take an
                // alpha of 70..159.
                needle.setColor(alpha(mix(0xFF0A4A30, 0xFF2BC07E,
                    Math.max(0f, Math.min(1f, (x - 670f) / 580f * 0.85f + r.nextFloat() * 0.25f))),
                    r.nextInt(90) + 70));
                c.drawLine(x, y, x + dir * len * 0.55f, y + len, needle);
            }
            if (i > 0) {
                // Shadow cast by the tier above.
                float above = TIER_BOTTOM[i - 1];
                // The shadow starts dark 10 px above the upper tier's bottom edge and fades out 40
                // px below it, drawn while this tier is still clipped.
                float shadowEnd = above + 40f;
                tierShadow.setShader(new LinearGradient(0f, above - 10f, 0f, shadowEnd, 0x99000000, 0,
                    Shader.TileMode.CLAMP));
                c.drawRect(CX - hw - 20f, above - 30f, hw + CX + 20f, shadowEnd, tierShadow);
            }
            // Ends the clip; the rim, snow tips and beads are drawn unclipped so they can overhang
            // the edge.
            c.restore();

            scallopPath(scallop, i);
            c.drawPath(scallop, rim);
            // Snow tips sit under each scallop's midpoint, at bottom + 6..14, near the lowest
            // point of the 8 px dip.
            int count = scallops(i);
            float step = hw * 2f / count;
            for (int s = 0; s < count; s++) {
                float sx = CX - hw + s * step + step / 2f;
                rect.set(sx - 9f, bottom + 6f, sx + 9f, bottom + 14f);
                c.drawOval(rect, snowTip);
            }

            // The top tier gets no bead garland.
            if (i >= 1) {
                // A bead garland draped across the tier.
                float y0 = top + 0.52f * span;
                // The garland runs from 52% down on the left to 64% down on the right, sagging
                // through a control point below the tier's bottom.
                float y1 = top + 0.64f * span;
                float x0 = CX - envAt(y0) * 0.82f;
                float x1 = envAt(y1) * 0.82f + CX;
                float midX = CX - hw * 0.05f;
                float midYPos = bottom + span * 0.08f;
                // Bead count is the length of the two control legs over 11, a slightly generous
                // estimate of the curve's length, so beads are spaced at most about 11 px apart.
                int beads = (int) ((dist(x0, y0, midX, midYPos) + dist(midX, midYPos, x1, y1)) / 11f);
                for (int b = 0; b <= beads; b++) {
                    float t = (float) b / beads;
                    float bx = quad(x0, midX, x1, t);
                    float by = quad(y0, midYPos, y1, t);
                    // Beads that would fall outside 93% of the tree's width are skipped, so the
                    // garland never hangs past the silhouette.
                    if (Math.abs(bx - CX) <= envAt(by) * 0.93f) {
                        bead.setShader(new RadialGradient(bx - 1f, by - 1f, 4.5f, 0xFFFFE6A6, 0xFFC98A1A,
                            Shader.TileMode.CLAMP));
                        c.drawCircle(bx, by, 3.4f, bead);
                    }
                }
            }
        }

        // Ornaments, spaced apart and a few more per tier going down.
        float[] ox = new float[80];
        // Positions of all placed ornaments, used to keep new ones apart; 80 is also the overall
        // cap.
        float[] oy = new float[80];
        int placed = 0;
        for (int tier = 0; tier < TIER_COUNT; tier++) {
            float from;
            float pad;
            // The top tier's ornaments start 45% down its own height; each lower tier starts 22 px
            // below the bottom of the tier above, clear of that tier's scallops and shadow.
            if (tier == 0) {
                from = TIER_TOP[0];
                pad = (TIER_BOTTOM[0] - from) * 0.45f;
            } else {
                from = TIER_BOTTOM[tier - 1];
                pad = 22f;
            }
            float lo = from + pad;
            // Stops 2 px above the tier's bottom edge.
            float hi = TIER_BOTTOM[tier] - 2f;
            // Tiers want 2 up to 8 ornaments, top to bottom.
            int want = tier + 2;
            int tries = 0;
            // Each tier gives up after 80 tries, so a crowded tier ends with fewer ornaments than
            // it wants.
            while (want > 0 && tries < 80 && placed < 80) {
                tries++;
                float y = lo + r.nextFloat() * (hi - lo);
                float x = (r.nextFloat() * 2f - 1f) * envAt(y) * 0.78f + CX;
                boolean crowded = false;
                for (int k = 0; k < placed; k++) {
                    float dx = ox[k] - x;
                    float dy = oy[k] - y;
                    // 900 is 30 squared: ornaments closer than 30 px to an earlier one are
                    // rejected.
                    if (dx * dx + dy * dy < 900f) {
                        crowded = true;
                        break;
                    }
                }
                if (crowded) continue;
                ox[placed] = x;
                oy[placed] = y;
                placed++;
                want--;
                // Roughly 2 in 10 ornaments are stars, 1 in 10 are striped baubles and the rest
                // are plain baubles.
                int kind = r.nextInt(10);
                if (kind < 2) {
                    drawOrnamentStar(c, p, x, y, r.nextFloat() * 3f + 10f);
                } else {
                    float radius = r.nextFloat() * 6f + 9f;
                    // The colour is chosen by the running count, so the colours cycle through
                    // BAUBLES in placement order.
                    drawBauble(c, p, x, y, radius, BAUBLES[placed % BAUBLES.length], kind == 9);
                }
            }
        }
    }

    /**
     * Draws a hanging ball: a short thread, a shaded sphere, optional white stripes, a highlight
     * and a gold cap.
     */
    private void drawBauble(Canvas c, Paint p, float x, float y, float radius, int color, boolean striped) {
        float capBottom = y - radius;
        float capTop = capBottom - 3f;
        // The thread runs from the cap top up 7 more pixels.
        c.drawLine(x, capTop, x, capBottom - 10f, stroke(0xAAE0B04A, 1.2f));
        p.setColor(0xFFFFFFFF);
        // The gradient's light centre sits up and to the left of the ball; its stops go from a
        // whitened tint through the colour to a 45% darkened rim.
        p.setShader(new RadialGradient(x - 0.35f * radius, y - 0.4f * radius, radius * 1.5f,
            new int[] {mix(color, 0xFFFFFFFF, 0.55f), color, shade(color, 0.45f)}, new float[] {0f, 0.45f, 1f},
            Shader.TileMode.CLAMP));
        c.drawCircle(x, y, radius, p);
        p.setShader(null);
        // The stripes are clipped to the ball's circle, so the bands follow its outline.
        if (striped) {
            c.save();
            tmp.reset();
            tmp.addCircle(x, y, radius, Path.Direction.CW);
            c.clipPath(tmp);
            p.setColor(0xB8FFFFFF);
            float left = x - radius;
            float right = x + radius;
            c.drawRect(left, y - 2f, right, y + 1.5f, p);
            float band = y + radius * 0.45f;
            c.drawRect(left, band, right, band + 2.5f, p);
            c.restore();
        }
        // Highlight and cap.
        p.setColor(0xB0FFFFFF);
        float capHalf = 0.3f * radius;
        // A small oval highlight in the upper left, under the cap.
        rect.set(x - radius * 0.55f, y - 0.62f * radius, x - 0.1f * radius, y - capHalf);
        c.drawOval(rect, p);
        p.setColor(0xFFE0B04A);
        // The cap is 0.6 of the radius wide and overlaps the top of the ball by 1.5 px.
        c.drawRect(x - capHalf, capTop, x + capHalf, capBottom + 1.5f, p);
    }

    private void drawOrnamentStar(Canvas c, Paint p, float x, float y, float size) {
        tmp.reset();
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5 - Math.PI / 2;
            // Notches sit at 45% of the point radius, sharper than the tree-top star.
            double r = i % 2 == 0 ? size : 0.45f * size;
            float px = (float) (Math.cos(a) * r) + x;
            float py = (float) (Math.sin(a) * r) + y;
            if (i == 0) {
                tmp.moveTo(px, py);
            } else {
                tmp.lineTo(px, py);
            }
        }
        tmp.close();
        p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(0f, y - size, 0f, y + size, 0xFFFFF0B8, 0xFFD9901A, Shader.TileMode.CLAMP));
        c.drawPath(tmp, p);
        p.setShader(null);
    }

    /**
     * Number of scallops along a tier's lower edge, at least 4: tier 0 (half-width 76) gives
     * round(2.2), raised to 4, and tier 6 (half-width 280) gives 8.
     */
    private static int scallops(int tier) {
        return Math.max(4, Math.round(TIER_HW[tier] / 34f));
    }

    /**
     * Builds a tier outline: down the left side on a quadratic, across the bottom as scallops,
     * then back up the right side; ENVELOPE was traced from the same side curves.
     */
    private static void tierPath(Path path, int tier) {
        float top = TIER_TOP[tier];
        float bottom = TIER_BOTTOM[tier];
        float hw = TIER_HW[tier];
        float topW = TIER_TOPW[tier];
        float mid = (hw - topW) * 0.3f + topW;
        // The side curve's control point is 75% of the way down the tier, matching the static
        // envelope.
        float bend = (bottom - top) * 0.75f + top;
        int count = scallops(tier);
        float step = hw * 2f / count;
        path.reset();
        path.moveTo(CX - topW, top);
        float left = CX - hw;
        path.quadTo(CX - mid, bend, left, bottom);
        for (int i = 0; i < count; i++) {
            float sx = i * step + left;
            // Each scallop's control point is 16 px below the edge, so each arc dips 8 px at its
            // middle.
            path.quadTo(step / 2f + sx, 16f + bottom, sx + step, bottom);
        }
        // close() adds a straight top edge, which the tier above hides.
        path.quadTo(mid + CX, bend, topW + CX, top);
        path.close();
    }

    /**
     * Only the scalloped bottom edge, as an open path, for the snow rim stroke.
     */
    private static void scallopPath(Path path, int tier) {
        float bottom = TIER_BOTTOM[tier];
        float hw = TIER_HW[tier];
        int count = scallops(tier);
        float step = hw * 2f / count;
        path.reset();
        float left = CX - hw;
        path.moveTo(left, bottom);
        for (int i = 0; i < count; i++) {
            float sx = i * step + left;
            path.quadTo(step / 2f + sx, 16f + bottom, sx + step, bottom);
        }
    }

    /**
     * Presents stand on GROUND_Y and are drawn with a darker base gradient, a wider lid, a
     * vertical and a horizontal ribbon, and a bow.
     */
    private void paintPresents(Canvas c, Paint p) {
        Paint bow = stroke(0, 5f);
        for (int i = 0; i < PRESENTS.length; i++) {
            float[] present = PRESENTS[i];
            float x = present[0];
            float w = present[1];
            float h = present[2];
            int box = PRESENT_COLORS[i][0];
            int ribbon = PRESENT_COLORS[i][1];
            // Every present's bottom is GROUND_Y, and it rises h pixels from there.
            float top = GROUND_Y - h;
            p.setColor(0xFFFFFFFF);
            p.setShader(new LinearGradient(0f, top, 0f, GROUND_Y, box, shade(box, 0.7f), Shader.TileMode.CLAMP));
            float right = x + w;
            float mid = x + w / 2f;
            // The body starts 10 px below the top, under the lid.
            c.drawRect(x, top + 10f, right, GROUND_Y, p);
            p.setShader(null);
            // Lid.
            p.setColor(shade(box, 0.85f));
            float lidBottom = top + 13f;
            // The lid is 13 px tall and overhangs 4 px on each side.
            c.drawRect(x - 4f, top, right + 4f, lidBottom, p);
            // Ribbons and bow.
            p.setColor(ribbon);
            c.drawRect(mid - 6f, top, mid + 6f, GROUND_Y, p);
            // The horizontal ribbon sits 45% of the way down the body below the lid.
            float band = lidBottom + (h - 13f) * 0.45f;
            c.drawRect(x, band - 5f, right, band + 5f, p);
            bow.setColor(ribbon);
            // Two stroked ovals meeting above the centre ribbon form the bow loops.
            rect.set(mid - 22f, top - 15f, mid - 2f, top + 1f);
            c.drawOval(rect, bow);
            rect.set(mid + 2f, top - 15f, 22f + mid, top + 1f);
            c.drawOval(rect, bow);
            c.drawCircle(mid, top - 2f, 5f, p);
        }
    }

    private void paintSnowman(Canvas c, Paint p) {
        p.setColor(SHADOW);
        rect.set(508f, 758f, 700f, 784f);
        c.drawOval(rect, p);
        // Body balls: [0]=centre y, [1]=radius, from the bottom up.
        float[][] balls = {{714f, 60f}, {622f, 44f}, {554f, 31f}};
        // A translucent blue outline separates each white ball from the snow behind it.
        Paint outline = stroke(0xA0506A92, 2.5f);
        for (int i = 0; i < 3; i++) {
            float[] ball = balls[i];
            // Before each upper ball, a soft oval is drawn where its bottom sits on the ball
            // below, so the upper ball then covers half of it.
            if (i > 0) {
                // Contact shadow on the ball below.
                p.setShader(null);
                p.setColor(0x403A4F7A);
                float r = ball[1];
                float cy = ball[0];
                rect.set(600f - r * 0.95f, cy + r - 9f, 600f + 0.95f * r, cy + r + 9f);
                c.drawOval(rect, p);
            }
            p.setColor(0xFFFFFFFF);
            float r = ball[1];
            // Each ball's highlight is offset up and to the right, darkening to blue-grey at the
            // rim.
            p.setShader(new RadialGradient(600f + 0.3f * r, ball[0] - 0.35f * r, r * 1.2f,
                new int[] {0xFFFFFFFF, 0xFFEEF3FA, 0xFF9FB1D1}, new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(600f, ball[0], ball[1], p);
            c.drawCircle(600f, ball[0], ball[1], outline);
        }
        p.setShader(null);
        // Stick arms.
        Paint arm = stroke(0xFF5A3A22, 5f);
        // Each arm is two strokes: the main stick and a small twig.
        c.drawLine(562f, 612f, 500f, 567f, arm);
        c.drawLine(518f, 580f, 504f, 550f, arm);
        c.drawLine(638f, 612f, 700f, 572f, arm);
        c.drawLine(684f, 582f, 704f, 558f, arm);
        // Scarf.
        p.setColor(RED);
        rect.set(564f, 576f, 636f, 592f);
        c.drawRoundRect(rect, 8f, 8f, p);
        rect.set(610f, 584f, 626f, 636f);
        c.drawRoundRect(rect, 6f, 6f, p);
        p.setColor(0xFFFFFFFF);
        c.drawRect(610f, 616f, 626f, 620f, p);
        c.drawRect(610f, 626f, 626f, 630f, p);
        // Top hat with a band and holly.
        p.setColor(0xFF111113);
        rect.set(560f, 524f, 640f, 532f);
        c.drawRoundRect(rect, 4f, 4f, p);
        c.drawRect(573f, 476f, 627f, 528f, p);
        p.setColor(GREEN);
        c.drawRect(573f, 514f, 627f, 523f, p);
        p.setColor(RED);
        c.drawCircle(616f, 510f, 4f, p);
        c.drawCircle(622f, 514f, 4f, p);
        // Eyes, smile and buttons.
        p.setColor(0xFF1A1A1F);
        c.drawCircle(589f, 548f, 4f, p);
        c.drawCircle(611f, 548f, 4f, p);
        for (int k = -2; k <= 2; k++) {
            c.drawCircle(k * 7f + 600f, 562f + (2 - Math.abs(k)) * 2.5f, 2.2f, p);
        }
        for (int k = 0; k < 3; k++) {
            c.drawCircle(600f, k * 22f + 600f, 4.5f, p);
        }
        // Carrot nose.
        p.setColor(0xFFFF8A3D);
        tmp.reset();
        tmp.moveTo(598f, 553f);
        tmp.lineTo(630f, 558f);
        tmp.lineTo(598f, 561f);
        tmp.close();
        c.drawPath(tmp, p);
    }

    /**
     * Only in launcher mode: the bottom strip fades from clear to near-black, down to the bottom
     * edge.
     */
    private void paintVignette(Canvas c, Paint p) {
        // Darken the bottom of the scene.
        p.setShader(new LinearGradient(0f, 776f, 0f, H,
            new int[] {0x00050608, 0x99050608, 0xEE050608}, new float[] {0f, 0.4f, 1f},
            Shader.TileMode.CLAMP));
        c.drawRect(0f, 776f, W, H, p);
        p.setShader(null);
    }

    /**
     * The brand block in the top-left corner; the small logo is placed right after the measured
     * subtitle.
     */
    private void paintBrand(Canvas c) {
        float x = 64, y = 96;
        if (trilitLogo != null) {
            rect.set(x, y, x + 58, y + 58);
            c.drawBitmap(trilitLogo, null, rect, bitmapPaint);
        }
        c.drawText("Brightforge", x + 70, y + 26, brand);
        c.drawText("a kestrel brand", x + 71, y + 52, brandSub);
        if (pscretnLogo != null) {
            // The small logo starts 8 px after the end of the subtitle text.
            float lx = brandSub.measureText("a kestrel brand") + x + 71 + 8f;
            rect.set(lx, y + 35, 20f + lx, y + 55);
            c.drawBitmap(pscretnLogo, null, rect, bitmapPaint);
        }
    }

    // ---------- buildings ----------

    private void drawHouse(Canvas c, Paint p, float x, float width, float height, int wall) {
        float mid = x + width / 2f;
        // Houses sit 10 px below the mid-hill line under their centre, so the hills painted later
        // hide their bottoms.
        float baseY = midY(mid) + 10f;
        float wallTop = baseY - height;
        float roofH = height * 0.6f;
        // The chimney stands two thirds of the way across, drawn first so the roof covers its
        // base.
        float chimX = x + 0.66f * width;

        // Chimney with snow on it.
        p.setShader(null);
        p.setColor(shade(wall, 0.8f));
        // The chimney rises from a quarter of the roof height to 80% of it above the walls.
        float chimTop = wallTop - 0.8f * roofH;
        c.drawRect(chimX, chimTop, chimX + 16f, wallTop - 0.25f * roofH, p);
        p.setColor(SNOW_WHITE);
        rect.set(chimX - 3f, chimTop - 6f, chimX + 19f, chimTop + 1f);
        c.drawRoundRect(rect, 3f, 3f, p);

        p.setColor(wall);
        float right = x + width;
        // The walls are drawn after the chimney and before the roof.
        c.drawRect(x, wallTop, right, baseY, p);

        // Snowy roof and its eave.
        tmp.reset();
        float eaveLeft = x - 10f;
        float eaveY = wallTop + 3f;
        tmp.moveTo(eaveLeft, eaveY);
        tmp.lineTo(mid, wallTop - roofH);
        float eaveRight = right + 10f;
        tmp.lineTo(eaveRight, eaveY);
        tmp.close();
        p.setColor(SNOW_WHITE);
        c.drawPath(tmp, p);
        p.setColor(0xFF1C1822);
        // A dark strip under the eave, slightly narrower than the roof's overhang.
        c.drawRect(eaveLeft + 4f, eaveY, eaveRight - 4f, wallTop + 8f, p);

        // Lit windows; wide houses also get a door.
        float winTop = wallTop + height * 0.3f;
        // Houses at least 115 px wide (the 120 and 128 px ones) set their windows further apart
        // and get a door with a small wreath.
        boolean wide = width >= 115f;
        float[] winX = wide ? new float[] {x + 0.22f * width, x + 0.78f * width}
            : new float[] {x + 0.3f * width, x + 0.7f * width};
        for (float wx : winX) {
            float glowY = winTop + 11f;
            // Each window has a warm glow drawn before the pane, and a cross of dark glazing bars
            // drawn after it.
            p.setShader(new RadialGradient(wx, glowY, 46f, 0x66FFC35A, 0x00FFC35A, Shader.TileMode.CLAMP));
            c.drawCircle(wx, glowY, 46f, p);
            p.setShader(null);
            p.setColor(AMBER2);
            float left = wx - 9f;
            float winRight = wx + 9f;
            float winBottom = winTop + 22f;
            c.drawRect(left, winTop, winRight, winBottom, p);
            p.setColor(0xFF3A2A1E);
            c.drawRect(wx - 1f, winTop, wx + 1f, winBottom, p);
            c.drawRect(left, glowY - 1f, winRight, glowY + 1f, p);
        }
        // The door, 22 px wide, sits in the middle of the wall.
        if (wide) {
            p.setColor(0xFF2A1812);
            c.drawRect(mid - 11f, baseY - 44f, mid + 11f, baseY - 8f, p);
            c.drawCircle(mid, baseY - 30f, 6f, stroke(0xFF1E8C4E, 3.5f));
            p.setColor(RED);
            c.drawCircle(mid, baseY - 24f, 2.2f, p);
        }
    }

    private void drawPine(Canvas c, Paint p, float x, float baseY, float h, int color, boolean snowCap) {
        p.setShader(null);
        p.setColor(color);
        // Three stacked triangles: each layer moves down a quarter of the height and widens from
        // 0.18 to 0.34 of the height on each side; the last layer's base lands exactly on baseY.
        for (int t = 0; t < 3; t++) {
            float layer = t;
            float drop = layer * h * 0.25f;
            float layerBase = baseY - 0.5f * h + drop;
            float halfW = (layer * 0.08f + 0.18f) * h;
            tmp.reset();
            tmp.moveTo(x, baseY - h + drop);
            tmp.lineTo(x - halfW, layerBase);
            tmp.lineTo(halfW + x, layerBase);
            tmp.close();
            c.drawPath(tmp, p);
        }
        // The snow cap covers the top 18% of the pine.
        if (snowCap) {
            p.setColor(0xDDEFF4FA);
            tmp.reset();
            tmp.moveTo(x, baseY - h);
            float capHalf = 0.07f * h;
            float capY = baseY - h * 0.82f;
            tmp.lineTo(x - capHalf, capY);
            tmp.lineTo(x + capHalf, capY);
            tmp.close();
            c.drawPath(tmp, p);
        }
    }

    // ---------- live animation ----------

    @Override
    protected void onDraw(Canvas canvas) {
        // One uptime reading drives both the snow step and every time-based animation in this
        // frame.
        long now = SystemClock.uptimeMillis();
        // The time step is 0 on the first frame and capped at 0.1 s, so snow does not jump after a
        // long gap between frames.
        float dt = lastFrame == 0 ? 0f : Math.min((now - lastFrame) / 1000f, 0.1f);
        lastFrame = now;
        // Seconds since the view was built; every cycle (cues, spotlight, sleigh, tree patterns)
        // is derived from this.
        float time = (now - startTime) / 1000f;

        // Texts are refreshed before drawing, so this frame shows the current second.
        updateTexts();

        // Without a backdrop, such as before the first size change, only the background colour is
        // drawn.
        if (backdrop != null) canvas.drawBitmap(backdrop, null, backdropDst, bitmapPaint);
        else canvas.drawColor(BG);

        // The backdrop was drawn in pixels; everything after this is drawn in design coordinates.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        // Back-to-front order: sky stars, lab show and sleigh, then the tree, snow, top garland
        // and finally the text panels.
        drawStars(canvas, time);
        drawLabLights(canvas, time);
        drawSleigh(canvas, time);
        drawTreeGlow(canvas, time);
        drawTreeLights(canvas, time);
        drawTreeStar(canvas, time);
        drawSnow(canvas, dt, time);
        drawGarland(canvas, time);
        drawCountdown(canvas, time);
        drawClock(canvas);
        if (branding) drawSpotlight(canvas, time);

        canvas.restore();
        // Schedules the next frame; the animation runs as long as the view keeps being drawn.
        postInvalidateDelayed(reduced ? REDUCED_FRAME_MS : FRAME_MS);
    }

    /** Refreshes the clock and countdown texts once per wall-clock second. */
    private void updateTexts() {
        // Everything below runs at most once per wall-clock second.
        long ms = System.currentTimeMillis();
        long sec = ms / 1000L;
        if (sec == shownSecond) return;
        shownSecond = sec;

        // The default zone is read every second, so a time zone change shows without restarting.
        TimeZone zone = TimeZone.getDefault();
        fmtTime.setTimeZone(zone);
        fmtTime24.setTimeZone(zone);
        fmtAmPm.setTimeZone(zone);
        fmtDate.setTimeZone(zone);

        Date now = new Date(ms);
        timeText = (clock24 ? fmtTime24 : fmtTime).format(now);
        ampmText = clock24 ? "" : fmtAmPm.format(now).toUpperCase(Locale.ENGLISH);
        ampmWidth = clock24 ? 0f : ampm.measureText(ampmText) + 8f;
        dateText = fmtDate.format(now);

        Calendar cal = Calendar.getInstance(zone);
        cal.setTimeInMillis(ms);
        int year = cal.get(Calendar.YEAR);
        // On Christmas Day only the overline changes; the countdown values are left alone because
        // drawCountdown shows the greeting.
        christmasDay = cal.get(Calendar.MONTH) == Calendar.DECEMBER && cal.get(Calendar.DAY_OF_MONTH) == 25;

        if (christmasDay) {
            overlineText = "25 DECEMBER " + year;
            return;
        }

        Calendar target = Calendar.getInstance(zone);
        target.clear();
        target.set(year, Calendar.DECEMBER, 25, 0, 0, 0);
        // Only 26 to 31 December reach this point after the target, so the countdown moves to the
        // next year's Christmas.
        if (!cal.before(target)) target.set(Calendar.YEAR, year + 1);

        // Rounding up to whole seconds keeps 24 December 23:59:59.200 at 00:00:01 rather than 0.
        long totalSeconds = (target.getTimeInMillis() - ms + 999) / 1000;
        // Worked example: at noon on 20 December, 388800 seconds remain, which splits into 4 days,
        // 12 hours, 00 minutes and 00 seconds.
        long days = totalSeconds / 86_400;
        long hours = (totalSeconds % 86_400) / 3_600;
        long minutes = (totalSeconds % 3_600) / 60;
        long secs = totalSeconds % 60;

        setValue(0, Long.toString(days));
        setValue(1, two(hours));
        setValue(2, two(minutes));
        setValue(3, two(secs));
        // Only exactly 1 takes the singular, so 0 shows the plural.
        labels[0] = days == 1 ? "DAY" : "DAYS";
        labels[1] = hours == 1 ? "HOUR" : "HOURS";
        labels[2] = minutes == 1 ? "MINUTE" : "MINUTES";
        labels[3] = secs == 1 ? "SECOND" : "SECONDS";
        overlineText = "COUNTDOWN TO CHRISTMAS " + target.get(Calendar.YEAR);
    }

    /**
     * Records a changed value for the flip animation; an unchanged value leaves the running
     * animation alone.
     */
    private void setValue(int index, String value) {
        if (value.equals(values[index])) return;
        oldValues[index] = values[index];
        values[index] = value;
        // The very first value appears without a flip.
        changedAt[index] = oldValues[index].isEmpty() ? 0 : SystemClock.uptimeMillis();
    }

    private void drawCountdown(Canvas c, float time) {
        c.drawText(overlineText, CX, 128f, overline);

        // The two sparkles sit 30 px beyond each end of the overline, and their distance follows
        // the text's width.
        float half = overline.measureText(overlineText) / 2f + 30f;
        drawSparkle(c, CX - half, 120f, time, 0f);
        drawSparkle(c, half + CX, 120f, time, 1.7f);

        // The greeting takes the place of the baubles entirely.
        if (christmasDay) {
            c.drawText("Merry Christmas!", CX, 250f, greet);
            return;
        }

        long nowMs = SystemClock.uptimeMillis();
        // The separator dots follow the wall-clock second: full strength at the start of each
        // second and 0.1 at its middle.
        float blink = (float) Math.cos(System.currentTimeMillis() % 1000 / 1000f * 2f * Math.PI) * 0.45f + 0.55f;
        for (int i = 0; i < 4; i++) {
            // Same bauble centres as the constructor's gradients.
            float cx = CD_LEFT + CD_R + i * (2 * CD_R + CD_GAP);
            int accentColor = CARD_ACCENTS[i];
            // Even baubles get the red glow and odd ones palette slot 2, which is green, matching
            // CARD_ACCENTS.
            glow(c, i % 2 == 0 ? redSprite : paletteSprite[2], cx, 240f, 118f, 75);
            c.drawCircle(cx, CD_CY, CD_R, baubleFill[i]);
            baubleRim.setColor((accentColor & 0xFFFFFF) | 0xCC000000);
            c.drawCircle(cx, CD_CY, CD_R - 1.5f, baubleRim);

            float left = cx - CD_R;
            float right = cx + CD_R;
            rect.set(left + 11f, 169f, right - 11f, 287f);
            // An arc from 198 to 256 degrees puts a shine on the upper left of the bauble.
            c.drawArc(rect, 198f, 58f, false, baubleShine);
            c.drawCircle(cx, 141f, 6f, baubleLoop);
            rect.set(cx - 13f, 147f, 13f + cx, 163f);
            c.drawRoundRect(rect, 4f, 4f, baubleCap);

            // Three-digit day counts use smaller text, so they fit inside the bauble.
            number.setTextSize(values[i].length() > 2 ? 50f : 62f);
            long at = changedAt[i];
            // A zero change time means the first value, shown fully at once.
            float progress = at == 0 ? 1f : Math.min(1f, (nowMs - at) / (float) FLIP_MS);
            float rest = 1f - progress;
            // Ease-out: 1 - (1 - p)^2; for example 160 ms in, p is 0.5 and eased is 0.75, so the
            // old value has risen 22.5 px at alpha 64 and the new one is 7.5 px from rest at alpha
            // 191.
            float eased = 1f - rest * rest;
            c.save();
            baubleClip.reset();
            // The clip is the bauble's inner circle together with a band from 158 to 252, so
            // sliding digits never cross the cap or the label below.
            baubleClip.addCircle(cx, CD_CY, CD_R - 4f, Path.Direction.CW);
            c.clipPath(baubleClip);
            c.clipRect(left, 158f, right, 252f);
            // The old value slides up and out while the new one rises into place.
            if (progress < 1f && !oldValues[i].isEmpty()) {
                number.setAlpha(Math.round((1f - eased) * 255f));
                drawCentered(c, oldValues[i], cx, 218f - eased * 30f, number);
            }
            // The new value rises from 30 px below its resting centre at 218 as it fades in.
            number.setAlpha(Math.round(eased * 255f));
            drawCentered(c, values[i], cx, 218f + (1f - eased) * 30f, number);
            // The shared paint's alpha is restored for the next bauble.
            number.setAlpha(255);
            c.restore();
            c.drawText(labels[i], cx, 270f, label);

            // The last bauble has no separator after it.
            if (i < 3) {
                float sx = right + 19f;
                sepDot.setAlpha(Math.round(255f * blink));
                c.drawCircle(sx, 216f, 4.5f, sepDot);
                c.drawCircle(sx, 240f, 4.5f, sepDot);
            }
        }
    }

    private void drawSparkle(Canvas c, float sx, float sy, float time, float phase) {
        // Pulse runs 0.2..1.0; the phase offset keeps the two sparkles out of step.
        float pulse = (float) Math.sin(time * 2.4f + phase) * 0.4f + 0.6f;
        glow(c, amberSprite, sx, sy, pulse * 24f, Math.round(100f * pulse));

        float size = 11f * pulse;
        float spur = 2.6f * pulse;
        // A four-pointed star with thin waists, scaled by the pulse.
        sparkPath.reset();
        sparkPath.moveTo(sx, sy - size);
        sparkPath.lineTo(sx + spur, sy - spur);
        sparkPath.lineTo(sx + size, sy);
        sparkPath.lineTo(sx + spur, sy + spur);
        sparkPath.lineTo(sx, sy + size);
        sparkPath.lineTo(sx - spur, sy + spur);
        sparkPath.lineTo(sx - size, sy);
        sparkPath.lineTo(sx - spur, sy - spur);
        sparkPath.close();
        sparkPaint.setColor(0xFFFFF4D6);
        sparkPaint.setAlpha(Math.round((pulse * 0.45f + 0.55f) * 255f));
        c.drawPath(sparkPath, sparkPaint);
    }

    /**
     * Three right-aligned lines against x 1856: time and AM/PM on one baseline, then the date,
     * then the weather.
     */
    private void drawClock(Canvas c) {
        c.drawText(timeText, W - 64 - ampmWidth, 150, clock);
        c.drawText(ampmText, W - 64, 150, ampm);
        c.drawText(dateText, W - 64, 184, date);
        drawWeather(c);
    }

    private void drawSpotlight(Canvas c, float time) {
        // Each entry shows for 7 s, so five entries cycle every 35 s.
        int idx = (int) (time / SPOT_SECONDS) % SPOTLIGHT.length;
        float phase = time % SPOT_SECONDS;
        // Fade is the nearer distance to either edge of the slot over 0.6 s: at 0.3 s in, or 0.3 s
        // before the end, alpha is about 127.
        float fade = Math.min(phase / SPOT_FADE, (SPOT_SECONDS - phase) / SPOT_FADE);
        fade = Math.max(0f, Math.min(1f, fade));
        int a = (int) (fade * 255f);

        spotBar.setAlpha(a);
        c.drawRect(64, 214, 67, 318, spotBar);

        spotOver.setAlpha(a);
        c.drawText("FROM BRIGHTFORGE", 84, 232, spotOver);
        spotTitle.setAlpha(a);
        c.drawText(SPOTLIGHT[idx][0], 84, 276, spotTitle);
        spotLine.setAlpha(a);
        c.drawText(SPOTLIGHT[idx][1], 84, 308, spotLine);
    }

    /** The lab's light show: a coloured wash, moving beams and a string of bulbs. */
    private void drawLabLights(Canvas c, float time) {
        // Cue number and progress: for example at 17 s, cue 2 is 1.0 s in, so blend is
        // smooth(0.83), about 0.93.
        int cue = (int) (time / CUE_SECONDS);
        float blend = smooth(Math.min(1f, (time - cue * CUE_SECONDS) / CUE_FADE));
        int toMode = cue % 4;
        // The previous cue's mode, (cue - 1) mod 4 written so that it never goes negative.
        int fromMode = (cue + 3) % 4;

        int toColor = toMode % BEAM_COLORS.length;
        int fromColor = fromMode % BEAM_COLORS.length;

        float fade = 1f - blend;
        // Two washes with complementary alphas cross-fade the wall colour from the previous cue to
        // the new one.
        uplight[fromColor].setAlpha((int) (fade * 255f));
        washShop(c, uplight[fromColor]);
        uplight[toColor].setAlpha((int) (blend * 255f));
        washShop(c, uplight[toColor]);
        drawShopLetters(c);

        // Reduced motion turns off the moving beams; the wash and the bulbs remain.
        int beams = reduced ? 0 : headX.length;
        for (int i = 0; i < beams; i++) {
            // Each beam's angle is blended between where the old cue's motion and the new cue's
            // motion would put it.
            float angle = cueAngle(fromMode, i, beams, time) * fade + cueAngle(toMode, i, beams, time) * blend;
            // Beam colours shift by one slot with every cue.
            int col = (i + cue) % BEAM_COLORS.length;

            c.save();
            c.translate(headX[i], headY[i]);
            c.rotate(angle);
            c.drawPath(beamPath, beamPaint[col]);
            c.restore();

            // A full-strength glow on each head hides where the beam starts.
            glow(c, beamSprite[col], headX[i], headY[i], 18f, 255);
        }

        // Bulbs along the roof edge, chasing through the palette.
        for (int i = 0; i < 13; i++) {
            float fi = i;
            // Thirteen bulbs, evenly 23 px apart, from 1502 to 1778.
            float bx = 276f * fi / 12f + 1502f;
            // A small wave in y suggests the string hangs between fixings.
            float by = LAB_TOP + SLAB + 5f + (float) Math.abs(Math.sin(i * Math.PI / 4)) * 3f;
            // Brightness 0.2..1.0 travels along the string as a chase.
            float level = (float) Math.sin(time * 3f - fi * 0.8f) * 0.4f + 0.6f;
            // Colours move one palette step every two thirds of a second and are offset by the
            // bulb's index.
            int col = ((int) (1.5f * time) + i) % LIGHT_PALETTE.length;
            glow(c, paletteSprite[col], bx, by, 13f, (int) (200f * level));
            bulb.setColor(LIGHT_PALETTE[col]);
            bulb.setAlpha((int) (level * 255f));
            c.drawCircle(bx, by, 3.2f, bulb);
        }
    }

    /**
     * Draws the shop name on the roof slab as extruded letters, one letter at a time, coloured in
     * turn from a short list.
     */
    private void drawShopLetters(Canvas c) {
        final String word = branding ? "KESTREL" : "SANTA'S WORKSHOP";
        final int[] colors = branding
            ? new int[] {0xFFF06292, 0xFF4FC3F7, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF}
            : new int[] {0xFFF05454, 0xFFFFFFFF, 0xFF3DDC84};
        // The row is right-aligned so it ends near x 1768, counting the extra 1.2 px added between
        // letters.
        float x = 1768f - shopLed.measureText(word) - (word.length() - 1) * 1.2f;
        float y = LAB_TOP + 29f;
        // Each letter is drawn as a raised block: shadow, extruded sides, outline, face.
        for (int i = 0; i < word.length(); i++) {
            String ch = word.substring(i, i + 1);
            shopLed.setColor(0x40000000);
            c.drawText(ch, x + 3.5f, 3.5f + y, shopLed);
            shopLed.setColor(0xFF1E2A44);
            // Copies of the letter at offsets stepping down from 2.4 by 0.6 build the extruded
            // side.
            for (float off = 2.4f; off > 0; off -= 0.6f) c.drawText(ch, x + off, y + off, shopLed);
            c.drawText(ch, x, y, shopLedEdge);
            shopLed.setColor(colors[i % colors.length]);
            c.drawText(ch, x, y, shopLed);
            // Advances by the letter's own width plus the extra letter spacing.
            x += shopLed.measureText(ch) + 1.2f;
        }
    }

    /**
     * Fills the lab's roof slab, side walls and sheds with the given wash paint; the rectangles
     * follow paintLab's shapes.
     */
    private void washShop(Canvas c, Paint p) {
        float top = LAB_TOP;
        float base = LAB_BASE;
        float slabBottom = top + SLAB;
        c.drawRect(LAB_X, top, LAB_X + LAB_W, slabBottom, p);
        c.drawRect(1512f, slabBottom, 1538f, base, p);
        c.drawRect(1748f, slabBottom, 1770f, base, p);
        c.drawRect(1438f, base - 34f, 1512f, base, p);
        c.drawRect(1770f, base - 40f, 1882f, base, p);
    }

    /**
     * Beam angle in degrees for one cue mode, beam index and time; spread places beams evenly from
     * -1 to 1, so five beams get -1, -0.5, 0, 0.5 and 1.
     */
    private static float cueAngle(int which, int i, int beams, float t) {
        // A single beam would divide by zero, so it gets no spread.
        float spread = beams == 1 ? 0f : (i / (float) (beams - 1)) * 2f - 1f;
        switch (which) {
            case 1: // slow cross-sweep
                return 36f * (float) Math.sin(t * 0.9f);
            case 2: // alternate chase
                return (i % 2 == 0 ? 1f : -1f) * 34f * (float) Math.sin(t * 1.1f);
            case 3: // counter wave
                return 30f * (float) Math.sin(t * 1.4f - i * 0.9f);
            default: // 0 fan
                return spread * (24f + 16f * (float) Math.sin(t * 0.8f));
        }
    }

    // ---------- sky ----------

    private void drawStars(Canvas c, float time) {
        // Each group twinkles at its own rate and draws in one drawPoints call per size.
        for (int g = 0; g < STAR_GROUPS; g++) {
            float fg = g;
            // Each group twinkles at its own speed (0.7 to 2.35 radians per second) and phase.
            float level = (float) Math.sin((0.33f * fg + 0.7f) * time + fg * 1.05f) * 0.5f + 0.5f;
            for (int size = 0; size < 2; size++) {
                float[] pts = starPts[g][size];
                // Empty buckets are skipped.
                if (pts.length == 0) continue;
                // Small stars range from about 52 to 150 alpha and large ones from about 82 to
                // 235.
                starDot[size].setAlpha((int) ((size == 0 ? 150 : 235) * (0.65f * level + 0.35f)));
                c.drawPoints(pts, starDot[size]);
            }
        }
    }

    /** Santa's sleigh and four reindeer crossing the sky, once every 36 seconds. */
    private void drawSleigh(Canvas c, float time) {
        // A 36 s cycle shifted by 33 s, so the first pass starts 3 s after launch and lasts 16 s.
        float cycle = (time + 33f) % 36f;
        if (cycle > 16f) return;
        float progress = cycle / 16f;
        // Moves from x 2200 to -500, right to left, starting and ending off screen.
        float sx = 2200f - 2700f * progress;
        // Worked example: at 11 s the cycle is at 8 s, progress 0.5, so x is 850 and y is about
        // 262 + 34 * sin(0.7 pi), about 290.
        float sy = (float) Math.sin(progress * Math.PI * 1.4) * 34f + 262f;

        // Sparkle trail behind the sleigh.
        for (int i = 0; i < 18; i++) {
            // The trail stretches to the right, behind the leftward-moving sleigh, fading and
            // shrinking with distance.
            float fi = i;
            float tx = 64f + sx + fi * 18f;
            float ty = sy + 18f + (float) Math.sin(time * 7f + 0.9f * fi) * 7f;
            sparkle.setColor(i % 3 == 0 ? AMBER2 : 0xFFFFFFFF);
            sparkle.setAlpha((int) ((1f - fi / 18f) * 230f));
            c.drawCircle(tx, ty, 3.6f - fi * 0.15f, sparkle);
        }
        // A broad warm glow centred between the sleigh and the reindeer.
        glow(c, warmSprite, sx - 110f, sy - 6f, 230f, 55);

        c.save();
        c.translate(sx, sy);
        // Everything after this is drawn around the sleigh's origin at 125% size.
        c.scale(1.25f, 1.25f);
        // Reins.
        santaLine.setStrokeWidth(1.6f);
        santaLine.setColor(0xFFE8B04B);
        c.drawLine(-36f, 0f, -230f, -10f, santaLine);
        // Sleigh body and runners.
        santaFill.setColor(0xFFB3122A);
        c.drawPath(sleighBody, santaFill);
        santaLine.setStrokeWidth(2.4f);
        c.drawPath(sleighBody, santaLine);
        santaLine.setStrokeWidth(3.2f);
        c.drawLine(-46f, 24f, 46f, 24f, santaLine);
        c.drawLine(-46f, 24f, -54f, 15f, santaLine);
        c.drawLine(-30f, 18f, -30f, 24f, santaLine);
        c.drawLine(30f, 18f, 30f, 24f, santaLine);
        // Sack with presents poking out.
        santaFill.setColor(0xFF8C5A2B);
        c.drawCircle(31f, -22f, 13f, santaFill);
        santaFill.setColor(0xFF00A86B);
        c.drawRect(24f, -40f, 32f, -32f, santaFill);
        santaFill.setColor(BLUE);
        c.drawRect(33f, -38f, 40f, -31f, santaFill);
        // Santa: body, arm, belt, face, beard and hat.
        santaFill.setColor(0xFFD62828);
        c.drawCircle(8f, -12f, 13f, santaFill);
        santaLine.setColor(0xFFD62828);
        santaLine.setStrokeWidth(5f);
        c.drawLine(1f, -15f, -26f, -3f, santaLine);
        santaFill.setColor(WHITE);
        c.drawCircle(-27f, -3f, 3.4f, santaFill);
        santaFill.setColor(0xFF15171C);
        c.drawRect(-4f, -10f, 21f, -6f, santaFill);
        santaFill.setColor(0xFFF5C542);
        c.drawRect(5f, -11f, 11f, -5f, santaFill);
        santaFill.setColor(0xFFF2C29B);
        c.drawCircle(2f, -30f, 7.5f, santaFill);
        santaFill.setColor(WHITE);
        c.drawCircle(0f, -24.5f, 6.5f, santaFill);
        tmp.reset();
        tmp.moveTo(-6f, -34f);
        tmp.lineTo(11f, -34f);
        tmp.lineTo(17f, -49f);
        tmp.close();
        santaFill.setColor(0xFFD62828);
        c.drawPath(tmp, santaFill);
        santaFill.setColor(WHITE);
        c.drawRect(-7f, -37f, 12f, -32.5f, santaFill);
        c.drawCircle(17f, -49f, 3.2f, santaFill);

        // Reindeer are spaced 48 px apart to the left of the sleigh; each bobs and swings its legs
        // with its own phase.
        for (int i = 0; i < 4; i++) {
            float fi = i;
            // The last reindeer (i = 3) sits furthest left at x -240, at the head of the team.
            float rx = -96f - 48f * fi;
            float ry = (float) Math.sin(time * 9f + 1.3f * fi) * 4f - 6f;
            float swing = (float) Math.sin(12f * time + fi * 1.1f);
            // Legs.
            santaLine.setColor(0xFF5C3518);
            santaLine.setStrokeWidth(2.6f);
            float backLeg = rx - 10f;
            float wideSwing = swing * 9f;
            float legTop = ry + 4f;
            float legBottom = ry + 18f;
            c.drawLine(backLeg, legTop, backLeg - wideSwing, legBottom, santaLine);
            float backLeg2 = rx - 6f;
            float narrowSwing = swing * 7f;
            c.drawLine(backLeg2, legTop, backLeg2 + narrowSwing, legBottom, santaLine);
            float frontLeg = rx + 9f;
            c.drawLine(frontLeg, legTop, frontLeg + wideSwing, legBottom, santaLine);
            float frontLeg2 = rx + 13f;
            c.drawLine(frontLeg2, legTop, frontLeg2 - narrowSwing, legBottom, santaLine);
            // Body, neck and head.
            santaFill.setColor(0xFF7A4A24);
            float bodyLeft = rx - 16f;
            rect.set(bodyLeft, ry - 6f, rx + 16f, ry + 6f);
            c.drawOval(rect, santaFill);
            santaLine.setColor(0xFF7A4A24);
            santaLine.setStrokeWidth(4.5f);
            float neckTop = rx - 20f;
            c.drawLine(rx - 12f, ry - 2f, neckTop, ry - 14f, santaLine);
            c.drawCircle(rx - 22f, ry - 16f, 5.5f, santaFill);
            // Belly.
            santaFill.setColor(0xFFB0835A);
            rect.set(backLeg, ry, rx + 10f, ry + 5f);
            c.drawOval(rect, santaFill);
            // Antlers.
            santaLine.setColor(0xFFC9A26B);
            santaLine.setStrokeWidth(1.8f);
            float antlerBase = ry - 20f;
            c.drawLine(neckTop, antlerBase, bodyLeft, ry - 32f, santaLine);
            float antlerTip = ry - 30f;
            c.drawLine(rx - 17f, ry - 27f, backLeg, antlerTip, santaLine);
            c.drawLine(rx - 24f, antlerBase, rx - 26f, antlerTip, santaLine);
            // Harness.
            santaLine.setColor(0xFFE8B04B);
            santaLine.setStrokeWidth(1.4f);
            float harnessY = ry - 4f;
            c.drawLine(rx - 14f, harnessY, rx + 14f, harnessY, santaLine);
            // Only the lead reindeer gets the glowing red nose; the others get a small dark one.
            if (i == 3) {
                // The lead reindeer's glowing red nose.
                float noseY = ry - 15f;
                glow(c, redSprite, rx - 27f, noseY, 16f, 240);
                santaFill.setColor(RED);
                c.drawCircle(rx - 27.5f, noseY, 3.2f, santaFill);
            } else {
                santaFill.setColor(0xFF2A1A10);
                c.drawCircle(rx - 27f, ry - 15f, 2f, santaFill);
            }
        }
        c.restore();
    }

    // ---------- the tree ----------

    private void drawTreeGlow(Canvas c, float time) {
        // One amber glow sprite is stretched over the whole tree area, with alpha pulsing between
        // 50 and 90.
        float pulse = (float) Math.sin(time * 0.9f) * 0.5f + 0.5f;
        spriteSrc.set(amberSprite * GLOW_PX, 0, amberSprite * GLOW_PX + GLOW_PX, GLOW_PX);
        rect.set(650f, 240f, 1270f, 940f);
        spritePaint.setAlpha((int) (pulse * 40f + 50f));
        c.drawBitmap(glowAtlas, spriteSrc, rect, spritePaint);
    }

    /** Animates the tree lights; the coloured strand changes pattern every ten seconds. */
    private void drawTreeLights(Canvas c, float time) {
        // Coloured-strand patterns change every 10 s, in the order twinkle, chase, rainbow,
        // glints.
        int pattern = (int) (time / 10f) % 4;
        for (int i = 0; i < lightX.length; i++) {
            float along = lightS[i];
            int kind = lightKind[i];
            float level;
            int sprite;
            int color;
            if (kind == 5) {
                // The warm white strand breathes gently.
                level = (float) Math.sin(time * 1.8f + i * 0.9f) * 0.45f + 0.55f;
                sprite = warmSprite;
                color = WARM;
            } else {
                switch (pattern) {
                    case 1: { // chase running down the spiral
                        // sin(42 * along - 7 * time) moves pulses down the spiral about 6.7 times
                        // over its length; cubing the wave makes them sharp.
                        float wave = (float) Math.sin(42f * along - 7f * time) * 0.5f + 0.5f;
                        level = 0.88f * wave * wave * wave + 0.12f;
                        break;
                    }
                    case 2: // rainbow, mostly lit
                        // The rainbow keeps lights at 0.5..1.0 brightness.
                        level = (float) Math.sin(3f * time + i) * 0.25f + 0.75f;
                        break;
                    case 3: { // sparse glints
                        // Raising a positive sine to the eighth power gives brief flashes over a
                        // 0.28 floor, at seven speeds set by i % 7.
                        float m = Math.max(0f, (float) Math.sin((i % 7 * 0.37f + 1.3f) * time + i * 2.1f));
                        float m2 = m * m;
                        float m4 = m2 * m2;
                        level = m4 * m4 * 0.72f + 0.28f;
                        break;
                    }
                    default: // twinkle
                        level = (float) Math.sin(2.4f * time + i * 1.7f) * 0.5f + 0.5f;
                        break;
                }
                if (pattern == 2) {
                    // The colour bands repeat four times down the strand and shift three steps per
                    // second; the double modulo keeps the index in range even for a negative
                    // value. For example along 0.5 at 10 s gives 54 mod 12 = 6.
                    int step = ((int) ((along * 4f + time * 0.25f) * RAINBOW_STEPS) % RAINBOW_STEPS
                        + RAINBOW_STEPS) % RAINBOW_STEPS;
                    sprite = rainbowSprite[step];
                    color = RAINBOW[step];
                } else {
                    sprite = paletteSprite[kind];
                    color = LIGHT_PALETTE[kind];
                }
            }
            // Cached so the halo and core passes below use the same values.
            lightLevel[i] = level;
            lightSprite[i] = sprite;
            lightColor[i] = color;
        }

        // All halos first, then all cores, so no halo covers a neighbouring core.
        for (int i = 0; i < lightX.length; i++) {
            float z = lightZ[i];
            // Halo size and alpha fall off toward the sides of the tree, as depth approaches 0.
            glow(c, lightSprite[i], lightX[i], lightY[i], (z * 0.3f + 0.7f) * TREE_GLOW_R,
                (int) (Math.min(1f, (lightLevel[i] * 0.8f + 0.2f) * (z * 0.45f + 0.55f)) * 255f));
        }
        for (int i = 0; i < lightX.length; i++) {
            float z = lightZ[i];
            // Depth fades lights at the sides to 55% and their size to 70%.
            float depth = z * 0.45f + 0.55f;
            float size = z * 0.3f + 0.7f;
            float level = lightLevel[i];
            float half = 3.8f * size;
            float x = lightX[i];
            float y = lightY[i];
            core(c, lightSprite[i], x - half, y - half, x + half, y + half,
                (int) (Math.min(1f, (level * 0.55f + 0.45f) * depth) * 255f));
            // Above 0.9 brightness a white-hot centre fades in: at level 0.95 and full depth its
            // alpha is 100, and at level 1 it reaches 200.
            if (level > 0.9f) {
                // A white-hot centre at the peak of each light.
                float hot = size * 1.8f;
                core(c, whiteSprite, x - hot, y - hot, x + hot, y + hot,
                    (int) ((level - 0.9f) * 200f / 0.1f * depth));
            }
        }
    }

    private void drawTreeStar(Canvas c, float time) {
        // One pulse drives the star's glow, rays and flares together.
        float pulse = (float) Math.sin(1.6f * time) * 0.5f + 0.5f;
        glow(c, amberSprite, CX, STAR_Y, 130f, (int) (95f * pulse + 160f));

        c.save();
        c.translate(CX, STAR_Y);

        c.save();
        // The rays turn slowly, 6 degrees a second.
        c.rotate(time * 6f);
        rays.setAlpha((int) (60f * pulse + 50f));
        c.drawPath(raysPath, rays);
        c.restore();

        int flare = (int) (pulse * 130f + 90f);
        flareH.setAlpha(flare);
        c.drawRect(-150f, -1.5f, 150f, 1.5f, flareH);
        flareV.setAlpha(flare);
        c.drawRect(-1.5f, -90f, 1.5f, 90f, flareV);

        c.drawPath(starLight, starLightPaint);
        c.drawPath(starDark, starDarkPaint);

        // Small twinkles orbiting the star.
        for (int i = 0; i < 6; i++) {
            double a = time * 0.6 + i * Math.PI / 3;
            float fi = i;
            // Twinkles orbit at a radius of 54..70 px on an ellipse flattened to 80% in height.
            double d = (float) Math.sin(2f * time + fi) * 8f + 62f;
            float px = (float) (Math.cos(a) * d);
            float py = (float) (Math.sin(a) * d * 0.8);
            float pop = Math.max(0f, (float) Math.sin(time * 3f + fi * 1.7f));
            // A twinkle hides while its sine is near or below zero.
            if (pop < 0.05f) continue;
            twinkle.setAlpha((int) (230f * pop));
            float arm = pop * 6f + 3f;
            c.drawRect(px - arm, py - 0.8f, px + arm, py + 0.8f, twinkle);
            c.drawRect(px - 0.8f, py - arm, px + 0.8f, py + arm, twinkle);
        }
        c.restore();
    }

    private void drawGarland(Canvas c, float time) {
        // The wire goes first; sockets, halos and cores follow in separate passes.
        c.drawPath(wirePath, wire);
        // Three passes: sockets, then halos, then bulb cores.
        for (int pass = 0; pass < 3; pass++) {
            // The counter restarts on each pass, so a bulb gets the same colour and brightness in
            // all three passes.
            int n = 0;
            for (int span = 0; span < SPANS; span++) {
                for (int b = 1; b <= BULBS_PER_SPAN; b++) {
                    // t of 0.2..0.8, and x and y from the same quadratic as the constructor's
                    // wire, so bulbs sit on it.
                    float t = b / (BULBS_PER_SPAN + 1f);
                    float x = 320f * t + span * 320f;
                    float y = 4f * WIRE_SAG * t * (1f - t) + WIRE_TOP;
                    float level = (float) Math.sin(2.2f * time - n * 0.55f) * 0.5f + 0.5f;
                    int col = n % GARLAND_COLORS.length;
                    if (pass == 0) {
                        c.drawRect(x - 4f, y - 2f, x + 4f, y + 6f, socket);
                    } else if (pass == 1) {
                        // Halos are centred 16 px below the wire, around the hanging bulb rather
                        // than the socket.
                        glow(c, garlandSprite[col], x, y + 16f, GARLAND_GLOW_R, (int) (level * 195f + 60f));
                    } else {
                        // The core is stretched to 14x21 px hanging below the socket, making a
                        // bulb shape from a round sprite.
                        core(c, garlandSprite[col], x - 7f, y + 5f, 7f + x, y + 26f, (int) (level * 105f + 150f));
                    }
                    n++;
                }
            }
        }
    }

    // ---------- snow ----------

    private void drawSnow(Canvas c, float dt, float time) {
        // Point buckets are refilled from empty every frame.
        for (int i = 0; i < snowFill.length; i++) snowFill[i] = 0;
        // With reduced motion the second half of the flakes is neither moved nor drawn.
        int live = reduced ? SNOW / 2 : SNOW;
        for (int i = 0; i < live; i++) {
            // Speed is in px/s, scaled by the capped time step.
            snowY[i] += snowV[i] * dt;
            // A flake 10 px below the bottom is respawned above the top.
            if (snowY[i] > H + 10f) resetFlake(i, false);

            int g = i % SNOW_SIZES.length;
            float[] pts = snowPts[g];
            // The sway of up to 16 px is added only when drawing, so the flake's base x never
            // drifts.
            pts[snowFill[g]++] = snowX[i] + (float) Math.sin(time * 0.7f + snowPhase[i]) * 16f;
            pts[snowFill[g]++] = snowY[i];
        }
        for (int g = 0; g < SNOW_SIZES.length; g++) {
            // Only the filled part of each bucket is drawn, which matters when reduced motion
            // leaves buckets part-full.
            c.drawPoints(snowPts[g], 0, snowFill[g], snowDot[g]);
        }
    }

    private void resetFlake(int i, boolean anywhere) {
        // Respawns a flake at a random x, anywhere in the sky at start-up and just above the top
        // afterwards.
        snowX[i] = random.nextFloat() * W;
        snowY[i] = anywhere ? random.nextFloat() * H : -10f;
        snowR[i] = SNOW_SIZES[i % SNOW_SIZES.length] / 2f;
        // Bigger flakes fall faster: for the 8.2 px size, r is 4.1, so speed is 95.6..115.6 px/s,
        // against 57.2..77.2 for the 3.4 px size.
        snowV[i] = snowR[i] * 16f + 30f + random.nextFloat() * 20f;
        // A random phase, 0 to 2 pi, desynchronises the flakes' side-to-side sway.
        snowPhase[i] = random.nextFloat() * 6.2832f;
    }

    // ---------- glow sprite helpers ----------

    private void glow(Canvas c, int sprite, float cx, float cy, float radius, int alpha) {
        // Stretches the 64 px glow sprite of the slot over a square of the given radius.
        int left = sprite * GLOW_PX;
        spriteSrc.set(left, 0, left + GLOW_PX, GLOW_PX);
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Alpha is clamped, because callers may pass values above 255.
        spritePaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        c.drawBitmap(glowAtlas, spriteSrc, rect, spritePaint);
    }

    private void core(Canvas c, int sprite, float x0, float y0, float x1, float y1, int alpha) {
        // Core sprites lie in the row below the glows, 16 px per slot.
        int left = sprite * CORE_PX;
        spriteSrc.set(left, GLOW_PX, left + CORE_PX, GLOW_PX + CORE_PX);
        rect.set(x0, y0, x1, y1);
        spritePaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        c.drawBitmap(glowAtlas, spriteSrc, rect, spritePaint);
    }

    /** Paints a soft glow and a solid core for one colour into the atlas slot. */
    private static int paintSprite(Canvas c, int slot, int color) {
        // Alpha is stripped, so every sprite is built from the opaque colour.
        int rgb = color & 0xFFFFFF;
        float cx = slot * GLOW_PX + 32f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The glow fades from alpha 0xB0 at the centre to fully transparent at radius 31, inside
        // its 64 px cell.
        p.setShader(new RadialGradient(cx, 32f, 31f, rgb | 0xB0000000, rgb, Shader.TileMode.CLAMP));
        c.drawCircle(cx, 32f, 31f, p);
        Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        corePaint.setColor(rgb | 0xFF000000);
        // The core is a solid disc of radius 7, centred in its 16 px cell at y 72 (64 + 8).
        c.drawCircle(slot * CORE_PX + 8f, 72f, 7f, corePaint);
        // Returns the slot, so callers can store the index that both glow and core use.
        return slot;
    }

    /**
     * A round-capped stroke paint, so drawPoints renders each point as a round dot of diameter
     * size.
     */
    private static Paint dotPaint(float size, int color, int alpha) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(color);
        p.setAlpha(alpha);
        return p;
    }

    /**
     * Fills the closed quadrilateral through the four points, using the shared scratch path.
     */
    private void quad(Canvas c, Paint p, float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4) {
        tmp.reset();
        tmp.moveTo(x1, y1);
        tmp.lineTo(x2, y2);
        tmp.lineTo(x3, y3);
        tmp.lineTo(x4, y4);
        tmp.close();
        c.drawPath(tmp, p);
    }

    /**
     * Draws text with its visual middle, not its baseline, at cy.
     */
    private void drawCentered(Canvas c, String t, float cx, float cy, Paint p) {
        p.getFontMetrics(fm);
        c.drawText(t, cx, cy - (fm.ascent + fm.descent) / 2f, p);
    }

    // ---------- terrain ----------

    /** The tree's half-width at the given height. */
    private static float envAt(float y) {
        // Converts y to a 2 px row; heights above the apex give width 0 and anything past the last
        // row gives the last row's width.
        int i = (int) ((y - TREE_TOP) / ENV_STEP);
        if (i < 0) return 0f;
        return ENVELOPE[i >= ENVELOPE.length ? ENVELOPE.length - 1 : i];
    }

    /**
     * Far ridge line from two sines, within about 549..621.
     */
    private static float farY(float x) {
        return (float) Math.sin(x / 210f) * 22f + 585f + (float) Math.sin(x / 88f + 1f) * 14f;
    }

    /**
     * Mid hills within about 627..677; the houses, pines and lab are anchored to it.
     */
    private static float midY(float x) {
        return (float) Math.sin(x / 160f + 2f) * 16f + 652f + (float) Math.sin(x / 70f) * 9f;
    }

    /**
     * Front snow line within about 696..728.
     */
    private static float frontY(float x) {
        return (float) Math.sin(x / 310f + 0.5f) * 10f + 712f + (float) Math.sin(x / 120f) * 6f;
    }

    private static float dist(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ---------- colour & text helpers ----------

    private static String two(long v) {
        // Zero-pads to two digits: 7 gives "07", while 12 and above stay as they are.
        return v < 10 ? "0" + v : Long.toString(v);
    }

    private static Paint antiAliasPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Round caps and joins for every stroked detail in the scene.
     */
    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        return p;
    }

    private static Paint glowPaint(int color, float radius) {
        int rgb = color & 0xFFFFFF;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(0, 0, radius, rgb | 0xB0000000, rgb, Shader.TileMode.CLAMP));
        return p;
    }

    /**
     * Replaces the colour's alpha with a value clamped to 0..255.
     */
    private static int alpha(int color, int a) {
        return (color & 0xFFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /** Loads a font from assets, falling back to a system face. */
    static Typeface font(Context context, String asset, Typeface fallback) {
        // createFromAsset throws when the asset is missing or cannot be read; the system face
        // given by the caller is used instead.
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Text paint factory; letter spacing is in ems, so it scales with the text size.
     */
    static Paint text(Typeface face, float size, int color, float spacing, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(face);
        p.setTextSize(size);
        p.setColor(color);
        p.setLetterSpacing(spacing);
        p.setTextAlign(align);
        return p;
    }

    /** Decodes a logo at a quarter of its resource size. */
    private static Bitmap loadLogo(Context context, int id) {
        // inSampleSize 4 decodes every fourth pixel on each axis; decodeResource returns null if
        // decoding fails, and every caller checks for that.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        return BitmapFactory.decodeResource(context.getResources(), id, options);
    }

    /**
     * Linear per-channel blend that always returns an opaque colour, for example halfway from
     * black to white gives 0xFF7F7F7F, as truncation drops the half.
     */
    private static int mix(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16)
            | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    /**
     * Quadratic Bézier through a and c with control b; it gives a at t 0, c at t 1, and (a + 2b +
     * c) / 4 at t 0.5.
     */
    private static float quad(float a, float b, float c, float t) {
        float u = 1f - t;
        return u * u * a + 2f * t * u * b + t * t * c;
    }

    /** Darkens a colour by the factor, keeping its alpha. */
    private static int shade(int color, float f) {
        // Scales each channel down and truncates; for example shade(RED, 0.7) gives 0xFFA82125.
        int r = (int) (((color >> 16) & 0xFF) * f);
        int g = (int) (((color >> 8) & 0xFF) * f);
        int bl = (int) ((color & 0xFF) * f);
        return (color & ~0xFFFFFF) | (r << 16) | (g << 8) | bl;
    }

    /**
     * Smoothstep for t in 0..1: it starts and ends with zero slope, and 0.25 maps to about 0.156.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }
}
