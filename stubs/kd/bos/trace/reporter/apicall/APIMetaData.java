package kd.bos.trace.reporter.apicall;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's API metadata object (appId, signature, type).
 */
public class APIMetaData extends GovernData {

    public APIMetaData(Map<String, ?> fields) {
        super(fields);
    }

    public String getAppId() {
        return (String) get("appId");
    }

    public String getSignature() {
        return (String) get("signature");
    }

    public String getType() {
        return (String) get("type");
    }
}
