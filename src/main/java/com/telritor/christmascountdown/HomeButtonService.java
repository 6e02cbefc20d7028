/*
 * Keeps the TV's own launcher from staying on screen by relaunching HomeActivity over it. On
 * connect it looks up the launcher packages through SystemHome and limits the events it receives
 * to those packages. Each event from one of them first records which activity that package last
 * showed. Then, unless allowTvHome is set, the handler brings HomeActivity to the front when that
 * activity is a home class or is not yet known, at most once every 1.5 s.
 */
package com.telritor.christmascountdown;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the TV's home packages and brings the Christmas home back to the front
 * whenever a TV-home activity shows up, unless the TV home is currently allowed.
 */
public class HomeButtonService extends AccessibilityService {

    /**
     * Volatile so a value written on another thread is seen here. While it is true, redirects stop
     * but activity tracking goes on.
     */
    static volatile boolean allowTvHome;

    private SystemHome home;
    /**
     * Keyed by package. It holds only classes that resolve to activities, so dialogs or views from
     * the same package do not replace the top screen.
     */
    private final Map<String, String> lastActivity = new HashMap<>();
    /**
     * Keyed "package/class", so each class is looked up in PackageManager once, and failed lookups
     * are cached as false.
     */
    private final Map<String, Boolean> isActivity = new HashMap<>();
    private long lastRedirect;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        home = SystemHome.find(this);
        AccessibilityServiceInfo info = getServiceInfo();
        // With no launcher found, the event filter is left as configured.
        if (info != null && !home.packages.isEmpty()) {
            info.packageNames = home.packages.toArray(new String[0]);
            setServiceInfo(info);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Events can come before onServiceConnected has set home.
        if (home == null) home = SystemHome.find(this);
        CharSequence pkgSeq = event.getPackageName();
        if (pkgSeq == null || !home.packages.contains(pkgSeq.toString())) return;
        String pkg = pkgSeq.toString();
        CharSequence clsSeq = event.getClassName();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && clsSeq != null && activity(pkg, clsSeq.toString())) {
            lastActivity.put(pkg, clsSeq.toString());
        }
        if (allowTvHome) return;
        String top = lastActivity.get(pkg);
        // With nothing recorded yet, the handler still redirects. A known non-home activity, such
        // as a launcher sub-screen, is left alone.
        if (top != null && !home.homeClasses.contains(top)) return;
        long now = SystemClock.uptimeMillis();
        // A redirect at 10000 ms blocks an event at 11200 (1200 < 1500), and one at 11600
        // redirects again.
        if (now - lastRedirect < 1500) return;
        lastRedirect = now;
        openChristmasHome();
    }

    private boolean activity(String pkg, String cls) {
        if (home.homeClasses.contains(cls)) return true;
        String key = pkg + "/" + cls;
        Boolean value = isActivity.get(key);
        if (value == null) {
            try {
                // Throws NameNotFoundException when the class is not a declared activity of the
                // package.
                getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0);
                value = true;
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                value = false;
            }
            isActivity.put(key, value);
        }
        return value;
    }

    private void openChristmasHome() {
        // NEW_TASK is needed because the start comes from a service context rather than an
        // activity.
        Intent intent = new Intent(this, HomeActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public void onInterrupt() {}
}
