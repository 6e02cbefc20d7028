package com.telritor.christmascountdown;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The home screen.
 *
 * <p>A row of TV apps sorted by a fixed ranking, then the TV's own home, the system settings
 * and this app's settings; above it the tree card, shown only while the tree is connected.
 */
public class HomeActivity extends Activity implements TreePanel.Host, TreeCard.Host,
        SettingsPanel.Host {

    /** How long after the tree is found before asking for USB permission. */
    private static final long ASK_FOR_USB_AFTER_MS = 6000;

    private static final int REQ_AUDIO = 7;

    private static final String SETTINGS_TILE = "telritor";

    private static final float CHIME_VOLUME = 0.6f;

    /** Minimum time between two plays of the chime. */
    private static final long CHIME_GAP_MS = 5000;

    /** When it last played; static so it outlives a recreated activity. */
    private static long lastChime;

    /**
     * Ranking for the tiles. Lowest first; anything not listed goes after, in alphabetical
     * order.
     */
    private static final List<String> PRIORITY = Arrays.asList(
            "com.tcl.tv",
            "com.netflix.ninja",
            "in.startv.hotstar",
            "com.google.android.youtube.tv",
            "com.amazon.amazonvideo.livingroom",
            "tv.airtel.xstream.tvapp",
            "com.sonyliv",
            "com.graymatrix.did",
            "com.suntv.sunnxt",
            "com.mxtech.videoplayer.television"
    );

    private float scale;
    private Typeface semibold;
    private TileRow scroller;
    private LinearLayout row;
    private TreePanel panel;
    private TreeCard card;
    private TreeLink link;
    private SystemHome systemHome;
    /** A fingerprint of what was last drawn, so the row is only rebuilt when it changes. */
    private String loadedKey = "";

    private SettingsPanel settingsPanel;

    /** Set true in {@link #onResume} and false in {@link #onPause}; gates our listeners. */
    private boolean resumed;

    /** Asks for USB permission once, if the home is still on show and it is still needed. */
    private final Runnable askForUsb = () -> {
        // Checked again when it runs, since the home may have paused, the permission may have been
        // given, or it may have been asked in the 6 s since it was posted.
        if (resumed && !askedForUsb && link.needsUsbPermission()) {
            askedForUsb = true;
            link.requestUsbPermission();
        }
    };

    /** Static, so a recreated home doesn't ask again; cleared when the tree goes away. */
    private static boolean askedForUsb;
    private final Runnable recheckCard = () -> updateTreeCard(true);

    /** On attach or detach, updates the card now and checks again a moment later. */
    private final BroadcastReceiver usbChanges = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTreeCard(false);
            // Each attach or detach broadcast restarts the 1.5 s timer, so a burst of them leads
            // to a single recheck.
            card.removeCallbacks(recheckCard);
            card.postDelayed(recheckCard, 1500L);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fits the 1920x1080 design inside the screen without cropping. At 1280x720 this is 0.667
        // and at 3840x2160 it is 2. At 2560x1080 it is min(1.333, 1) = 1, leaving a 320 px margin
        // on each side.
        scale = Math.min(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f);
        // Vertical offset of the 1920x1080 design frame on this screen.
        float frameY = (metrics.heightPixels - 1080 * scale) / 2f;

        semibold = loadTypeface("fonts/InterTight-600.ttf", Typeface.DEFAULT_BOLD);

        FrameLayout root = new FrameLayout(this);
        root.setClipChildren(false);

        root.addView(new SceneView(this, true), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The row of tiles, placed on the design frame.
        scroller = new TileRow(this);
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        // Top padding must leave room for a focused tile to scale up above the row rather than
        // being clipped flat at this one's edge.
        row.setPadding(px(84), px(60), px(84), px(22));
        scroller.addView(row, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        // Puts the tiles' tops at design y 820. The 60 px of top padding is subtracted so it lies
        // above that line. On a 1920x1080 screen this gives 820 - 60 = 760.
        rowLp.topMargin = Math.round(820 * scale + frameY) - px(60);
        root.addView(scroller, rowLp);

        link = TreeLink.get(this);

        Typeface heavy = loadTypeface("fonts/InterTight-800.ttf", Typeface.DEFAULT_BOLD);

        // The tree card: at 64/334, 336x420 of a 1920x1080 design, and kept in step with the
        // window by placeCard().
        float frameX = (metrics.widthPixels - 1920 * scale) / 2f;
        // Created hidden and only shown once the device is connected.
        card = new TreeCard(this, this, scale, semibold, heavy);
        card.setVisibility(View.GONE);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                Math.round(336 * scale), Math.round(420 * scale), Gravity.TOP | Gravity.LEFT);
        cardLp.leftMargin = Math.round(frameX + 64 * scale);
        cardLp.topMargin  = Math.round(frameY + 334 * scale);
        root.addView(card, cardLp);

        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or2, ob) -> {
            // Nothing to do unless the size changed. Placing is posted so the card's layout params
            // are changed after this layout pass rather than from inside it.
            if (r - l == or2 - ol && b - t == ob - ot) return;
            v.post(() -> placeCard(r - l, b - t));
        });

        panel = new TreePanel(this, this, semibold, heavy);
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        settingsPanel = new SettingsPanel(this, this, semibold, heavy);
        settingsPanel.setVisibility(View.GONE);
        root.addView(settingsPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        systemHome = SystemHome.find(this);

        setContentView(root);

        // The chime, played once it has loaded if it was asked for before that.
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // One stream is enough, because only one chime plays at a time.
        chimePool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(audio).build();
        chimePool.setOnLoadCompleteListener((pool, id, status) -> {
            // SoundPool reports a status of 0 for a successful load. Any other status leaves the
            // chime unplayable.
            chimeLoaded = status == 0;
            if (chimeLoaded && chimeWanted) playChime();
        });
        chimeId = chimePool.load(this, R.raw.chime, 1);
    }

    private SoundPool chimePool;
    private int chimeId;
    private boolean chimeLoaded, chimeWanted;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the home becomes visible again, limited by CHIME_GAP_MS.
        playChime();
    }

    /** Plays the chime if the setting allows it, or marks it wanted until it has loaded. */
    private void playChime() {
        if (!AppSettings.get(this).chime()) return;
        // Not again within CHIME_GAP_MS of the last play.
        long now = android.os.SystemClock.uptimeMillis();
        // A zero lastChime means it has never played in this process, so the gap does not apply.
        if (lastChime != 0 && now - lastChime < CHIME_GAP_MS) return;
        // The load listener calls back here once the sound is ready. The gap is checked again
        // then.
        if (!chimeLoaded) { chimeWanted = true; return; }
        chimeWanted = false;
        lastChime = now;
        chimePool.play(chimeId, CHIME_VOLUME, CHIME_VOLUME, 1, 0, 1f);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the TV home tile's click sets this true, so returning here always clears it.
        HomeButtonService.allowTvHome = false;

        // Only if the user has asked to listen; sound is never started on their behalf.
        if (link.soundEnabled() && link.devicePresent()) TreeService.start(this);

        resumed = true;
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onPause. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(usbChanges, f);
        updateTreeCard(true);

        loadApps();
        // An open settings panel keeps focus. The first-run and focus steps below are skipped.
        if (settingsPanel.showing()) {
            settingsPanel.refresh();
            settingsPanel.requestFocus();
            return;
        }
        // First run: open the settings panel until setup is done.
        if (!AppSettings.get(this).setupDone() && !panel.showing()) {
            settingsPanel.show(true);
            return;
        }
        // The tree panel is modal.
        if (panel.showing()) {
            link.setPanelOpen(true);
            panel.requestFocus();
        } else {
            // Keep focus on the row or the card if it is there already; otherwise the first tile.
            View held = getCurrentFocus();
            boolean onAppRow = held instanceof AppTile || held == card;
            // Falls back to the first tile only if focus is not already on a tile or the card.
            if (!onAppRow && row.getChildCount() > 0) {
                row.getChildAt(0).requestFocus();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        unregisterReceiver(usbChanges);
        // The pending USB permission request is left in place. It checks resumed when it runs.
        card.removeCallbacks(recheckCard);
        link.setHomeShowing(false);
        // Matches the setPanelOpen(true) that onResume makes while the panel is showing.
        if (panel.showing()) link.setPanelOpen(false);
    }

    /**
     * Re-places and re-scales the tree card on the 1920x1080 design frame for a window of
     * {@code w} x {@code h}.
     */
    private void placeCard(int w, int h) {
        // A zero or negative size would give a zero scale, so it is ignored.
        if (w <= 0 || h <= 0) return;
        float s = Math.min(w / 1920f, h / 1080f);

        float x = (w - 1920 * s) / 2f;
        float y = (h - 1080 * s) / 2f;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
        lp.width      = Math.round(336 * s);
        lp.height     = Math.round(420 * s);
        lp.leftMargin = Math.round(x + 64 * s);
        lp.topMargin  = Math.round(y + 334 * s);
        card.setScale(s);
        card.setLayoutParams(lp);
    }

    /**
     * Shows the tree card while the device is present and moves focus off it when it goes.
     *
     * @param onResume true from {@link #onResume} and the delayed recheck; only then is the
     *                 USB permission request scheduled.
     */
    private void updateTreeCard(boolean onResume) {
        boolean present = link.devicePresent();
        // Capture focus state BEFORE changing visibility: GONE clears focus.
        boolean hadFocus = card.isFocused();
        card.setVisibility(present ? View.VISIBLE : View.GONE);
        // The home counts as showing only while the tree is present and this activity is resumed.
        link.setHomeShowing(present && resumed);
        if (!present) {
            // Cleared so the next time the tree is connected the permission is asked for again.
            askedForUsb = false;
            if (hadFocus && row.getChildCount() > 0) row.getChildAt(0).requestFocus();
        } else if (onResume && resumed && !askedForUsb && link.needsUsbPermission()) {
            // Keeps at most one pending request.
            card.removeCallbacks(askForUsb);
            card.postDelayed(askForUsb, ASK_FOR_USB_AFTER_MS);
        }
    }
    @Override protected void onDestroy() {
        // Hiding the panel first means no open-panel state outlives the activity.
        if (panel.showing()) panel.hide();
        // After release the pool cannot play. The activity is finished at this point, so that does
        // not matter.
        chimePool.release();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The HOME button lands here: close the panels and go back to the first tile.
        if (panel.showing()) panel.hide();
        // The HOME button cannot close the settings panel until setup is done.
        if (settingsPanel.showing() && AppSettings.get(this).setupDone()) settingsPanel.hide();
        if (row.getChildCount() > 0) {
            scroller.smoothScrollTo(0, 0);
            row.getChildAt(0).requestFocus();
        }
    }

    @Override public void onBackPressed() {
        // Back only closes an open panel; on the home itself it does nothing.
        if (settingsPanel.showing()) closeSettings();
        else if (panel.showing()) closeTreePanel();
    }

    // ---- TreePanel.Host ------------------------------------------------------------------

    @Override public String tvHomeLabel() {
        return systemHome == null || systemHome.main == null ? "TV home" : systemHome.label;
    }

    /** Closes the tree panel and hands focus back to the card, or else the first tile. */
    @Override public void closeTreePanel() {
        panel.hide();
        if (card.getVisibility() == View.VISIBLE) card.requestFocus();
        else if (row.getChildCount() > 0) row.getChildAt(0).requestFocus();
    }

    // ---- TreeCard.Host -------------------------------------------------------------------

    @Override public void openTreePanel() {
        panel.show();
        panel.requestFocus();
    }

    @Override public void toggleTvSound() {
        if (!link.sound().hasPermission()) {
            Toast.makeText(this,
                    "Android will ask to \u201crecord audio\u201d: that is its name for hearing the "
                            + "TV's own sound. No microphone is used.", Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        // Switches listening on or off. The service is started only if the tree is present.
        boolean now = !link.soundEnabled();
        link.setSoundEnabled(now);
        if (!now) TreeService.stop(this);
        else if (link.devicePresent()) TreeService.start(this);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        if (code != REQ_AUDIO) return;
        // An empty grant array means the request was cancelled. That is handled as a refusal.
        if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
            link.setSoundEnabled(true);
            if (link.devicePresent()) TreeService.start(this);
        } else {
            // Says why it matters and where the permission can be given later.
            Toast.makeText(this, "Without it the tree can't follow the TV's sound. You can "
                            + "allow it later in Settings \u203a Apps \u203a Christmas Countdown "
                            + "\u203a Permissions (Microphone).", Toast.LENGTH_LONG).show();
        }
        // Redraws the panel so it shows the new sound state.
        panel.invalidate();
    }

    // ---- window --------------------------------------------------------------------------

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        // Immersive full screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // ---- the row -------------------------------------------------------------------------

    private void loadApps() {
        PackageManager pm = getPackageManager();

        // The TV apps: everything with a leanback launcher activity.
        List<ResolveInfo> apps;
        try {
            apps = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        } catch (RuntimeException e) {
            apps = Collections.emptyList();
        }

        // Collect first, sort second. Skips this app, the TV's own home and duplicate packages.
        List<Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo ri : apps) {
            String pkg = ri.activityInfo.packageName;

            // Leaves out this app, the TV's own home packages, and any package already seen. A
            // package with more than one leanback activity therefore gets only its first activity.
            if (pkg.equals(getPackageName())) continue;
            if (systemHome.packages.contains(pkg)) continue;
            if (!seen.add(pkg)) continue;

            // indexOf returns -1 for an unlisted package. Those get rank 1000, which sorts after
            // all ten listed packages.
            int rank = PRIORITY.indexOf(pkg);
            CharSequence name = ri.loadLabel(pm);
            // When an app has no label, its package name is used instead.
            entries.add(new Entry(ri, name != null ? name.toString() : pkg,
                    rank < 0 ? 1000 : rank));
        }
        Collections.sort(entries, (a, b) -> {
            // Ranks stay between 0 and 1000, so the subtraction cannot overflow. Equal ranks,
            // which means all unlisted apps, are sorted by label with case ignored.
            if (a.rank != b.rank) return a.rank - b.rank;
            return a.label.compareToIgnoreCase(b.label);
        });

        ApplicationInfo tvHome = systemHome.main != null
                ? enabledApp(pm, systemHome.main.getPackageName()) : null;

        // Rebuild only on a real change, so the row doesn't flash.
        String fingerprint = fingerprint(entries, tvHome != null);
        // When the apps, their labels and the TV home tile are unchanged, the row and its focus
        // are left alone.
        if (fingerprint.equals(loadedKey)) return;
        loadedKey = fingerprint;

        // Rebuilding the row destroys whatever held focus; remember it to restore below.
        View focused = getCurrentFocus();
        // Every tile carries a tag: its flattened component, "tv-home", "settings" or
        // SETTINGS_TILE. After the rebuild, the tile with the same tag gets focus back.
        Object retain = focused != null ? focused.getTag() : null;

        row.removeAllViews();

        for (Entry e : entries) {
            ComponentName component =
                    new ComponentName(e.info.activityInfo.packageName, e.info.activityInfo.name);
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    .setComponent(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The activity's icon at the highest density first, then its plain icon, then its
            // banner, and the plain icon once more as a last resort.
            int iconRes = e.info.activityInfo.getIconResource();
            Drawable icon = null;
            // An iconRes of 0 means the activity has no icon of its own. The banner is tried next.
            if (iconRes != 0) icon = hiRes(pm, e.info.activityInfo.applicationInfo, iconRes);

            if (icon == null && iconRes != 0) icon = safeIcon(pm, e.info);

            boolean fitToHeight = false;
            if (icon == null) {
                icon = safeBanner(pm, e.info);
                // Banners are wide, so a tile showing one is fitted to the tile's height.
                fitToHeight = icon != null;
            }
            // Last attempt. The icon may still be null here.
            if (icon == null) icon = safeIcon(pm, e.info);

            addTile(e.label, icon, fitToHeight, launch, component.flattenToString(), false);
        }

        // The TV's own home, because we have displaced it.
        if (tvHome != null) {
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setComponent(systemHome.main)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Drawable icon = hiRes(pm, tvHome, tvHome.icon);
            if (icon == null) icon = tvHome.loadIcon(pm);
            // Only this tile allows the TV home through HomeButtonService. It uses CATEGORY_HOME
            // and does not reset the task.
            addTile(systemHome.label, icon, false, launch, "tv-home", true);
        }

        Intent settings = new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addTile("Settings", settingsIcon(pm, settings), false, settings, "settings", false);

        // Ours: drawn rather than fetched, and it opens the settings panel.
        addTile("TelriTor", new TelriTorIcon(getResources()), false, SETTINGS_TILE,
                () -> settingsPanel.show(false));

        if (retain != null) {
            View v = row.findViewWithTag(retain);
            if (v != null) v.requestFocus();
        }
    }

    /**
     * A distinct string per tile: component and label of each app, and whether the TV home
     * tile is there. Icons are left out, as they are recreated on every scan.
     */
    private static String fingerprint(List<Entry> entries, boolean hasTvHome) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            // Packages are unique after the skipping above, so package and label together identify
            // an entry.
            sb.append(e.info.activityInfo.packageName).append('/').append(e.label).append(';');
        }
        // Adding or removing the TV home tile alone also changes the fingerprint.
        sb.append(hasTvHome);
        return sb.toString();
    }

    private void addTile(String label, Drawable icon, boolean banner, Intent launch, String tag,
                         boolean allowTvHome) {
        addTile(label, icon, banner, tag, () -> {
            HomeButtonService.allowTvHome = allowTvHome;
            launch(launch, label);
        });
    }

    private void addTile(String label, Drawable icon, boolean banner, String tag, Runnable click) {
        AppTile tile = new AppTile(this, scale, semibold, label, icon, banner);
        tile.setTag(tag);
        tile.setOnClickListener((v) -> click.run());

        // Bring the focused tile into view without the user having to hunt for it.
        tile.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) centre(v);
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The first tile gets no left margin, because the row's padding already spaces it from the
        // edge.
        lp.leftMargin = row.getChildCount() > 0 ? px(22) : 0;
        row.addView(tile, lp);
    }

    /** Scrolls so that {@code view} sits in the middle of the row. */
    private void centre(View view) {
        // The tile's centre minus half the row's width. Example: a tile at left 1000 and width 200
        // in a row 1920 wide gives 1100 - 960 = 140. Tiles near the start give negative values,
        // which are clamped to 0.
        int target = (view.getLeft() + view.getWidth() / 2) - scroller.getWidth() / 2;
        scroller.smoothScrollTo(Math.max(0, target), 0);
    }

    private void launch(Intent intent, String label) {
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(this, "Couldn't open " + label, Toast.LENGTH_SHORT).show();
        }
    }

    /** The package's application info if it is installed and enabled, or null. */
    private static ApplicationInfo enabledApp(PackageManager pm, String pkg) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            // A disabled TV home returns null, so no tile is added for it.
            return ai.enabled ? ai : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's drawable {@code iconRes} at the highest density, or null. */
    private static Drawable hiRes(PackageManager pm, ApplicationInfo ai, int iconRes) {
        // A resource id of 0 means there is no icon to load.
        if (iconRes == 0) return null;
        try {
            return pm.getResourcesForApplication(ai)
                    .getDrawableForDensity(iconRes, DisplayMetrics.DENSITY_XXXHIGH, null);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    private static Drawable safeBanner(PackageManager pm, ResolveInfo info) {
        try {
            return info.activityInfo.loadBanner(pm);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Drawable safeIcon(PackageManager pm, ResolveInfo info) {
        try {
            return info.loadIcon(pm);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The icon of whatever activity handles {@code settings}, at the highest density if it can. */
    private static Drawable settingsIcon(PackageManager pm, Intent settings) {
        try {
            ResolveInfo info = pm.resolveActivity(settings, 0);
            if (info == null) return null;
            // Falls back to the default icon when the highest-density one cannot be loaded.
            Drawable d = hiRes(pm, info.activityInfo.applicationInfo, info.activityInfo.getIconResource());
            if (d == null) d = info.loadIcon(pm);
            return d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private Typeface loadTypeface(String path, Typeface fallback) {
        return SceneView.font(this, path, fallback);
    }

    private int px(float v) {
        return Math.round(v * scale);
    }

    private static final class Entry {
        final ResolveInfo info;
        final String label;
        final int rank;

        Entry(ResolveInfo info, String label, int rank) {
            this.info = info;
            this.label = label;
            this.rank = rank;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SettingsPanel.Host
    // ---------------------------------------------------------------------------------------------

    @Override public void closeSettings() {
        // Leaving the settings panel by any route ends first-run setup, so it will not open on its
        // own again.
        settingsPanel.hide();
        // Leaving the panel, by any way, counts as setup done.
        AppSettings.get(this).setSetupDone();
        // Focus goes back to the tile it was opened from, or else the first tile.
        View tile = row.findViewWithTag(SETTINGS_TILE);
        if (tile != null) tile.requestFocus();
        else if (row.getChildCount() > 0) row.getChildAt(0).requestFocus();
    }

    @Override public void openAccessibilitySettings() {
        openTvSettings("Accessibility (Settings \u203a System \u203a Accessibility)",
                "android.settings.ACCESSIBILITY_TV_OEM_LINK",
                Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }

    @Override public void openScreensaverSettings() {
        openTvSettings("Ambient mode or Screen saver (Settings \u203a System)",
                Settings.ACTION_DREAM_SETTINGS,
                "com.google.android.tv.settings.ambient",
                Settings.ACTION_DISPLAY_SETTINGS);
    }

    /**
     * Opens the first of {@code actions} that resolves to a real settings screen; if none
     * does, tells the user where to look instead.
     */
    private void openTvSettings(String where, String... actions) {
        PackageManager pm = getPackageManager();
        for (String action : actions) {
            Intent i = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo r;
            try {
                r = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (RuntimeException e) {
                r = null;
            }
            // Skip actions that only resolve to the framework's stub package.
            if (r == null || r.activityInfo == null
                    || r.activityInfo.packageName.contains("frameworkpackagestubs")) continue;
            // If starting the activity fails, the next action is tried. The toast appears only
            // when every action fails.
            try {
                startActivity(i);
                return;
            } catch (RuntimeException ignored) {
            }
        }
        Toast.makeText(this, "Open the TV's Settings and look for " + where,
                Toast.LENGTH_LONG).show();
    }

    /** Lets the user search for a city or use the automatic location for the weather. */
    @Override public void pickPlace() {
        String[] how = { "Search for a city\u2026", "Use my internet location (automatic)" };
        new AlertDialog.Builder(this)
                .setTitle("Weather location")
                .setItems(how, (d, which) -> {
                    if (which == 0) askCity();
                    else {
                        AppSettings.get(this).usePlaceAuto();
                        settingsPanel.refresh();
                    }
                })
                .show();
    }

    private void askCity() {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setHint("City or town");
        new AlertDialog.Builder(this)
                .setTitle("Weather location")
                .setView(input)
                .setPositiveButton("Search", (d, w) -> searchCity(input.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void searchCity(String query) {
        // A blank query starts no search.
        if (query.trim().isEmpty()) return;
        Toast.makeText(this, "Searching\u2026", Toast.LENGTH_SHORT).show();
        // The search runs off the UI thread. The dialogs are shown back on the UI thread.
        new Thread(() -> {
            List<WeatherPlace.Place> found = WeatherPlace.search(query);
            runOnUiThread(() -> {
                // The result may arrive after the home has started finishing. A dialog must not be
                // shown then.
                if (isFinishing()) return;
                if (found.isEmpty()) {
                    Toast.makeText(this, "No place called \u201c" + query.trim() + "\u201d found",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[found.size()];
                for (int i = 0; i < labels.length; i++) {
                    WeatherPlace.Place p = found.get(i);
                    // The detail part is left out when it is empty, so no stray comma appears.
                    labels[i] = p.detail.isEmpty() ? p.name : p.name + ", " + p.detail;
                }
                // A city name is rarely unique, so the user picks the right one.
                new AlertDialog.Builder(this)
                        .setTitle("Which one?")
                        .setItems(labels, (d, which) -> {
                            WeatherPlace.Place p = found.get(which);
                            AppSettings.get(this).setPlace(p.name, p.lat, p.lon, false);
                            settingsPanel.refresh();
                        })
                        .show();
            });
        }, "place-search").start();
    }
}
