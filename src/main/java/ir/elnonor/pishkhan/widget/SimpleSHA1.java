/*
 * Hashes a string to the lower-case hex form of its SHA-1 digest.
 */
package ir.elnonor.pishkhan.widget;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {

    /** Lower-case hex (40 characters) of the SHA-1 of the text's UTF-8 bytes. */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(40);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this case is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
