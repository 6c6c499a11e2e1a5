package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed lock, within this process: one holder per path. An
 * unlock by a lock that does not hold its path changes nothing.
 */
public class DLock {

    private static final Map<String, DLock> holders = new ConcurrentHashMap<>();

    private final String path;

    private DLock(String path) {
        this.path = path;
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    public boolean tryLock() {
        return holders.putIfAbsent(path, this) == null;
    }

    public void unlock() {
        holders.remove(path, this);
    }
}
