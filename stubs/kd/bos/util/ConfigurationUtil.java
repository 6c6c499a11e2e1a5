package kd.bos.util;

import java.util.function.BiConsumer;

/**
 * Stand-in for the platform's configuration centre. This machine's settings are fixed for a run, so
 * no change ever comes and a listener is never called.
 */
public class ConfigurationUtil {

    public static void observeChange(String key, BiConsumer<String, String> listener) {
    }
}
