package kd.bos.util;

/**
 * Stand-in for the platform's file utilities: a path that climbs out with ".." is refused.
 */
public class FileUtils {

    public static String checkFileUrl(String path) {
        if (path.contains("..")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        return path;
    }
}
