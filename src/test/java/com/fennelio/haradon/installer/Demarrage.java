/*
 * Polls the simulated device in one loop. Each pass lets the device run and prints whatever
 * changed since the previous pass. It then either makes the next queued tap or checks whether the
 * run is over. Screen, dialog and service are remembered as last-seen values, and started
 * activities by an index, so each event prints once.
 */
package com.fennelio.haradon.installer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennelio.haradon.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start, not a test: runs the launcher activity, GameInstaller, under Robolectric against the
 * content server at -Durl (written as DATA_LINK into the QA file), prints each screen and dialog
 * as it appears, taps the buttons named in -Dtaps in order, and creates what the app starts.
 * Ends when the installer has finished, or after -Dlimit seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        Appareil vAppareil = new Appareil(1024);
        vAppareil.lien(System.getProperty("url", "http://127.0.0.1:8765/"));
        Deque<String> vTaps = new ArrayDeque<>();
        // Blank entries are dropped and the rest are trimmed, so "a, ,b" queues a then b.
        for (String vTap : System.getProperty("taps", "").split(",")) {
            if (!vTap.isBlank()) vTaps.add(vTap.trim());
        }
        // The deadline is fixed once; without -Dlimit it is 30 * 1000 ms from now.
        long vFin = System.currentTimeMillis() + Long.getLong("limit", 30) * 1000;
        GameInstaller vInstalleur = vAppareil.demarrer();
        String vEcran = "";
        String vDialogue = "";
        Object vService = null;
        int vLancees = 0;
        while (true) {
            vAppareil.tourner();
            // No screen name means nothing to show. Otherwise the texts under the content root are
            // appended, so a text change on the same layout also prints.
            String vVu = vAppareil.ecran().isEmpty() ? "" : "[screen] " + vAppareil.ecran()
                    + decrire(vInstalleur.findViewById(android.R.id.content));
            if (!vVu.equals(vEcran)) System.out.println(vEcran = vVu);
            // The assignment records every new dialog, but only a non-empty one prints. A
            // dismissal is noted silently, and a dialog shown again later prints again.
            if (!vAppareil.dialogue().equals(vDialogue) && !(vDialogue = vAppareil.dialogue()).isEmpty()) {
                System.out.println("[dialog] " + vDialogue);
            }
            // Compared by identity, so each new service instance is announced once.
            if (vAppareil.mService != null && vAppareil.mService != vService) {
                vService = vAppareil.mService;
                System.out.println("[service] DownloadService " + vAppareil.mService.getIntent().getAction());
            }
            while (vLancees < vAppareil.mActivites.size()) {
                Intent vIntent = vAppareil.mActivites.get(vLancees++);
                System.out.println("[activity] " + (vIntent.getComponent() != null ? vIntent.getComponent().getClassName() : vIntent));
                // Only the game's activity is created here, so its startup code runs; other
                // intents are just printed.
                if (vIntent.getComponent() != null && vIntent.getComponent().getClassName().equals(Game.class.getName())) {
                    Robolectric.buildActivity(Game.class, vIntent).setup();
                    System.out.println("[activity] Game created");
                }
            }
            // A tap leaves the queue only once it lands. Until its button is shown it stays at the
            // head, and the end checks run instead.
            if (!vTaps.isEmpty() && vAppareil.taper(vTaps.peek())) {
                System.out.println("[tap] " + vTaps.pop());
            } else if (vInstalleur.isFinishing() && !DownloadService.isBusy()) {
                System.out.println("[end] the installer has finished");
                break;
            } else if (System.currentTimeMillis() > vFin) {
                System.out.println("[end] time limit");
                break;
            }
            Thread.sleep(50);
        }
        vAppareil.arreter();
    }

    /**
     * Walks the view tree depth first in child order. A button gives its resource entry name and
     * label, a non-empty text view its text, a group its children's text, and anything else
     * nothing. Button is tested first because it is itself a TextView.
     */
    private static String decrire(View pVue) {
        if (pVue instanceof Button) {
            return "\n  button " + pVue.getResources().getResourceEntryName(pVue.getId()) + ": " + ((Button) pVue).getText();
        }
        if (pVue instanceof TextView) {
            return ((TextView) pVue).length() == 0 ? "" : "\n  text: " + ((TextView) pVue).getText();
        }
        StringBuilder vTexte = new StringBuilder();
        if (pVue instanceof ViewGroup) {
            for (int vI = 0; vI < ((ViewGroup) pVue).getChildCount(); vI++) {
                vTexte.append(decrire(((ViewGroup) pVue).getChildAt(vI)));
            }
        }
        return vTexte.toString();
    }
}
