/*
 * Checks that the accessibility service answers the TV launcher's home window by starting
 * HomeActivity, and starts nothing when the home is allowed, the last redirect was too recent, or
 * another launcher screen is shown. Each test sends one window-state event through windowShown and
 * reads the activity the app started in response.
 */
package com.telritor.christmascountdown;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.telritor.christmascountdown.stubs.TvStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** HOME brings this home back, unless the TV home was asked for. */
public class HomeButtonServiceTest extends TvTest {

    private HomeButtonService service;

    @Before public void connect() throws Exception {
        // The TV has been up a while: its uptime is past the first 1.5 s gap.
        pass(1600);
        service = Robolectric.buildService(HomeButtonService.class).create().get();
    }

    /**
     * Builds a window-state event from the launcher package with the given class name and hands it
     * straight to the service. It returns the next activity started on the app, or null when the
     * service started none.
     */
    private Intent windowShown(String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(TvStandIn.LAUNCHER);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void homeButtonBringsThisHomeBack() {
        assertEquals(HomeActivity.class.getName(), windowShown(TvStandIn.LAUNCHER_HOME).getComponent().getClassName());
    }

    @Test public void noRedirectWhileTheTvHomeIsAllowed() {
        // The flag is static, so TvTest resets it to false before each test; a value set here does
        // not carry into the next test.
        HomeButtonService.allowTvHome = true;
        assertNull(windowShown(TvStandIn.LAUNCHER_HOME));
    }

    /**
     * The first redirect happens at t. At t+1000 ms nothing starts, and at t+1600 ms a redirect
     * starts again, so the service's minimum gap lies between those two times.
     */
    @Test public void oneRedirectPerOneAndAHalfSeconds() throws Exception {
        windowShown(TvStandIn.LAUNCHER_HOME);
        pass(1000);
        assertNull(windowShown(TvStandIn.LAUNCHER_HOME));
        pass(600);
        assertEquals(HomeActivity.class.getName(), windowShown(TvStandIn.LAUNCHER_HOME).getComponent().getClassName());
    }

    @Test public void otherScreensOfTheLauncherAreLeftAlone() {
        // Installs the apps activity so the class name resolves to a real launcher activity rather
        // than an unknown window.
        TvStandIn.install(app.getPackageManager(), TvStandIn.LAUNCHER, TvStandIn.LAUNCHER + ".apps.AppsActivity",
                "Apps", new android.content.IntentFilter("com.google.android.apps.tv.launcherx.APPS"));
        assertNull(windowShown(TvStandIn.LAUNCHER + ".apps.AppsActivity"));
        // A dialog's window is no activity: the last activity seen stays the one that counts.
        assertNull(windowShown("android.app.Dialog"));
    }
}
