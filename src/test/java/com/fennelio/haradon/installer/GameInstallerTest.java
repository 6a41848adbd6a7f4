/*
 * Runs the launcher activity end to end on a simulated device whose link points at a local content
 * server that serves Vers.txt as 1.0.3. Each test shapes the server's file list, the local files,
 * the network or the storage, then starts the installer. It waits for named layouts or dialogs,
 * taps buttons by resource name, and checks which activities, downloads and files result. The
 * server's valve holds transfers halfway so that progress and cancel screens can be seen
 * mid-download.
 */
package com.fennelio.haradon.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelio.haradon.Game;
import com.fennelio.haradon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    /**
     * Compared with the class name of each started intent to tell whether the game was launched.
     */
    private static final String JEU = "com.fennelio.haradon.Game";
    private static final String ERREUR = "gi_layout_download_files_error";
    private ServeurContenu mServeur;
    private Appareil mAppareil;

    @Before
    public void setUp() throws Exception {
        mServeur = new ServeurContenu();
        // With 1.0.3 served by default no update is offered, unless a test replaces Vers.txt, as
        // the 1.0.4 and 1.0.10 tests do.
        mServeur.servir("Vers.txt", "1.0.3\n");
        mAppareil = new Appareil(1024);
        mAppareil.lien(mServeur.url());
    }

    @After
    public void tearDown() throws Exception {
        mServeur.arreter();
        mAppareil.arreter();
    }

    private void liste(String pTexte) {
        mServeur.servir("filelist.txt", pTexte);
    }

    /**
     * Returns an empty string when the view is not in the current layout, so waits can poll it
     * without null checks.
     */
    private String texte(int pId) {
        TextView vTexte = mAppareil.installeur().findViewById(pId);
        return vTexte == null ? "" : vTexte.getText().toString();
    }

    private boolean jeuLance() {
        return mAppareil.attendre(() -> mAppareil.activite(JEU) != null, 10000);
    }

    @Test
    public void baseUrlFromDataTxtAndAllFilesPresentStartTheGame() throws Exception {
        // Without the QA file the installer must take its base URL from data.txt. The proxy below
        // sends every connection to the local server and records the host asked for: one lookup
        // each for Vers.txt and filelist.txt.
        new File(mAppareil.mDonnees, "qaTestingConfigs.txt").delete();
        mAppareil.ecrire("data/a.dat", "abc");
        mAppareil.ecrire("data/b.txt", "12345678");
        // Nothing needs downloading. a.dat has its 3 bytes, and b.txt is 3 bytes short of 11,
        // which counts as small text drift. The .exe, pcui.bin, Vers.txt and "../" entries are
        // skipped.
        liste("data/a.dat|3\ndata/b.txt|11\nVers.txt|6\ngame.exe|900\npcui.bin|9\n"
                + "Haradon World Launcher.exe|9\n../dehors.dat|4\n");
        List<String> vHotes = new ArrayList<>();
        ProxySelector vAvant = ProxySelector.getDefault();
        InetSocketAddress vServeur = new InetSocketAddress("127.0.0.1", URI.create(mServeur.url()).getPort());
        ProxySelector.setDefault(new ProxySelector() { // data.txt's host is served here
            @Override
            public List<Proxy> select(URI pUri) {
                vHotes.add(pUri.getHost());
                return List.of(new Proxy(Proxy.Type.HTTP, vServeur));
            }

            @Override
            public void connectFailed(URI pUri, SocketAddress pAdresse, IOException pErreur) {
            }
        });
        try {
            mAppareil.demarrer();
            assertTrue(mAppareil.attendreEcran("gi_layout_logo"));
            assertTrue(mAppareil.attendreEcran("gi_layout_checking_required_files"));
            assertTrue(jeuLance());
        } finally {
            // Restored in finally so that a failed wait does not leave later tests routed through
            // this proxy.
            ProxySelector.setDefault(vAvant);
        }
        assertEquals(List.of("content.haradon.example", "content.haradon.example"), vHotes);
        // The fetched version text is written into the data directory.
        assertEquals("1.0.3\n", mAppareil.lire("Vers.txt"));
        assertTrue(mAppareil.installeur().isFinishing());

        // The intent the installer started is fed to Robolectric, and the created game must
        // register itself as Game.sInstance.
        ActivityController<Game> vJeu = Robolectric.buildActivity(Game.class, mAppareil.activite(JEU)).setup();
        assertSame(vJeu.get(), Game.sInstance);
        vJeu.destroy();
    }

    @Test
    public void errorScreenRetriesOrExits() throws Exception {
        mAppareil.demarrer();
        // No filelist.txt is served yet, so the check ends on the error screen. Once a file and a
        // list exist, Yes retries the check and the game starts.
        assertTrue(mAppareil.attendreEcran(ERREUR));
        mAppareil.ecrire("data/a.dat", "abc");
        liste("data/a.dat|3\n");
        assertTrue(mAppareil.taper("bt_ly_download_files_error_yes"));
        assertTrue(jeuLance());

        // Three more routes to the same error screen, each closed with No: an empty list, Wi-Fi
        // off with no active network, and a link set to "".
        liste("\n");
        assertTrue(finit(ERREUR, "bt_ly_download_files_error_no"));
        liste("data/a.dat|3\n");
        ((WifiManager) mAppareil.mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((ConnectivityManager) mAppareil.mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(finit(ERREUR, "bt_ly_download_files_error_no"));
        mAppareil.lien("");
        assertTrue(finit(ERREUR, "bt_ly_download_files_error_no"));
    }

    /** A new installer shows pEcran, and tapping pBouton ends it without starting the game. */
    private boolean finit(String pEcran, String pBouton) {
        // Clearing the started intents first lets the activite(JEU) check see only what this
        // installer starts.
        mAppareil.mActivites.clear();
        GameInstaller vInstalleur = mAppareil.demarrer();
        return mAppareil.attendreEcran(pEcran) && mAppareil.taper(pBouton)
                && mAppareil.attendre(vInstalleur::isFinishing, 5000) && mAppareil.activite(JEU) == null;
    }

    @Test
    public void missingFilesAreDownloadedWithProgressThenTheGameStarts() throws Exception {
        liste("data/a.dat|3000000\ndata/b.txt|4\n");
        mServeur.mFichiers.put("data/a.dat", new byte[3000000]);
        mServeur.servir("data/b.txt", "abcd");
        mAppareil.demarrer();
        assertTrue(mAppareil.attendreEcran("gi_layout_download_files_question"));
        // The valve is set after the question screen, so the version and list fetches are not held
        // but the download bodies are.
        mServeur.mVanne = new CountDownLatch(1);
        assertEquals("The game needs 3 MB of data. Download it now?", texte(R.id.txtDownloadQ));
        assertTrue(mAppareil.taper("bt_ly_download_files_question_yes"));

        // Worked numbers: 3000000 + 4 = 3000004 bytes to fetch. The valve stops the big file at
        // 1500000 bytes, which is 1.43 of 2.86 MB in units of 1048576 bytes. The bar shows 1500000
        // * 100 / 3000004 = 49.99, cut to 49.
        assertTrue(mAppareil.attendre(() -> texte(R.id.txDownloading).equals("Downloading: 1.43 MB / 2.86 MB"), 10000));
        assertEquals(49, ((ProgressBar) mAppareil.installeur().findViewById(R.id.donloadProgressBar)).getProgress());
        WebView vActus = mAppareil.installeur().findViewById(R.id.wvAd);
        assertEquals("http://news.example/actus/en.html", shadowOf(vActus).getLastLoadedUrl());
        mServeur.mVanne.countDown();

        assertTrue(mAppareil.attendreEcran("gi_layout_success_downloaded"));
        assertEquals(3000000, new File(mAppareil.mDonnees, "data/a.dat").length());
        assertEquals("abcd", mAppareil.lire("data/b.txt"));
        // The data folder gains a .nomedia file next to the downloaded ones.
        assertEquals(List.of(".nomedia", "a.dat", "b.txt"), List.of(new File(mAppareil.mDonnees, "data").list()).stream().sorted().toList());
        assertTrue(mAppareil.taper("bt_ly_success_downloaded_ok"));
        assertTrue(jeuLance());
    }

    @Test
    public void downloadListSkipsPcFilesVersTxtOutsidePathsAndSmallTextDrift() throws Exception {
        mAppareil.ecrire("data/t.txt", "123456789012345");
        mAppareil.ecrire("data/u.txt", "12345678901234");
        mAppareil.ecrire("data/s.dat", "123456789");
        // Locally, t.txt is 5 bytes short of 20 and u.txt is 6 short; as this test expects, only
        // u.txt is fetched again. s.dat is fetched although only 1 byte short, since it is not
        // text. The malformed line, the "abc" size, the PC files, Vers.txt and the path leaving
        // the folder are all skipped.
        liste("data/a.dat|10\ndata/t.txt|20\ndata/u.txt|20\ndata/s.dat|10\ngame.exe|9\npcui.bin|9\n"
                + "Haradon World Launcher.exe|9\nVers.txt|6\n../dehors.dat|10\nmalformed\ndata/x.dat|abc\n");
        mServeur.mFichiers.put("data/a.dat", new byte[10]);
        mServeur.mFichiers.put("data/u.txt", new byte[20]);
        mServeur.mFichiers.put("data/s.dat", new byte[10]);
        mAppareil.demarrer();
        assertTrue(mAppareil.attendreEcran("gi_layout_download_files_question"));
        // The three fetched sizes add up to 10 + 20 + 10 = 40 bytes, yet they read as 1 MB.
        assertEquals("The game needs 1 MB of data. Download it now?", texte(R.id.txtDownloadQ));
        assertTrue(mAppareil.taper("bt_ly_download_files_question_yes"));
        assertTrue(mAppareil.attendreEcran("gi_layout_success_downloaded"));
        // Only the version file, the list and the three needed files are requested, in list order.
        assertEquals(List.of("GET Vers.txt", "GET filelist.txt", "GET data/a.dat", "GET data/u.txt", "GET data/s.dat"),
                mServeur.requetes());
    }

    @Test
    public void answeringNoEndsWithoutDownloading() throws Exception {
        liste("data/a.dat|10\n");
        assertTrue(finit("gi_layout_download_files_question", "bt_ly_download_files_question_no"));
        // Answering No means no download service was ever started.
        assertNull(mAppareil.mService);
    }

    @Test
    public void notEnoughSpaceShowsTheSpaceScreenAndOkEnds() throws Exception {
        // registerStats gives the external files directory 100 blocks with none free, so even 10
        // bytes cannot fit.
        ShadowStatFs.registerStats(mAppareil.mApp.getExternalFilesDir(null), 100, 0, 0);
        liste("data/a.dat|10\n");
        assertTrue(finit("gi_layout_sd_space_info", "bt_ly_sd_space_ok"));
        assertNull(mAppareil.mService);
    }

    @Test
    public void cancellingAsksFirstThenStopsTheDownload() throws Exception {
        liste("data/a.dat|100000\n");
        mServeur.mFichiers.put("data/a.dat", new byte[100000]);
        GameInstaller vInstalleur = mAppareil.demarrer();
        assertTrue(mAppareil.attendreEcran("gi_layout_download_files_question"));
        mServeur.mVanne = new CountDownLatch(1);
        assertTrue(mAppareil.taper("bt_ly_download_files_question_yes"));
        // Waiting for counted bytes makes sure the transfer has started and is held by the valve
        // before cancelling.
        assertTrue(mAppareil.attendre(() -> DownloadService.sBytesDone > 0, 10000));

        assertTrue(mAppareil.taper("bt_ly_download_files_cancel"));
        // The first tap only asks. No returns to the download, and only Yes ends the installer.
        assertEquals("gi_layout_download_files_cancel_question", mAppareil.ecran());
        assertTrue(mAppareil.taper("bt_ly_download_files_cancel_question_no"));
        assertTrue(mAppareil.taper("bt_ly_download_files_cancel"));
        assertTrue(mAppareil.taper("bt_ly_download_files_cancel_question_yes"));
        assertTrue(vInstalleur.isFinishing());
        // The installer closes at once. The valve is opened afterwards so the held transfer
        // returns and the service can record the cancel and leave no target file.
        mServeur.mVanne.countDown();
        assertTrue(mAppareil.attendre(() -> !DownloadService.isBusy(), 10000));
        assertEquals(DownloadService.PHASE_CANCELLED, DownloadService.sPhase);
        assertFalse(new File(mAppareil.mDonnees, "data/a.dat").exists());
        assertNull(mAppareil.activite(JEU));
    }

    @Test
    public void newerVersionDownloadsTheApkThenOpensTheInstaller() throws Exception {
        mServeur.mFichiers.put("haradon-1.0.4.apk", new byte[5000]);
        mServeur.servir("Vers.txt", "1.0.4\n" + mServeur.url() + "haradon-1.0.4.apk\n");
        mAppareil.demarrer();
        // "button1" is the dialog's positive button: the first tap starts the APK download, the
        // second asks to install it.
        assertTrue(mAppareil.attendre(() -> !mAppareil.dialogue().isEmpty(), 10000));
        assertEquals("Update available: Version 1.0.4 of the game is out. Update to keep playing.", mAppareil.dialogue());
        assertTrue(mAppareil.taper("button1"));
        assertTrue(mAppareil.attendre(() -> mAppareil.dialogue().startsWith("Update ready"), 10000));
        // The APK's 5000 bytes are well under 1048576, so the size reads 0 MB.
        assertEquals("Update ready: Version 1.0.4 (0 MB) is downloaded and ready to install.", mAppareil.dialogue());

        assertTrue(mAppareil.taper("button1"));
        // Without permission to install packages, the tap opens the unknown-sources settings. Once
        // the permission is granted, the tap is retried until it lands, and it starts a viewer
        // intent for the APK with the package-archive type.
        assertTrue(mAppareil.attendre(() -> mAppareil.activite("android.settings.MANAGE_UNKNOWN_APP_SOURCES") != null, 5000));
        shadowOf(mAppareil.mApp.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(mAppareil.attendre(() -> mAppareil.taper("button1"), 5000));
        Intent vInstallation = mAppareil.activite(Intent.ACTION_VIEW);
        assertEquals("content://com.fennelio.haradon.fileprovider/update/haradon-1.0.4.apk", vInstallation.getData().toString());
        assertEquals("application/vnd.android.package-archive", vInstallation.getType());
    }

    @Test
    public void newerVersionWithAPageLinkOpensTheBrowserAndEnds() throws Exception {
        // Version 1.0.10 must count as newer than 1.0.3 even though it sorts before it as text,
        // and the "Version " prefix is accepted. A link that is not a direct APK opens in the
        // browser, the installer ends and no download starts.
        mServeur.servir("Vers.txt", "Version 1.0.10\nhttps://store.example/haradon\n");
        GameInstaller vInstalleur = mAppareil.demarrer();
        assertTrue(mAppareil.attendre(() -> mAppareil.dialogue().startsWith("Update available"), 10000));
        assertTrue(mAppareil.taper("button1"));
        assertEquals("https://store.example/haradon", mAppareil.activite(Intent.ACTION_VIEW).getData().toString());
        assertTrue(vInstalleur.isFinishing());
        assertNull(mAppareil.mService);
    }

    @Test
    public void directApkLinks() {
        // A direct link is accepted with surrounding spaces and in any case, but not with another
        // scheme, a query string, or null.
        assertTrue(GameInstaller.isDirectApkUrl(" HTTPS://cdn.example/Haradon.APK "));
        assertFalse(GameInstaller.isDirectApkUrl("ftp://cdn.example/haradon.apk"));
        assertFalse(GameInstaller.isDirectApkUrl("https://cdn.example/haradon.apk?v=2"));
        assertFalse(GameInstaller.isDirectApkUrl(null));
    }

    @Test
    public void aRunningDownloadIsShownAgainWhenTheInstallerComesBack() throws Exception {
        // With a download already running, a new installer opens directly on the download screen
        // and reaches the success screen once the valve opens.
        assertTrue(mAppareil.telechargementRetenu(mServeur));
        mAppareil.demarrer();
        assertTrue(mAppareil.attendre(() -> !mAppareil.ecran().isEmpty(), 5000));
        assertEquals("gi_layout_download_files_ads", mAppareil.ecran());
        mServeur.mVanne.countDown();
        assertTrue(mAppareil.attendreEcran("gi_layout_success_downloaded"));
    }
}
