/*
 * The TV stand-in: Android's place is taken by Robolectric, which runs HomeActivity at 1920x1080 on
 * a TV with apps (stubs/apps.txt), its own launcher and a settings app, the tree (TreeStandIn), the
 * TV's sound (TvAudio) and the web services (WebStandIn). It reads commands from standard input,
 * one a line, lets the device clock move with real time, and after each command prints a report.
 */
package com.telritor.christmascountdown.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telritor.christmascountdown.HomeActivity;
import com.telritor.christmascountdown.HomeButtonService;
import com.telritor.christmascountdown.R;
import com.telritor.christmascountdown.TreeService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class TvStandIn {

    public static final String LAUNCHER = "com.google.android.apps.tv.launcherx";
    public static final String LAUNCHER_HOME = LAUNCHER + ".home.HomeActivity";
    public static final String SETTINGS = "com.android.tv.settings";
    /** What is in front while Android's permission dialog is. */
    private static final String PERMISSION_DIALOG = "the permission dialog";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Tv.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The TV under Robolectric, with native graphics so the screen renders. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Tv {
        @Test public void run() throws Exception {
            new TvStandIn().session(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }

    // ---- the TV's apps ----------------------------------------------------------------------

    /** Installs the TV's launcher, its settings screens and the apps in stubs/apps.txt. */
    public static void installApps(Context context) throws IOException {
        PackageManager pm = context.getPackageManager();
        install(pm, LAUNCHER, LAUNCHER_HOME, "Google TV", filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
        install(pm, SETTINGS, SETTINGS + ".MainSettings", "Settings", filter(Settings.ACTION_SETTINGS));
        install(pm, SETTINGS, SETTINGS + ".accessibility.AccessibilityActivity", "Accessibility",
                filter(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        install(pm, SETTINGS, SETTINGS + ".device.display.daydream.DaydreamActivity", "Screen saver",
                filter(Settings.ACTION_DREAM_SETTINGS));
        // Android's permission dialog, in the package the host names for it.
        String permissions = pm.getPermissionControllerPackageName();
        install(pm, permissions, permissions + ".GrantPermissionsActivity", "Permissions",
                filter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        for (String line : Files.readAllLines(Paths.get("stubs/apps.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] app = line.split("\\|");
            install(pm, app[0], app[1], app[2], filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER));
        }
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String c : categories) f.addCategory(c);
        return f;
    }

    /** One activity of a package, installing the package first if it is new. */
    public static void install(PackageManager pm, String pkg, String activity, String label, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, activity);
        PackageInfo info;
        try {
            info = pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = label;
            info.applicationInfo.enabled = true;
            shadowOf(pm).installPackage(info);
        }
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = activity;
        ai.nonLocalizedLabel = label;
        ai.exported = true;
        ai.enabled = true;
        ai.applicationInfo = info.applicationInfo;
        shadowOf(pm).addOrUpdateActivity(ai);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    /**
     * Starts the home as the TV does. Its window is shown before onResume: Robolectric's views
     * count as in touch mode until their window is up, which no TV's are.
     */
    public static ActivityController<HomeActivity> startHome() {
        // A TV has no touch screen, so its windows are never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
                .create().start().postCreate(null).visible().resume().windowFocusChanged(true);
    }

    /** An activity's focus as Android keeps it: the focused view of its window. */
    @Implements(Activity.class)
    public static class Screen extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation @Override
        protected View getCurrentFocus() {
            return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
        }
    }

    /** Removes a package with its activities. */
    public static void uninstall(PackageManager pm, String pkg) throws PackageManager.NameNotFoundException {
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        for (ActivityInfo a : info.activities == null ? new ActivityInfo[0] : info.activities) {
            ComponentName component = new ComponentName(pkg, a.name);
            shadowOf(pm).clearIntentFilterForActivity(component);
            shadowOf(pm).removeActivity(component);
        }
        shadowOf(pm).removePackage(pkg);
    }

    // ---- the session -------------------------------------------------------------------------

    private final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    private final List<String> report = new ArrayList<>();
    private ActivityController<HomeActivity> home;
    private HomeButtonService homeButton;
    private ServiceController<TreeService> treeService;
    /** What is in front of the home, or null while the home is. */
    private String front;
    /** Android's permission dialog while it waits for an answer. */
    private Intent askedPermissions;
    private boolean usbAsked;
    private int toasts, chimes;
    private long lastTick;

    private void session(BufferedReader in) throws Exception {
        WebStandIn.install();
        installApps(app);
        shadowOf(app).checkActivities(true);
        home = startHome();
        report.add("home started");
        // The chime finishes loading a moment after the home asked for it, as on a device.
        shadowOf((SoundPool) ReflectionHelpers.getField(home.get(), "chimePool"))
                .notifyResourceLoaded(R.raw.chime, true);
        // As if turned on in Settings > Accessibility.
        homeButton = Robolectric.buildService(HomeButtonService.class).create().get();
        ReflectionHelpers.callInstanceMethod(homeButton, "onServiceConnected");

        LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (IOException ignored) {
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        lastTick = System.nanoTime();
        pass(500);
        print("start");
        while (true) {
            String line = commands.poll(40, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) continue;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                report.add("error: " + e);
                e.printStackTrace();
            }
            pass(400);
            print(line);
        }
        if (treeService != null) treeService.destroy();
        toBackground();
        home.destroy();
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "key": key(arg); break;
            case "home": homeButton(); break;
            case "wait": pass(Math.round(Double.parseDouble(arg) * 1000)); break;
            case "text": ((EditText) dialogField()).setText(arg); break;
            case "pick": shadowOf((AlertDialog) dialog()).clickOnItem(Integer.parseInt(arg)); break;
            case "ok": ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); break;
            case "cancel": dialog().cancel(); break;
            case "shot": shot(new File(arg)); report.add("saved " + arg); break;
            case "plug": TreeStandIn.plug(app); report.add("tree plugged in"); break;
            case "unplug": TreeStandIn.unplug(app); report.add("tree unplugged"); break;
            case "allow": answer(true); break;
            case "deny": answer(false); break;
            case "play": TvAudio.play(new File(arg)); report.add("the TV plays " + arg); break;
            case "mute": TvAudio.mute(); report.add("the TV is silent"); break;
            case "install":
                String[] app = arg.split("\\s+", 2);
                install(this.app.getPackageManager(), app[0], app[0] + ".MainActivity",
                        app.length > 1 ? app[1] : app[0],
                        filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER));
                report.add("installed " + arg);
                break;
            case "uninstall": uninstall(this.app.getPackageManager(), arg); report.add("removed " + arg); break;
            default: report.add("unknown command; try key, home, text, pick, ok, cancel, wait, shot, "
                    + "plug, unplug, allow, deny, play, mute, install, uninstall, quit");
        }
    }

    /** A remote key, to the window in front. */
    private void key(String name) {
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) { report.add("no such key: " + name); return; }
        if (front != null) {
            if (code == KeyEvent.KEYCODE_BACK) {
                report.add("left " + front);
                front = null;
                home.restart().resume();
                report.add("home restarted and resumed");
            } else {
                report.add("the key went to " + front);
            }
            return;
        }
        Dialog d = dialog();
        press(d != null ? d.getWindow().getDecorView() : home.get().getWindow().getDecorView(), code);
    }

    /** A key pressed and let go on a window, moving focus as the view root does with an arrow no view took. */
    public static void press(View root, int code) {
        if (!root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            // Only the four arrows move focus here; Android's view root also moves focus forward
            // or back on an unhandled TAB, which this leaves where it is.
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = root.findFocus();
            View next = direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** HOME: the TV's launcher comes up, and the accessibility service sees its window. */
    private void homeButton() {
        // The launcher is only recorded as being in front and is never launched, unlike a TV,
        // where HOME starts its activity. The accessibility event is built here by hand, in the
        // system's place.
        toBackground();
        front = "Google TV (the TV's launcher)";
        report.add("HOME: the TV's launcher is in front");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(LAUNCHER);
        event.setClassName(LAUNCHER_HOME);
        homeButton.onAccessibilityEvent(event);
    }

    /** The home goes behind a new front: stopped, after a pause unless the permission dialog paused it. */
    private void toBackground() {
        boolean dialog = PERMISSION_DIALOG.equals(front);
        if (front != null && !dialog) return;
        if (!dialog) home.pause();
        home.stop();
        report.add(dialog ? "home stopped" : "home paused and stopped");
    }

    private void answer(boolean allow) throws Exception {
        if (usbAsked) {
            usbAsked = false;
            TreeStandIn.answer(app, allow);
            report.add((allow ? "allowed" : "denied") + " USB access to the tree");
            return;
        }
        if (askedPermissions == null) { report.add("nothing is being asked"); return; }
        Intent asked = askedPermissions;
        askedPermissions = null;
        answerPermissions(home.get(), asked, allow);
        report.add((allow ? "allowed " : "denied ")
                + Arrays.toString(asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        if (PERMISSION_DIALOG.equals(front)) {
            front = null;
            home.resume();
        }
    }

    /**
     * Android's permission dialog answers: its result goes back to the activity that started it,
     * which then hears of it through onRequestPermissionsResult.
     */
    public static void answerPermissions(Activity activity, Intent asked, boolean allow) {
        String[] permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[permissions.length];
        for (int i = 0; i < grants.length; i++) {
            if (allow) shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            grants[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    // ---- time and what happened ----------------------------------------------------------------

    /** Lets {@code ms} of real time pass. */
    private void pass(long ms) throws Exception {
        long until = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < until) {
            Thread.sleep(20);
            tick();
        }
    }

    /** Moves the device clock on with real time and notes what happened meanwhile. */
    private void tick() throws Exception {
        long now = System.nanoTime();
        long ms = (now - lastTick) / 1_000_000;
        lastTick += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);

        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started(i);
        // Only TreeService is brought up, and only once. Starts of other services, and repeat
        // starts while it runs, are drained and ignored, where Android would run each service and
        // call onStartCommand again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (treeService == null && TreeService.class.getName().equals(i.getComponent().getClassName())) {
                treeService = Robolectric.buildService(TreeService.class, i).create().startCommand(0, 1);
                report.add("TreeService started in the foreground");
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (treeService != null) {
                treeService.destroy();
                treeService = null;
                report.add("TreeService stopped");
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            report.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        SoundPool pool = ReflectionHelpers.getField(home.get(), "chimePool");
        int played = shadowOf(pool).getResourcePlaybacks(R.raw.chime).size();
        if (played > chimes) {
            chimes = played;
            report.add("the chime plays");
        }
        if (TreeStandIn.permissionAsked() && !usbAsked) {
            usbAsked = true;
            report.add("Android asks: allow Christmas Countdown to access the light tree? (allow / deny)");
        }
    }

    private void started(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c != null && c.getClassName().equals(HomeActivity.class.getName())) {
            report.add("HomeActivity brought to the front");
            if (front != null) {
                front = null;
                // As Android brings back a stopped singleTask activity: started, then the intent.
                home.restart().newIntent(intent).resume();
            } else {
                home.newIntent(intent);
            }
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // Android's permission dialog: the home pauses under it until it is answered.
            home.pause();
            front = PERMISSION_DIALOG;
            askedPermissions = intent;
            report.add("Android asks for " + Arrays.toString(
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow / deny)");
            return;
        }
        PackageManager pm = app.getPackageManager();
        ResolveInfo r = pm.resolveActivity(intent, 0);
        String what = r == null ? intent.toString() : r.loadLabel(pm) + " (" + r.activityInfo.name + ")";
        report.add("started " + what);
        // The resolved activity is only named as being in front; no instance of it is created,
        // whereas Android would launch it and give it the screen.
        toBackground();
        front = what;
    }

    private void print(String command) {
        System.out.println("> " + command);
        for (String line : report) System.out.println("  " + line);
        report.clear();
        for (String line : TreeStandIn.takeReceived()) System.out.println("  tree received: " + line);
        if (front != null) {
            System.out.println("  in front: " + front);
        } else {
            Dialog d = dialog();
            if (d != null) {
                System.out.println("  dialog: " + shadowOf(d).getTitle());
                if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                    CharSequence[] items = shadowOf((AlertDialog) d).getItems();
                    for (int i = 0; items != null && i < items.length; i++) System.out.println("    " + i + ": " + items[i]);
                }
                if (d instanceof AlertDialog) {
                    View field = dialogField();
                    if (field instanceof EditText) {
                        System.out.println("    field: \"" + ((EditText) field).getText() + "\" (" + ((EditText) field).getHint() + ")");
                    }
                }
            }
            View focus = home.get().getCurrentFocus();
            System.out.println("  focus: " + (focus == null ? "none"
                    : focus.getClass().getSimpleName() + " \"" + focus.getContentDescription() + "\""));
        }
        System.out.flush();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static View dialogField() {
        Dialog d = dialog();
        return d instanceof AlertDialog ? shadowOf((AlertDialog) d).getView() : null;
    }

    /** The screen as it shows: the home and any dialog over it, or the app in front. */
    private void shot(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An app in front is drawn as a plain card naming it, not as its real screen, since its
        // activity never runs here.
        if (front != null) {
            canvas.drawColor(Color.rgb(20, 24, 32));
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextSize(48);
            canvas.drawText(front + " is in front", 120, 540, text);
        } else {
            home.get().getWindow().getDecorView().draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View decor = d.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((1920 - decor.getWidth()) / 2f, (1080 - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
