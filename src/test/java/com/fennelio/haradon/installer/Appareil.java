package com.fennelio.haradon.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fennelio.haradon.installer.utils.FileInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, for the tests and the start: the data folder and its free
 * space, the main looper, and the services and activities that the app asks for.
 */
final class Appareil {
    final Application mApp = RuntimeEnvironment.getApplication();
    final File mDonnees; // the data folder, as GameInstaller computes it
    final List<Intent> mActivites = new ArrayList<>(); // activities the app started, in order
    ServiceController<DownloadService> mService;
    ActivityController<GameInstaller> mInstalleur;
    private int mDemarrages;

    Appareil(int pMoLibres) {
        File vExterne = mApp.getExternalFilesDir(null);
        mDonnees = new File(vExterne, "fennelio/games/haradon");
        mDonnees.mkdirs();
        int vBlocs = pMoLibres * 256; // blocks of 4 KB
        ShadowStatFs.registerStats(vExterne, vBlocs + 1, vBlocs, vBlocs);
        // a new device: FileProvider forgets the folders of the one before
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Points the installer at the content server through the QA file. */
    void lien(String pUrl) throws IOException {
        ecrire("qaTestingConfigs.txt", "DATA_LINK=" + pUrl + "\n");
    }

    void ecrire(String pChemin, String pTexte) throws IOException {
        File vFichier = new File(mDonnees, pChemin);
        vFichier.getParentFile().mkdirs();
        try (FileOutputStream vSortie = new FileOutputStream(vFichier)) {
            vSortie.write(pTexte.getBytes(StandardCharsets.UTF_8));
        }
    }

    String lire(String pChemin) throws IOException {
        return new String(Files.readAllBytes(new File(mDonnees, pChemin).toPath()), StandardCharsets.UTF_8);
    }

    GameInstaller demarrer() {
        mInstalleur = Robolectric.buildActivity(GameInstaller.class).setup();
        return installeur();
    }

    GameInstaller installeur() {
        return mInstalleur.get();
    }

    /** Runs the main looper once, then hands each started service to DownloadService. */
    void tourner() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent vIntent;
        while ((vIntent = shadowOf(mApp).getNextStartedService()) != null) {
            if (mService == null || shadowOf(mService.get()).isStoppedBySelf()) {
                if (mService != null) mService.destroy();
                mService = Robolectric.buildService(DownloadService.class, vIntent).create();
            }
            mService.withIntent(vIntent).startCommand(0, ++mDemarrages);
        }
        while ((vIntent = shadowOf(mApp).getNextStartedActivity()) != null) {
            mActivites.add(vIntent);
        }
    }

    /** Starts downloading data/a.dat (100000 bytes), which the server holds halfway until its gate opens. */
    boolean telechargementRetenu(ServeurContenu pServeur) {
        pServeur.mFichiers.put("data/a.dat", new byte[100000]);
        pServeur.mVanne = new CountDownLatch(1);
        DownloadService.startFiles(mApp, pServeur.url(), mDonnees + "/",
                new Vector<>(List.of(new FileInfo("data/a.dat", 100000))));
        return attendre(() -> DownloadService.sBytesDone > 0, 10000);
    }

    /** The first started activity with this class name or action, else null. */
    Intent activite(String pNom) {
        for (Intent vIntent : mActivites) {
            if (pNom.equals(vIntent.getAction())
                    || vIntent.getComponent() != null && pNom.equals(vIntent.getComponent().getClassName())) {
                return vIntent;
            }
        }
        return null;
    }

    boolean attendre(BooleanSupplier pCondition, long pMs) {
        long vFin = System.currentTimeMillis() + pMs;
        while (System.currentTimeMillis() < vFin) {
            tourner();
            if (pCondition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits until the installer shows this layout (set, then posted to the main looper). */
    boolean attendreEcran(String pLayout) {
        boolean vVu = attendre(() -> ecran().equals(pLayout), 15000);
        attendre(() -> false, 40); // the post that sets it
        return vVu;
    }

    /** The installer's current layout name ("" before the first). */
    String ecran() {
        int vId = ReflectionHelpers.getField(installeur(), "currentLayoutId");
        return vId == 0 ? "" : mApp.getResources().getResourceEntryName(vId);
    }

    /** "title: message" of the shown dialog, else "". */
    String dialogue() {
        AlertDialog vDialogue = ShadowAlertDialog.getLatestAlertDialog();
        if (vDialogue == null || !vDialogue.isShowing()) return "";
        return shadowOf(vDialogue).getTitle() + ": " + shadowOf(vDialogue).getMessage();
    }

    /** Taps the shown button with this id name; "button1" is the shown dialog's positive button. */
    boolean taper(String pNom) {
        View vBouton;
        if (pNom.equals("button1")) {
            AlertDialog vDialogue = ShadowAlertDialog.getLatestAlertDialog();
            vBouton = vDialogue != null && vDialogue.isShowing() ? vDialogue.getButton(AlertDialog.BUTTON_POSITIVE) : null;
        } else {
            vBouton = installeur().findViewById(mApp.getResources().getIdentifier(pNom, "id", mApp.getPackageName()));
        }
        if (vBouton == null || !vBouton.isShown()) return false;
        vBouton.performClick();
        tourner();
        return true;
    }

    /** Ends the installer's thread and the download, as the end of the app's process does. */
    void arreter() throws InterruptedException {
        if (mInstalleur != null) {
            ReflectionHelpers.setField(installeur(), "shouldExit", true);
            Thread vFil = ReflectionHelpers.getField(installeur(), "installerThread");
            if (vFil != null) vFil.join(5000);
        }
        attendre(() -> !DownloadService.isBusy(), 30000);
    }
}
