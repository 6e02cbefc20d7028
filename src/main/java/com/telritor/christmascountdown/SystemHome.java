/*
 * Finds every activity that answers the MAIN/HOME intent, skipping this app and the two settings
 * packages, and records their package names and home classes. The main component is the Google TV
 * launcher when it is present, otherwise the first other match in query order, with a display
 * label. If the query throws, both sets are empty, main is null and the label is "TV home". Each
 * find call queries the package manager afresh.
 */
package com.telritor.christmascountdown;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Finds the TV's launcher - the activity the home button returns to. */
final class SystemHome {

    static final String GOOGLE_TV = "com.google.android.apps.tv.launcherx";
    private static final String GOOGLE_TV_HOME = GOOGLE_TV + ".home.HomeActivity";
    final Set<String> packages = new HashSet<>();
    final Set<String> homeClasses = new HashSet<>();
    final ComponentName main;
    final String label;

    private SystemHome(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            infos = pm.queryIntentActivities(intent, 0);
        } catch (RuntimeException e) {
            infos = new ArrayList<>();
        }
        ComponentName preferred = null, first = null;
        String preferredLabel = null, firstLabel = null;
        for (ResolveInfo info : infos) {
            ActivityInfo ai = info.activityInfo;
            if (ai == null || ai.packageName.equals(context.getPackageName())
                    || isSettingsFallback(ai)) continue;
            packages.add(ai.packageName);
            // An alias reports its targetActivity in window events, so that class is stored rather
            // than the alias name.
            homeClasses.add(ai.targetActivity != null ? ai.targetActivity : ai.name);
            ComponentName component = new ComponentName(ai.packageName, ai.name);
            String appLabel = appLabel(pm, ai.applicationInfo);
            // Google TV wins wherever it appears in the list and gets a fixed label instead of its
            // app label.
            if (ai.packageName.equals(GOOGLE_TV)) {
                preferred = component;
                preferredLabel = "Google TV";
            } else if (first == null) {
                first = component;
                firstLabel = appLabel;
            }
        }
        if (preferred != null) {
            // Events from this class count as home even when the resolved HOME component is a
            // different class.
            homeClasses.add(GOOGLE_TV_HOME);
        }
        main = preferred != null ? preferred : first;
        // Falls back from the Google TV label to the first launcher's label, then to "TV home"
        // when no launcher matched.
        label = preferred != null ? preferredLabel : (firstLabel != null ? firstLabel : "TV home");
    }

    static SystemHome find(Context context) { return new SystemHome(context); }

    private static boolean isSettingsFallback(ActivityInfo info) {
        return info.packageName.equals("com.android.settings")
                || info.packageName.equals("com.android.tv.settings");
    }

    private static String appLabel(PackageManager pm, ApplicationInfo app) {
        try {
            CharSequence label = pm.getApplicationLabel(app);
            return label != null ? label.toString() : "TV home";
        } catch (RuntimeException e) {
            return "TV home";
        }
    }
}
