package kd.bos.trace.reporter.sword;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's SwordSpan governance object.
 */
public class SwordSpan extends GovernData {

    public SwordSpan(Map<String, ?> fields) {
        super(fields);
    }
}
