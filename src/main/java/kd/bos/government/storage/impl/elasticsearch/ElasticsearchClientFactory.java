/*
 * Holds one shared ElasticsearchClient, a HighLevelAccessClient built from a fresh
 * ElasticsearchConfig when the class is first initialised, and hands it to callers in this package
 * or to subclasses.
 */
package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;

/**
 * 构建基于elasticsearch的数据存储与访问客户端的工厂类
 *
 */
public class ElasticsearchClientFactory {

    /**
     * elasticsearch的数据存储与访问客户端使用单例
     */
    private static final ElasticsearchClient instance = getInstance();

    /**
     * 获取elasticsearch的数据存储与访问客户端实例
     *
     * @return elasticsearch的数据存储与访问客户端实例
     */
    private static ElasticsearchClient getInstance() {
        final ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        return new HighLevelAccessClient(elasticsearchConfig);
    }

    /**
     * 供外部获取elasticsearch的数据存储与访问客户端实例
     *
     * @return elasticsearch的数据存储与访问客户端实例
     */
    protected static ElasticsearchClient getElasticsearchClient() {
        // Every call returns the same instance, so its state is shared by all callers.
        return instance;
    }

}
