package kd.bos.trace.reporter.topology;

import java.util.Map;

/**
 * Stand-in for the platform's service-instance topology object.
 */
public class TopologyServiceData extends TopologyData {

    public TopologyServiceData(Map<String, ?> fields) {
        super(fields);
    }
}
