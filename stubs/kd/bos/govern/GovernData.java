package kd.bos.govern;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's governance objects: each carries the fields it is given.
 */
public class GovernData extends HashMap<String, Object> implements GovernPoJo {

    public GovernData(Map<String, ?> fields) {
        super(fields);
    }

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
