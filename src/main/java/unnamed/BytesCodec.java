/*
 * Converts byte arrays to and from single-line Base64 strings.
 */
package unnamed;

import android.util.Base64;

/**
 * Text form of binary values kept in TEXT columns: Base64 without line breaks.
 */
public final class BytesCodec {

    private BytesCodec() {
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Base64.decode throws IllegalArgumentException when the text is not valid Base64.
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
