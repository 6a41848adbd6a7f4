/*
 * Checks that CleLocale.obtenir returns a 32 byte key that stays the same across calls, is kept in
 * the "haradon_secu" preferences under "cle", and is replaced by a new one once that stored form
 * can't be read.
 */
package com.fennelio.haradon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CleLocaleTest {

    @Test
    public void theKeyStaysTheSameUntilItsStoredFormIsUnreadable() {
        Context vApp = RuntimeEnvironment.getApplication();
        byte[] vCle = CleLocale.obtenir(vApp);
        assertEquals(32, vCle.length);
        assertArrayEquals(vCle, CleLocale.obtenir(vApp));
        // without the Android key store, the raw form that the next launch reads
        SharedPreferences vPrefs = vApp.getSharedPreferences("haradon_secu", Context.MODE_PRIVATE);
        // The stored value has a two character prefix before the Base64 text of the key.
        assertArrayEquals(vCle, Base64.decode(vPrefs.getString("cle", "").substring(2), Base64.NO_WRAP));

        vPrefs.edit().putString("cle", "k:illisible").commit();
        // An unreadable stored value makes obtenir create a new key instead of failing.
        byte[] vNouvelle = CleLocale.obtenir(vApp);
        assertEquals(32, vNouvelle.length);
        assertFalse(Arrays.equals(vCle, vNouvelle));
        // The new key is stored, so the next call returns it again.
        assertArrayEquals(vNouvelle, CleLocale.obtenir(vApp));
    }
}
