package game.tools;

import android.util.Base64;

/**
 * Base64 text of byte arrays (standard alphabet, padded, no line breaks), through
 * android.util.Base64.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64", e);
        }
    }
}
