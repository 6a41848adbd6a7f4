package com.fennelio.haradon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Clé AES-256 éternelle du stockage local Haradon.
 *
 * CRITIQUE : cette clé doit être STABLE pendant toute la vie de l'installation.
 *
 * Sur API 23+ : clé enveloppée par une clé Android Keystore non exportable.
 * Le matériel de clé n'est jamais écrit en clair sur le disque.
 * Sur API < 23 : repli en octets bruts.
 *
 * Format stocké dans les préférences :
 *   "k:" + base64(iv[12] || ciphertext)   -> chemin Keystore (API 23+)
 *   "b:" + base64(clé 32 octets)          -> repli API < 23
 */
final class CleLocale {

    private CleLocale() {}

    private static final String PREFS = "haradon_secu";
    private static final String ALIAS = "haradon_cle_locale";

    /** Retourne la clé AES-256 éternelle, stable d'un lancement à l'autre. */
    static byte[] obtenir(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The value is absent on first launch; any other value carries a "k:" or "b:" prefix.
        String stockee = prefs.getString("cle", null);
        if (stockee != null) {
            try {
                byte[] cle = ouvrir(stockee);
                // Only a 32-byte result is kept. A null from an unknown prefix or a missing
                // Keystore entry leads to a new key replacing the stored one.
                if (cle != null && cle.length == 32) return cle;
            } catch (Throwable ignore) {
                // Le matériel de clé Keystore a peut-être été effacé : on
                // regénère une clé, les anciennes données deviennent inaccessibles.
            }
        }
        byte[] cle = new byte[32];
        new SecureRandom().nextBytes(cle);
        String stocke;
        try {
            stocke = envelopper(cle);
        } catch (Throwable t) {
            // Any wrapping failure, even on API 23+, stores the key in raw "b:" form.
            stocke = "b:" + Base64.encodeToString(cle, Base64.NO_WRAP);
        }
        // commit() synchrone : la clé doit être écrite avant tout usage,
        // sinon un redémarrage entre les deux régénérerait une autre clé.
        prefs.edit().putString("cle", stocke).commit();
        return cle;
    }

    private static byte[] ouvrir(String stocke) throws Exception {
        if (stocke.startsWith("b:")) {
            return Base64.decode(stocke.substring(2), Base64.NO_WRAP);
        }
        // A "k:" value read below API 23 yields null, so a new key is generated.
        if (stocke.startsWith("k:") && Build.VERSION.SDK_INT >= 23) {
            byte[] brut = Base64.decode(stocke.substring(2), Base64.NO_WRAP);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            SecretKey kek = (SecretKey) ks.getKey(ALIAS, null);
            // At least a 12-byte IV and the 16-byte GCM tag are needed. A 32-byte key wraps to 12
            // + 32 + 16 = 60 bytes, which is 80 Base64 characters.
            if (kek == null || brut.length < 12 + 16) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, kek,
                    new GCMParameterSpec(128, brut, 0, 12));
            return c.doFinal(brut, 12, brut.length - 12);
        }
        return null;
    }

    private static String envelopper(byte[] cle) throws Exception {
        if (Build.VERSION.SDK_INT < 23) {
            // Levée propre : c'est obtenir() qui retombera sur le repli
            // en octets bruts.
            throw new Exception("AndroidKeyStore AES : API 23+");
        }
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry(ALIAS); // si on en arrive ici, l'ancien matériel est illisible
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        SecretKey kek = kg.generateKey();

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher chooses one. It is read back to be stored.
        c.init(Cipher.ENCRYPT_MODE, kek);
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(cle);

        byte[] out = new byte[iv.length + ct.length];
        // ouvrir() reads the IV as exactly 12 bytes at offset 0, so any other length would make
        // the stored value unreadable.
        if (iv.length != 12) throw new Exception("IV GCM inattendu");
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return "k:" + Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
