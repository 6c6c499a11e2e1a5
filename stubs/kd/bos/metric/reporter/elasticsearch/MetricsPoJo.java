package kd.bos.metric.reporter.elasticsearch;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's MetricsPoJo governance object.
 */
public class MetricsPoJo extends GovernData {

    public MetricsPoJo(Map<String, ?> fields) {
        super(fields);
    }
}
