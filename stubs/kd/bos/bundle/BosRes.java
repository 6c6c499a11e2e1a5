package kd.bos.bundle;

/**
 * Stand-in for the platform's resource bundles: no translations here, so the given default text.
 */
public class BosRes {

    public static String get(String project, String key, String defaultText) {
        return defaultText;
    }
}
