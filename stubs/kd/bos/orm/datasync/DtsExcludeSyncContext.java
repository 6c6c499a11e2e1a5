package kd.bos.orm.datasync;

/**
 * Stand-in for the platform's marker that keeps a thread's statements out of data sync; no data
 * sync runs here.
 */
public class DtsExcludeSyncContext {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }
}
