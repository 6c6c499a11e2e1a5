package kd.bos.govern;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * Stand-in for the platform's governance object type: its data are its JSON fields.
 */
public interface GovernPoJo {

    default Map<String, Object> data2map() {
        return JSON.parseObject(JSON.toJSONString(this));
    }
}
