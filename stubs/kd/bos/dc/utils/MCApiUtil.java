package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the management center's data-save service, which cannot be reached here: it keeps
 * the values in this process. Like the service, it answers only when mc.server.url is set.
 */
public class MCApiUtil {

    private static final Map<String, Object> saved = new ConcurrentHashMap<>();

    public static Object getMCAPIInfo(String path, boolean post, Map<String, String> headers, Map<String, Object> params) {
        if (System.getProperty("mc.server.url") == null) {
            throw new KDException(BosErrorCode.systemError, "mc.server.url is not set");
        }
        String key = params.get("DCID") + "\n" + params.get("key");
        switch (path) {
            case "/kapi/app/mc/DataSaveGetService":
                return saved.get(key);
            case "/kapi/app/mc/DataSaveSetService":
                saved.put(key, params.get("value"));
                return Boolean.TRUE;
            default:
                throw new KDException(BosErrorCode.systemError, "no MC service at " + path);
        }
    }
}
