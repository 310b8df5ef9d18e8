/*
 * Derives a stable 32-character lower-case hex key from text by hashing its UTF-8 bytes with MD5.
 */
package app.media;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ResourceIds {

    private ResourceIds() {
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes: a stable key for the text. */
    public static String hash(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking makes the signed byte non-negative, so byte -1 prints as ff, not
                // ffffffff, and each byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
