package common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Decodes a Base64 track written by app.util.Base64Coder. */
public class TrackDecoder {
    public static String decode(byte[] data) {
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
