/*
 * Drives HomeActivity as the TV launches it and checks each of its jobs: the countdown scene, the
 * app tiles, the chime, the settings panel and its shortcuts, the weather place, and the tree card
 * with the TV-sound link. Tests start with setup done through startSetUpHome, except the first-run
 * test, which uses TvStandIn.startHome directly. Private fields are read by name through
 * ReflectionHelpers, so renaming a field such as row, chimePool or settingsPanel breaks these
 * tests. Keys go through press to the decor view, and pass and until let main-looper time run
 * alongside real time for work done off the main thread.
 */
package com.telritor.christmascountdown;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telritor.christmascountdown.stubs.TreeStandIn;
import com.telritor.christmascountdown.stubs.TvAudio;
import com.telritor.christmascountdown.stubs.TvStandIn;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home's jobs, through HomeActivity as the TV starts it. */
public class HomeTest extends TvTest {

    /**
     * Returns the labels of the children of the private row, in on-screen order, each taken from
     * its content description.
     */
    private static List<String> tiles(HomeActivity home) {
        LinearLayout row = ReflectionHelpers.getField(home, "row");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) labels.add(label(row.getChildAt(i)));
        return labels;
    }

    /**
     * Returns the first tile whose label matches, and throws AssertionError when none does, so a
     * missing tile fails the test.
     */
    private static View tile(HomeActivity home, String label) {
        LinearLayout row = ReflectionHelpers.getField(home, "row");
        for (int i = 0; i < row.getChildCount(); i++) if (label(row.getChildAt(i)).equals(label)) return row.getChildAt(i);
        throw new AssertionError("no tile " + label);
    }

    /**
     * Depends on the layout order: the content view's first child is the root, and the root's
     * first child is the scene.
     */
    private static SceneView scene(HomeActivity home) {
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return (SceneView) root.getChildAt(0);
    }

    @Test public void sceneCountsDownAndShowsClockAndWeather() throws Exception {
        // Sets UTC as the default zone so that the scene's local clock and date match the now
        // computed below in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AppSettings.get(app).set(AppSettings.CLOCK_24, true);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime christmas = ZonedDateTime.of(now.getYear(), 12, 25, 0, 0, 0, 0, ZoneOffset.UTC);
        // On or after midnight of 25 December, the target moves to the next year; for example, on
        // 25 December at 10:00 the countdown runs to next year's Christmas.
        if (!now.isBefore(christmas)) christmas = christmas.plusYears(1);
        HomeActivity home = startSetUpHome().get();
        SceneView scene = scene(home);
        // Drawing once on a small bitmap makes the scene fill in the text fields read below.
        scene.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(192, 108, android.graphics.Bitmap.Config.ARGB_8888)));

        assertEquals("COUNTDOWN TO CHRISTMAS " + christmas.getYear(), ReflectionHelpers.getField(scene, "overlineText"));
        String[] values = ReflectionHelpers.getField(scene, "values");
        // toDays truncates, so 10 days and 5 hours left shows as "10".
        assertEquals(Long.toString(Duration.between(now, christmas).toDays()), values[0]);
        // Only the hour is fixed; minutes and seconds may be any two digits.
        assertTrue(((String) ReflectionHelpers.getField(scene, "timeText")).matches(
                String.format("%02d:\\d\\d:\\d\\d", now.getHour())));
        assertEquals(now.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)),
                ReflectionHelpers.getField(scene, "dateText"));
        // The weather text is filled in asynchronously, so the test polls until it appears.
        until(() -> ReflectionHelpers.getField(scene, "weatherText") != null);
        assertTrue(((String) ReflectionHelpers.getField(scene, "weatherText")).matches("-?\\d+°C  .*  ·  Rovaniemi"));

        // Taken off the window and put back at the same size, the scene paints its backdrop again.
        ViewGroup root = (ViewGroup) scene.getParent();
        root.removeView(scene);
        root.addView(scene, 0);
        assertNotNull(ReflectionHelpers.getField(scene, "backdrop"));
    }

    @Test public void tilesAreRankedAndOpenTheirApp() throws Exception {
        HomeActivity home = startSetUpHome().get();
        // The tiles are expected in this ranked order, with the settings tile last.
        assertEquals(Arrays.asList("Netflix", "YouTube", "Prime Video", "Sony LIV", "Jellyfin", "Plex",
                "Spotify", "Google TV", "Settings", "TelriTor"), tiles(home));
        assertTrue(tile(home, "Netflix").isFocused());

        tile(home, "YouTube").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.youtube.tv", started.getComponent().getPackageName());

        // The package is removed after the tiles are built, so the click finds no activity and the
        // home shows a toast.
        TvStandIn.uninstall(app.getPackageManager(), "org.jellyfin.androidtv");
        tile(home, "Jellyfin").performClick();
        assertEquals("Couldn't open Jellyfin", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Nothing plays until the sound reports loaded, and then it plays once. A restart about 1 s
     * later adds nothing, and one about 5.2 s after the first play adds a second playback, so the
     * 5 s hold is measured from the last chime.
     */
    @Test public void chimePlaysOnceLoadedButNotTwiceWithinFiveSeconds() throws Exception {
        ActivityController<HomeActivity> controller = startSetUpHome();
        SoundPool pool = ReflectionHelpers.getField(controller.get(), "chimePool");
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.chime).isEmpty());
        shadowOf(pool).notifyResourceLoaded(R.raw.chime, true);
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.chime).size());

        controller.pause().stop();
        pass(1000);
        controller.restart().resume();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.chime).size());
        controller.pause().stop();
        pass(4200);
        controller.restart().resume();
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.chime).size());
    }

    @Test public void noChimeWhenSwitchedOff() {
        AppSettings.get(app).set(AppSettings.CHIME, false);
        ActivityController<HomeActivity> controller = startSetUpHome();
        SoundPool pool = ReflectionHelpers.getField(controller.get(), "chimePool");
        shadowOf(pool).notifyResourceLoaded(R.raw.chime, true);
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.chime).isEmpty());
    }

    /**
     * Without setSetupDone, the home opens the settings panel with focus on its top row.
     */
    @Test public void firstRunOpensSettingsWhoseSwitchesChangeTheScene() {
        ActivityController<HomeActivity> controller = TvStandIn.startHome();
        HomeActivity home = controller.get();
        SettingsPanel panel = ReflectionHelpers.getField(home, "settingsPanel");
        assertTrue(panel.showing() && panel.isFocused());
        // Records the starting value so the toggle check holds whichever default clock24 has.
        boolean clock24 = AppSettings.get(app).clock24();

        // CENTER on the top row turns the chime off, and each later pair of DOWN presses reaches
        // the next switch checked here; the scene's own clock24 and branding fields follow the
        // settings at once.
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(AppSettings.get(app).chime());
        press(home, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(!clock24, AppSettings.get(app).clock24());
        SceneView scene = scene(home);
        assertEquals(!clock24, ReflectionHelpers.getField(scene, "clock24"));
        press(home, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(AppSettings.get(app).branding());
        assertFalse(ReflectionHelpers.getField(scene, "branding"));

        // Four more DOWN presses reach the row whose CENTER closes the panel, marks setup done and
        // moves focus to the settings tile; a pause and resume does not reopen it.
        for (int i = 0; i < 4; i++) press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(panel.showing());
        assertTrue(AppSettings.get(app).setupDone());
        assertEquals("TelriTor", label(home.getCurrentFocus()));
        controller.pause().resume();
        assertFalse(panel.showing());

        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(panel.showing());
    }

    /**
     * Row 5 opens a choice list: item 0 asks for a name to search, and item 1 switches back to
     * automatic. Picking a result stores only the name part, turns automatic off and stores the
     * latitude.
     */
    @Test public void weatherPlaceIsSearchedPickedOrAutomatic() throws Exception {
        HomeActivity home = startSetUpHome().get();
        SettingsPanel panel = openSettingsAt(home, 5);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Springfield");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search runs off the main thread, so the test waits for a different dialog that is
        // already showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which one?", shadowOf(which).getTitle());
        assertEquals("Springfield, Missouri, United States", shadowOf(which).getItems()[1]);

        shadowOf(which).clickOnItem(1);
        AppSettings settings = AppSettings.get(app);
        assertEquals("Springfield", settings.placeName());
        assertFalse(settings.placeAuto());
        assertEquals(37.2153, settings.lat(), 1e-4);

        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(settings.placeAuto());
        // Automatic detection finishes later, so the test polls the panel's content description
        // until it names the detected place.
        until(() -> "Weather location: Rovaniemi (automatic)".equals(String.valueOf(panel.getContentDescription())));
    }

    /**
     * Rows 6 and 7 launch the accessibility and screen-saver settings. With the settings package
     * gone, the same rows show a toast saying where to look, and no activity starts.
     */
    @Test public void settingsShortcutsOpenTheTvScreensOrSayWhereToLook() throws Exception {
        HomeActivity home = startSetUpHome().get();
        openSettingsAt(home, 6);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        press(home, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        TvStandIn.uninstall(app.getPackageManager(), TvStandIn.SETTINGS);
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open the TV's Settings and look for Ambient mode"));
        press(home, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open the TV's Settings and look for Accessibility"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The settings panel opened from the TelriTor tile, with row {@code row} chosen. */
    private static SettingsPanel openSettingsAt(HomeActivity home, int row) throws InterruptedException {
        // The 100 ms pause lets the panel open before the DOWN presses move from its top row.
        tile(home, "TelriTor").performClick();
        pass(100);
        for (int i = 0; i < row; i++) press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        return ReflectionHelpers.getField(home, "settingsPanel");
    }

    /**
     * The card stays hidden until a tree is plugged in. USB permission is not asked within the
     * first 6.3 s or so after plugging, and only after that does until see the request.
     */
    @Test public void treeCardOpensThePanelWhoseChangesReachTheTree() throws Exception {
        HomeActivity home = startSetUpHome().get();
        TreeCard card = ReflectionHelpers.getField(home, "card");
        TreePanel panel = ReflectionHelpers.getField(home, "panel");
        assertEquals(View.GONE, card.getVisibility());

        TreeStandIn.plug(app);
        pass(300);
        assertEquals(View.VISIBLE, card.getVisibility());
        pass(6000);
        assertFalse(TreeStandIn.permissionAsked());
        until(TreeStandIn::permissionAsked);
        TreeStandIn.answer(app, true);
        TreeLink link = TreeLink.get(app);
        until(() -> link.status() == TreeLink.CONNECTED);

        // UP moves focus from the tiles to the card.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertSame(card, home.getCurrentFocus());
        press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(panel.showing() && panel.isFocused());
        pass(100);
        boolean on = link.isOn();
        // Clears the log so the check below sees only lines sent after the RIGHT press.
        TreeStandIn.takeReceived();
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT flips the tree's power, sent as a set line with on=0 or on=1. Two seconds later,
        // the link reports the new state.
        until(() -> TreeStandIn.takeReceived().contains("XT s on=" + (on ? 0 : 1)));
        pass(2000);
        assertEquals(!on, link.isOn());

        // BACK closes the panel and returns focus to the card. Unplugging then hides the card and
        // moves focus to the first tile.
        press(home, KeyEvent.KEYCODE_BACK);
        assertFalse(panel.showing());
        assertSame(card, home.getCurrentFocus());
        TreeStandIn.unplug(app);
        pass(300);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Netflix", label(home.getCurrentFocus()));
        until(() -> link.status() == TreeLink.NO_DEVICE);
    }

    @Test public void tvSoundReachesTheTree() throws Exception {
        HomeActivity home = startSetUpHome().get();
        // Turns the tree on with effect 6, which TreeStandIn lists as a music effect.
        TreeLink link = connectTree();
        link.set("on", 1);
        link.set("fx", 6);

        // Without the record-audio permission, the first toggle shows a toast and starts the
        // system permission request. Granting it starts TreeService.
        home.toggleTvSound();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("record audio"));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        TvStandIn.answerPermissions(home, asked, true);
        assertEquals(TreeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        until(() -> link.sound().running());

        TvAudio.play(beats());
        // takeReceived folds XA lines into one summary. The test waits for one whose beat count is
        // not 0, then for the tree to report that it hears the TV.
        until(() -> TreeStandIn.takeReceived().stream().anyMatch(l -> l.startsWith("XA") && !l.contains("beats 0,")));
        assertNotNull(link.sound().bands());
        until(link::treeHearsTv);

        // The second toggle turns sound off and stops the service.
        home.toggleTvSound();
        assertFalse(link.soundEnabled());
        assertEquals(TreeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Eight seconds of a bass drum at two beats a second, as a 16-bit WAV. */
    private static File beats() throws Exception {
        // 22050 frames a second for 8 s gives 176400 frames; at 2 bytes each, with a 44-byte
        // header, the buffer is 352844 bytes.
        int rate = 22050, frames = rate * 8;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header is written little-endian; its size fields are the data length plus 36 and the
        // data length itself (frames * 2).
        b.putInt(0x46464952).putInt(36 + frames * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // t restarts every rate / 2 = 11025 frames, so a new hit starts every half second.
            double t = (i % (rate / 2)) / (double) rate;
            // A 60 Hz sine fades by e^(-10t). At t = 0.1 s the envelope is about 0.37, so the peak
            // is near 11000, and 30000 stays within a short.
            b.putShort((short) (Math.sin(2 * Math.PI * 60 * t) * Math.exp(-t * 10) * 30000));
        }
        File wav = File.createTempFile("beats", ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) { out.write(b.array()); }
        return wav;
    }
}
