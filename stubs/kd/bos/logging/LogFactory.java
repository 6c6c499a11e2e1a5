package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's logger factory.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
