/*
 * Checks how SystemHome.find chooses the TV's own home among installed home apps. A settings
 * fallback home and another launcher are added beside the launcher TvStandIn installs.
 */
package com.telritor.christmascountdown;

import android.content.Intent;
import android.content.IntentFilter;

import com.telritor.christmascountdown.stubs.TvStandIn;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SystemHomeTest extends TvTest {

    /**
     * Matches what a home activity declares: MAIN with the HOME and DEFAULT categories.
     */
    private static IntentFilter home() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    @Test public void googleTvWinsAndSettingsAreSkipped() {
        TvStandIn.install(app.getPackageManager(), "com.android.tv.settings",
                "com.android.tv.settings.FallbackHome", "Settings", home());
        TvStandIn.install(app.getPackageManager(), "com.example.launcher",
                "com.example.launcher.Home", "Other launcher", home());
        // The launcher wins with its label, the other launcher appears in packages, and the
        // settings fallback is left out of them.
        SystemHome found = SystemHome.find(app);
        assertEquals(TvStandIn.LAUNCHER, found.main.getPackageName());
        assertEquals("Google TV", found.label);
        assertTrue(found.packages.contains("com.example.launcher"));
        assertFalse(found.packages.contains("com.android.tv.settings"));
    }
}
