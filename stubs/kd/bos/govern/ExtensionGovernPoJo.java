package kd.bos.govern;

import java.util.Map;

/**
 * Stand-in for the platform's extension governance object, stored under an index prefix of its
 * own.
 */
public class ExtensionGovernPoJo extends GovernData {

    private final String indexPrefix;

    public ExtensionGovernPoJo(String indexPrefix, Map<String, ?> fields) {
        super(fields);
        this.indexPrefix = indexPrefix;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }
}
