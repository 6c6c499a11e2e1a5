package kd.bos.govern;

/**
 * Stand-in for the platform's searcher register: holds the searcher a service sets, for the
 * platform's callers.
 */
public class StorageSearcherRegister {

    private static StorageExtensionSearcher esImpl;

    public static StorageExtensionSearcher getEsImpl() {
        return esImpl;
    }

    public static void setEsImpl(StorageExtensionSearcher impl) {
        esImpl = impl;
    }
}
