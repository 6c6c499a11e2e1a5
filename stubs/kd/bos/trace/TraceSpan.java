package kd.bos.trace;

/**
 * Stand-in for the platform's trace span; no tracing system runs here, so closing it reports
 * nothing.
 */
public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
