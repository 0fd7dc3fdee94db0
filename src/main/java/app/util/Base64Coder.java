package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 encoding of run tracks; common.TrackDecoder is its decoding side. */
public class Base64Coder {
    public static byte[] encode(String text) {
        return Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
