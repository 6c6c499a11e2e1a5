package kd.bos.exception;

/**
 * Stand-in for the platform's error codes that the module uses.
 */
public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("1", "system error: %s");

    public static final ErrorCode sQL = new ErrorCode("2", "SQL error: %s");
}
