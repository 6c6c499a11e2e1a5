package kd.bos.trace.reporter.topology;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's TopologyData governance object.
 */
public class TopologyData extends GovernData {

    public TopologyData(Map<String, ?> fields) {
        super(fields);
    }
}
