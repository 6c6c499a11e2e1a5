package kd.bos.govern.eventdata;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's event data object.
 */
public class EventData extends GovernData {

    public EventData(Map<String, ?> fields) {
        super(fields);
    }
}
