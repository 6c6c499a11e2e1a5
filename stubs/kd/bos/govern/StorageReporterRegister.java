package kd.bos.govern;

/**
 * Stand-in for the platform's reporter register: holds the reporters a service sets, for the
 * platform's callers.
 */
public class StorageReporterRegister {

    private static StorageReporter esImpl;
    private static StorageReporter dbImpl;
    private static StorageReporter mcImpl;
    private static StorageReporter kafkaImpl;

    public static StorageReporter getEsImpl() {
        return esImpl;
    }

    public static void setEsImpl(StorageReporter impl) {
        esImpl = impl;
    }

    public static StorageReporter getDbImpl() {
        return dbImpl;
    }

    public static void setDbImpl(StorageReporter impl) {
        dbImpl = impl;
    }

    public static StorageReporter getMcImpl() {
        return mcImpl;
    }

    public static void setMcImpl(StorageReporter impl) {
        mcImpl = impl;
    }

    public static StorageReporter getKafkaImpl() {
        return kafkaImpl;
    }

    public static void setKafkaImpl(StorageReporter impl) {
        kafkaImpl = impl;
    }
}
