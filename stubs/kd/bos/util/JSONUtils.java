package kd.bos.util;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform's JSON utilities; hands on to fastjson.
 */
public class JSONUtils {

    /**
     * Unknown properties are always ignored here, whatever the flag says.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) {
        return JSON.parseObject(json, clazz);
    }

    public static String toString(Object object) {
        return JSON.toJSONString(object);
    }
}
