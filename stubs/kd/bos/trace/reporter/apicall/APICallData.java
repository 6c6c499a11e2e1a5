package kd.bos.trace.reporter.apicall;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's APICallData governance object.
 */
public class APICallData extends GovernData {

    public APICallData(Map<String, ?> fields) {
        super(fields);
    }
}
