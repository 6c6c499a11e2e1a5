/*
 * Keeps a single StorageExtensionSearcher, an ExtensionHighLevelAccessClient built from a new
 * ElasticsearchConfig during class initialisation, and returns that same instance to every caller.
 */
package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.govern.StorageExtensionSearcher;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.ExtensionHighLevelAccessClient;

/**
 * 构建基于elasticsearch的数据存储与访问客户端的工厂类
 *
 */
public class ExtensionElasticsearchClientFactory {

    /**
     * elasticsearch的数据存储与访问客户端使用单例
     */
    private static final StorageExtensionSearcher instance = getInstance();

    /**
     * 获取elasticsearch的数据存储与访问客户端实例
     *
     * @return elasticsearch的数据存储与访问客户端实例
     */
    private static StorageExtensionSearcher getInstance() {
        final ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        // This client is separate from the one in ElasticsearchClientFactory, and each is built
        // with its own ElasticsearchConfig.
        return new ExtensionHighLevelAccessClient(elasticsearchConfig);
    }

    /**
     * 供外部获取elasticsearch的数据存储与访问客户端实例
     *
     * @return elasticsearch的数据存储与访问客户端实例
     */
    public static StorageExtensionSearcher getStorageExtensionSearcher() {
        return instance;
    }
}
