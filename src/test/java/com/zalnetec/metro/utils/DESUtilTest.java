/*
 * Checks DESUtil's encryptDES and decryptDES as a pair: a text containing Chinese round-trips
 * under three keys, including one longer than 8 characters, and failures surface as exceptions. A
 * different key may either throw or return other text, and both outcomes are accepted. Input that
 * is not a ciphertext, or a key shorter than DES needs, must throw.
 */
package com.zalnetec.metro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DESUtilTest {

    @Test
    public void decryptReturnsWhatEncryptGaveWithTheSameKey() throws Exception {
        String html = "<p>地铁运营通知：明日起调整首班车时间。</p>";
        for (String key : new String[] {"12345678", "YOUR_KEY", "DES_KEY_PLACEHOLDER"}) {
            String sealed = DESUtil.encryptDES(html, key);
            // Output must differ from the input, so encryption is not a no-op.
            assertNotEquals(html, sealed);
            assertEquals(html, DESUtil.decryptDES(sealed, key));
        }
    }

    @Test
    public void otherKeyOrGarbageDoesNotDecrypt() throws Exception {
        String sealed = DESUtil.encryptDES("签名", "12345678");
        try {
            // Decrypting under another key must never yield the original text.
            assertNotEquals("签名", DESUtil.decryptDES(sealed, "87654321"));
        } catch (GeneralSecurityException expected) {
            // a wrong key mostly breaks the padding
        }
        assertThrows(GeneralSecurityException.class, () -> DESUtil.decryptDES("abcdefghij", "12345678"));
        // "short" is 5 bytes, fewer than the 8 a DES key needs, so building the key fails.
        assertThrows(InvalidKeyException.class, () -> DESUtil.encryptDES("x", "short"));
    }
}
