/*
 * Checks that the catalog model's time parameter is the current millisecond clock value,
 * DES-encrypted into URL-safe characters, and that the same helper decrypts it back. The model is
 * built from the application and a bare activity, and the decrypted value must lie between clock
 * reads taken around the call. Then 200 consecutive tick values are round-tripped, and two helper
 * instances are compared.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;

import com.obrolix.magazinecentral.models.CatalogDownloaderModel;
import com.obrolix.magazinecentral.util.EncryptDecryptStringWithDES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DES encoding of the catalog requests' dtticks parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class DtticksTest {

    /**
     * getDTTicks sends the current time in milliseconds, encrypted and written with URL-safe
     * characters ('=' '/' '+' become ',' '_' '-'); decrypting reads them back.
     */
    @Test
    public void dtticksIsTheTimeEncryptedInUrlSafeFormAndDecryptsBack() {
        // The activity is built but never created, and that is enough for the model's constructor.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Reading the clock before and after the call brackets the value the model reads, so the
        // check holds however long the call takes.
        long before = System.currentTimeMillis();
        String dtticks = new CatalogDownloaderModel(RuntimeEnvironment.getApplication(), activity).getDTTicks();
        long after = System.currentTimeMillis();
        EncryptDecryptStringWithDES des = new EncryptDecryptStringWithDES();
        // The decrypted text must be the decimal form of a long, or the parse throws.
        long sent = Long.parseLong(des.getDecryptedString(dtticks));
        assertTrue(sent >= before && sent <= after);

        // Every value in the 200 ticks from before must encrypt to only letters, digits, '_', ','
        // or '-', and must decrypt to the same decimal string.
        for (long ticks = before; ticks < before + 200; ticks++) {
            String encrypted = des.getEncryptedString(String.valueOf(ticks));
            assertTrue(encrypted, encrypted.matches("[A-Za-z0-9_,-]+"));
            assertEquals(String.valueOf(ticks), des.getDecryptedString(encrypted));
        }
        // Two separate helpers give the same ciphertext for the same text, so the result does not
        // depend on the instance.
        assertEquals(des.getEncryptedString("Harbor Weekly"), new EncryptDecryptStringWithDES().getEncryptedString("Harbor Weekly"));
    }
}
