package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: ids that grow within this process, seeded by the clock.
 */
public class ID {

    private static final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genLongId() {
        return last.incrementAndGet();
    }
}
