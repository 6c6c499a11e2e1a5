package kd.bos.govern;

/**
 * Stand-in for the platform's storage type, named by its text form; Elasticsearch when none is
 * set.
 */
public enum StorageType {

    ELASTICSEARCH, DB;

    public static StorageType getStorageType(String text) {
        for (StorageType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return ELASTICSEARCH;
    }
}
