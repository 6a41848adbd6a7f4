/*
 * Exercises the download service on its own, against an in-memory HTTP server and a fresh device
 * for each test. Each test prepares served files and local part files, starts a file or APK
 * mission, and waits for the service to stop itself. It then checks the final phase, the server's
 * request log, the files left on disk and the notification that was posted.
 */
package com.fennelio.haradon.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fennelio.haradon.installer.utils.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private ServeurContenu mServeur;
    private Appareil mAppareil;

    @Before
    public void setUp() throws Exception {
        mServeur = new ServeurContenu();
        mAppareil = new Appareil(1024);
    }

    @After
    public void tearDown() throws Exception {
        mServeur.arreter();
        mAppareil.arreter();
    }

    /**
     * Waits up to 40 s for a service to exist and to have called stopSelf. Each mission in these
     * tests ends that way, whether it succeeds, fails or is cancelled.
     */
    private boolean fin() {
        return mAppareil.attendre(() -> mAppareil.mService != null && shadowOf(mAppareil.mService.get()).isStoppedBySelf(), 40000);
    }

    /**
     * Uses the server root as base URL and the data directory, with a trailing slash, as the
     * destination; the files are passed as a Vector.
     */
    private boolean mission(FileInfo... pFichiers) {
        DownloadService.startFiles(mAppareil.mApp, mServeur.url(), mAppareil.mDonnees + "/", new Vector<>(List.of(pFichiers)));
        return fin();
    }

    /**
     * Returns the notification posted under id 4711, or null when none is posted, as after a
     * cancel.
     */
    private Notification notification() {
        NotificationManager vNm = (NotificationManager) mAppareil.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(vNm).getNotification(4711);
    }

    /**
     * String.valueOf turns a missing text into "null" rather than throwing, so the equality check
     * simply fails.
     */
    private static String texte(Notification pNotification) {
        return String.valueOf(pNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPartFileResumesWithRangeAndIsRenamedOnceComplete() throws Exception {
        mServeur.servir("data/a.dat", "HELLOWORLD");
        // A part file named path.size.part holding 5 of the 10 expected bytes makes the only
        // request "bytes=5-". Once all 10 bytes are there, the part is renamed to the final name.
        mAppareil.ecrire("data/a.dat.10.part", "HELLO");
        assertTrue(mission(new FileInfo("data/a.dat", 10)));
        assertEquals(DownloadService.PHASE_DONE, DownloadService.sPhase);
        assertEquals(List.of("GET data/a.dat bytes=5-"), mServeur.requetes());
        assertEquals("HELLOWORLD", mAppareil.lire("data/a.dat"));
        assertFalse(new File(mAppareil.mDonnees, "data/a.dat.10.part").exists());
        assertEquals("Download complete", texte(notification()));
        Intent vLanceur = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(GameInstaller.class.getName(), vLanceur.getComponent().getClassName());
    }

    @Test
    public void aServerThatIgnoresRangeRestartsTheFile() throws Exception {
        mServeur.servir("data/a.dat", "HELLOWORLD");
        // With Range ignored the server answers 200 with the whole body. The expected result is
        // the plain file, not "HELLO" followed by the full text again.
        mServeur.mIgnoreRange = true;
        mAppareil.ecrire("data/a.dat.10.part", "HELLO");
        assertTrue(mission(new FileInfo("data/a.dat", 10)));
        assertEquals("HELLOWORLD", mAppareil.lire("data/a.dat"));
    }

    @Test
    public void aShortFileIsKeptForResumeAndFailsAfterThreeTries() throws Exception {
        mServeur.servir("data/a.dat", "ABCDEF");
        // Only 6 of the 10 bytes exist. The first plain GET keeps them as a part file, then two
        // retries ask for "bytes=6-", which the server refuses with 416 because 6 is not below 6.
        // After three tries the mission fails, and the part stays for a later resume. The failure
        // notification offers a Retry that restarts with ACTION_START.
        assertTrue(mission(new FileInfo("data/a.dat", 10)));
        assertEquals(DownloadService.PHASE_ERROR, DownloadService.sPhase);
        assertEquals(List.of("GET data/a.dat", "GET data/a.dat bytes=6-", "GET data/a.dat bytes=6-"), mServeur.requetes());
        assertEquals("ABCDEF", mAppareil.lire("data/a.dat.10.part"));
        assertFalse(new File(mAppareil.mDonnees, "data/a.dat").exists());
        Notification vEchec = notification();
        assertEquals("Download failed", texte(vEchec));
        assertEquals("Retry", vEchec.actions[0].title.toString());
        assertEquals(DownloadService.ACTION_START, shadowOf(vEchec.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void aLongFileIsDroppedButSmallTextDriftIsAccepted() throws Exception {
        mServeur.servir("data/t.txt", "123456789012");
        mServeur.servir("data/b.dat", "123456789012");
        // Both files are 2 bytes over the expected 10. The .txt is kept after one request as small
        // drift. The .dat is fetched three times, and neither it nor a part file remains.
        assertTrue(mission(new FileInfo("data/t.txt", 10), new FileInfo("data/b.dat", 10)));
        assertEquals(DownloadService.PHASE_ERROR, DownloadService.sPhase);
        assertEquals("123456789012", mAppareil.lire("data/t.txt"));
        assertEquals(List.of("GET data/t.txt", "GET data/b.dat", "GET data/b.dat", "GET data/b.dat"), mServeur.requetes());
        assertFalse(new File(mAppareil.mDonnees, "data/b.dat").exists());
        assertFalse(new File(mAppareil.mDonnees, "data/b.dat.10.part").exists());
    }

    @Test
    public void parentPathsAreRefused() {
        mServeur.servir("x.dat", "abc");
        // The path climbs out of the data directory, so it is refused before any request, and the
        // mission still ends, in error.
        assertTrue(mission(new FileInfo("data/../../x.dat", 3)));
        assertEquals(DownloadService.PHASE_ERROR, DownloadService.sPhase);
        assertEquals(List.of(), mServeur.requetes());
    }

    @Test
    public void aDownloadedApkOpensTheSystemInstallerFromItsNotification() {
        mServeur.servir("haradon-1.0.4.apk", "APK");
        DownloadService.startApk(mAppareil.mApp, mServeur.url() + "haradon-1.0.4.apk");
        assertTrue(fin());
        assertEquals(DownloadService.PHASE_DONE, DownloadService.sPhase);
        File vApk = new File(DownloadService.updateDir(mAppareil.mApp), "haradon-1.0.4.apk");
        assertEquals(vApk.getAbsolutePath(), DownloadService.sApkPath);
        assertEquals("Update ready: tap to install", texte(notification()));
        Intent vInstallation = shadowOf(notification().contentIntent).getSavedIntent();
        // The install intent reaches the APK through a content URI under the file provider's
        // "update" path.
        assertEquals("content://com.fennelio.haradon.fileprovider/update/haradon-1.0.4.apk", vInstallation.getData().toString());
    }

    @Test
    public void anApkOfAnotherSizeThanAnnouncedIsRefused() {
        mServeur.servir("haradon-1.0.4.apk", "APK");
        // HEAD announces 5 bytes while the body has 3, so the APK is refused, sApkPath stays null
        // and the file is deleted.
        mServeur.mTaillesHead.put("haradon-1.0.4.apk", 5L);
        DownloadService.startApk(mAppareil.mApp, mServeur.url() + "haradon-1.0.4.apk");
        assertTrue(fin());
        assertEquals(DownloadService.PHASE_ERROR, DownloadService.sPhase);
        assertNull(DownloadService.sApkPath);
        assertFalse(new File(DownloadService.updateDir(mAppareil.mApp), "haradon-1.0.4.apk").exists());
    }

    @Test
    public void theNotificationsCancelActionStopsTheDownload() throws Exception {
        // telechargementRetenu leaves a download running with its body held halfway by the server,
        // so there is a foreground notification to act on.
        assertTrue(mAppareil.telechargementRetenu(mServeur));
        Notification vProgression = shadowOf(mAppareil.mService.get()).getLastForegroundNotification();
        assertEquals("Haradon data", String.valueOf(vProgression.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Cancel", vProgression.actions[0].title.toString());
        // Sending the Cancel PendingIntent and turning the device delivers it to the service.
        // Opening the valve afterwards lets the held transfer return so the service can stop.
        vProgression.actions[0].actionIntent.send();
        mAppareil.tourner();
        mServeur.mVanne.countDown();
        assertTrue(fin());
        // A cancel removes the notification instead of posting a final one, and leaves no target
        // file.
        assertEquals(DownloadService.PHASE_CANCELLED, DownloadService.sPhase);
        assertNull(notification());
        assertFalse(new File(mAppareil.mDonnees, "data/a.dat").exists());
    }

    @Test
    public void startWithoutAMissionOpensTheLauncher() {
        // a new process: no mission in memory
        ReflectionHelpers.setStaticField(DownloadService.class, "sPaths", null);
        ReflectionHelpers.setStaticField(DownloadService.class, "sApkUrl", null);
        // ACTION_START with no mission in memory sends the user to the launcher and stops the
        // service at once.
        mAppareil.mApp.startForegroundService(new Intent(mAppareil.mApp, DownloadService.class).setAction(DownloadService.ACTION_START));
        mAppareil.tourner();
        assertEquals(GameInstaller.class.getName(), mAppareil.mActivites.get(0).getComponent().getClassName());
        assertTrue(shadowOf(mAppareil.mService.get()).isStoppedBySelf());
    }
}
