package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger; hands each message on to slf4j.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void warn(Throwable e) {
        logger.warn(String.valueOf(e.getMessage()), e);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void error(Throwable e) {
        logger.error(String.valueOf(e.getMessage()), e);
    }
}
