/*
 * Stand-in for the metro app's server: the DES field encoding of its protocol.
 * DES/CBC/PKCS5Padding over UTF-8 text, Base64 (standard alphabet, no line breaks) on the wire;
 * the key string's first 8 UTF-8 bytes are both the DES key and the IV, as on the app side.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des {

    /** Key of news Content, file FileContent, room SiteNote, About VersionNote and Signature. */
    public static final String KEY_CONTENT = "12345678";
    /** Key of the feedback Note the app sends. */
    public static final String KEY_FEEDBACK = "YOUR_KEY";
    /** Key of the upgrade NewVersionNote (only its first 8 bytes, "DES_KEY_", count). */
    public static final String KEY_UPGRADE = "DES_KEY_PLACEHOLDER";

    private Des() {
    }

    public static String encrypt(String text, String key) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lenient about line breaks in the Base64 text; anything that does not decrypt throws. */
    public static String decrypt(String base64, String key) throws GeneralSecurityException {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        byte[] keyBytes = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)).getKey();
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "DES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
