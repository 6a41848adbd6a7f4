/*
 * Checks AntiCheat under Robolectric. Each test installs packages or fakes running processes
 * through the shadow package and activity managers, then reads which bits of the static
 * AntiCheat.drapeaux the checks set and what they logged under the OAC_AntiCheat tag. The list
 * helpers and the device info string are called directly as static methods.
 */
package com.fennelio.haradon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiCheatTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // AntiCheat keeps its results in statics that outlive a test, so a flag or TV mode left by
        // the test before would leak into the next assertions.
        AntiCheat.drapeaux = 0;
        AntiCheat.modeTV = false;
        // Every test runs with these tags, so bit 0 is set in each; later tests mask the flag word
        // down to the bits they check.
        ShadowBuild.setTags("test-keys"); // root is found without starting this host's su
    }

    /**
     * The label is set as nonLocalizedLabel so the detection can be checked to report the app by
     * its label, not by its package name.
     */
    private void installer(String pPaquet, String pNom) {
        PackageInfo vPaquet = new PackageInfo();
        vPaquet.packageName = pPaquet;
        vPaquet.applicationInfo = new ApplicationInfo();
        vPaquet.applicationInfo.packageName = pPaquet;
        vPaquet.applicationInfo.nonLocalizedLabel = pNom;
        shadowOf(mApp.getPackageManager()).installPackage(vPaquet);
    }

    private static boolean journalContient(String pTexte) {
        // Matches a substring in any message logged under the tag, in any order.
        return ShadowLog.getLogsForTag("OAC_AntiCheat").stream().anyMatch(pLog -> pLog.msg.contains(pTexte));
    }

    @Test
    public void rootOrTestKeysOnlySetTvMode() {
        assertTrue(new AntiCheat(mApp).performSecurityCheck());
        assertTrue(AntiCheat.modeTV);
        // The flag word is exactly 1: root alone sets bit 0 and TV mode, yet the check still
        // passes.
        assertEquals(1, AntiCheat.drapeaux);
    }

    @Test
    public void anInstalledCheatAppFailsTheChecksUnderItsLabel() {
        installer("com.luckypatcher.free", "Lucky Patcher");
        AntiCheat vGarde = new AntiCheat(mApp);
        assertFalse(vGarde.performSecurityCheck());
        // Of bits 2 and 5 only bit 2 is set, so an installed cheat app counts as a package
        // detection, not a process one.
        assertEquals(1 << 2, AntiCheat.drapeaux & ((1 << 2) | (1 << 5)));
        assertTrue(journalContient("Cheat applications detected: [Lucky Patcher]"));
        vGarde.performRuntimeCheck();
        // The runtime check logs the same label again, on its own line.
        assertTrue(journalContient("RUNTIME SECURITY VIOLATION: Cheat apps detected: [Lucky Patcher]"));
        assertFalse(vGarde.detectMemoryModification());
    }

    @Test
    public void xposedOrASuspiciousProcessFailsTheCheck() {
        installer("de.robv.android.xposed.installer", "Xposed");
        assertFalse(new AntiCheat(mApp).performSecurityCheck());
        // An installed Xposed package sets bit 3, again without bit 5.
        assertEquals(1 << 3, AntiCheat.drapeaux & ((1 << 3) | (1 << 5)));

        shadowOf(mApp.getPackageManager()).deletePackage("de.robv.android.xposed.installer");
        // The package removal and the flag reset leave only the faked process to trigger the
        // second check.
        AntiCheat.drapeaux = 0;
        ActivityManager.RunningAppProcessInfo vProcessus = new ActivityManager.RunningAppProcessInfo();
        // A process whose name contains a suspicious keyword sets bit 5 without any installed
        // package.
        vProcessus.processName = "com.x.GameGuardian";
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(vProcessus));
        assertFalse(new AntiCheat(mApp).performSecurityCheck());
        assertEquals(1 << 5, AntiCheat.drapeaux & ((1 << 3) | (1 << 5)));
    }

    @Test
    public void listRules() {
        // Only the exact path matches: a trailing slash or an upper case spelling does not.
        assertFalse(AntiCheat.hasRootPath(AntiCheat.ROOT_PATHS, List.of("/sbin/su/", "/SBIN/SU")));
        assertTrue(AntiCheat.hasRootPath(AntiCheat.ROOT_PATHS, List.of("/sbin/su")));
        // Walks the array in order and keeps each entry the list contains, duplicates included:
        // "b","c","a","b" against {"a","b"} gives "b","a","b".
        assertEquals(List.of("b", "a", "b"), AntiCheat.findInstalledPackages(new String[] {"b", "c", "a", "b"}, List.of("a", "b")));
        // A null process name is skipped without failing, and matches keep their input order.
        assertEquals(List.of("com.x.GameKiller", "cheatengine-gamehack"), AntiCheat.findMatchingProcesses(
                AntiCheat.SUSPICIOUS_PROCESS_KEYWORDS, Arrays.asList(null, "com.x.GameKiller", "clean", "cheatengine-gamehack")));
    }

    @Test
    public void deviceInfoAlwaysHasFourFields() {
        // The -1 limit keeps trailing empty fields, so there are four fields even when the last
        // ones are empty.
        String[] vChamps = AntiCheat.appareilInfo(mApp).split("\\|", -1);
        assertEquals(4, vChamps.length);
        assertEquals(Build.MODEL, vChamps[1]);
    }
}
