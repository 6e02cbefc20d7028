package com.telritor.christmascountdown;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.telritor.christmascountdown.stubs.TreeStandIn;
import com.telritor.christmascountdown.stubs.TvAudio;
import com.telritor.christmascountdown.stubs.TvStandIn;
import com.telritor.christmascountdown.stubs.WebStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The TV of the stand-in, fresh for each test: its apps, the web services, no tree. */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTest {

    protected Application app;

    @Before public void setUpTv() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons would otherwise outlive the test's application.
        ReflectionHelpers.setStaticField(TreeLink.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(HomeActivity.class, "lastChime", 0L);
        HomeButtonService.allowTvHome = false;
        WebStandIn.install();
        TvStandIn.installApps(app);
        shadowOf(app).checkActivities(true);
    }

    @After public void tearDownTv() {
        TreeLink link = ReflectionHelpers.getStaticField(TreeLink.class, "instance");
        if (link != null) {
            link.setPanelOpen(false);
            link.setHomeShowing(false);
            link.setServiceRunning(false);
        }
        TreeStandIn.unplug(app);
        TvAudio.mute();
        TreeStandIn.takeReceived();
    }

    /** The home with first-run setup already done. */
    protected ActivityController<HomeActivity> startSetUpHome() {
        AppSettings.get(app).setSetupDone();
        return TvStandIn.startHome();
    }

    /** Lets about {@code ms} of real time pass, the device clock with it. */
    protected static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets time pass until {@code done}, for at most twenty seconds. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            pass(20);
        }
        fail("timed out");
    }

    protected static void press(HomeActivity home, int... codes) {
        for (int code : codes) TvStandIn.press(home.getWindow().getDecorView(), code);
    }

    /** A connected tree: plugged in, allowed, answering. */
    protected TreeLink connectTree() throws Exception {
        TreeStandIn.plug(app);
        TreeLink link = TreeLink.get(app);
        link.setPanelOpen(true);
        link.requestUsbPermission();
        TreeStandIn.answer(app, true);
        until(() -> link.status() == TreeLink.CONNECTED && !link.effects().isEmpty());
        return link;
    }

    protected static String label(View tile) {
        return String.valueOf(tile.getContentDescription());
    }
}
