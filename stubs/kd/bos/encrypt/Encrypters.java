package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the platform's encoding of secrets in settings: "{enc}" and Base64. A value without
 * the mark is taken as plain text.
 */
public class Encrypters {

    private static final String MARK = "{enc}";

    public static String encode(String text) {
        if (text == null || text.startsWith(MARK)) {
            return text;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARK)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
