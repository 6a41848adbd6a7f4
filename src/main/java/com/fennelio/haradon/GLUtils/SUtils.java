package com.fennelio.haradon.GLUtils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Petits utilitaires de l'installeur : lecture d'une ressource brute et des réglages
 * "CLE=valeur" du fichier de test QA.
 */
public class SUtils {
    private static final String LOG_TAG = "SUtils";

    private static Context sContext; // Contexte qui sert à ouvrir les ressources brutes

    public static void setContext(Context pContext) {
        sContext = pContext;
    }

    /** Contenu texte (UTF-8) de la ressource brute pRawId; null en cas d'échec. */
    public static String ReadFile(int pRawId) {
        if (sContext == null) return null;
        try {
            InputStream vEntree = sContext.getResources().openRawResource(pRawId);
            ByteArrayOutputStream vSortie = new ByteArrayOutputStream();
            byte[] vTampon = new byte[4096];
            int vLus;
            while ((vLus = vEntree.read(vTampon)) != -1) {
                vSortie.write(vTampon, 0, vLus);
            }
            vEntree.close();
            return vSortie.toString("UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "ReadFile " + pRawId + " : " + e.getMessage());
            return null;
        }
    }

    /** Valeur de la ligne "pKey=valeur" du fichier pFile; null si le fichier ou la clé manque. */
    public static String getOverriddenSetting(String pFile, String pKey) {
        if (pFile == null || pKey == null) return null;
        try (BufferedReader vLecteur = new BufferedReader(
                new InputStreamReader(new FileInputStream(pFile), "UTF-8"))) {
            String vLigne;
            while ((vLigne = vLecteur.readLine()) != null) {
                vLigne = vLigne.trim();
                if (vLigne.startsWith(pKey + "=")) {
                    return vLigne.substring(pKey.length() + 1).trim();
                }
            }
        } catch (Exception e) {
            // Pas de fichier QA : aucun réglage remplacé
        }
        return null;
    }
}
