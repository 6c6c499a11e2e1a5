package kd.bos.exception;

/**
 * Stand-in for the platform's exception: an error code and its arguments; a Throwable argument is
 * also the cause.
 */
public class KDException extends RuntimeException {

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args.length > 0 ? args[0] : ""),
                args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
