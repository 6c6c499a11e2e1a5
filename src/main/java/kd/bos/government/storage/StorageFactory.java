/*
 * Hands out one shared Storage per storage type, created on first request and cached for later
 * calls.
 */
package kd.bos.government.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.StorageType;
import kd.bos.government.storage.impl.NoOutStorage;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;

public class StorageFactory {

    private static final Map<StorageType, Storage> storagePool = new ConcurrentHashMap<>(8);

    public static Storage getStorage(StorageType storageType) {
        // Only ELASTICSEARCH gets a real ElasticsearchStorage. DB and every other type map to
        // NoOutStorage, with one instance per type key.
        return storagePool.computeIfAbsent(storageType, k -> {
            if (storageType == StorageType.DB) {
                return new NoOutStorage();
            } else if (storageType == StorageType.ELASTICSEARCH) {
                return new ElasticsearchStorage();
            }
            return new NoOutStorage();
        });
    }

}
