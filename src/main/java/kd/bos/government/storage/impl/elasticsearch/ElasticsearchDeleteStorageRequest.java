package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.government.storage.StorageRequest;

import org.elasticsearch.action.delete.DeleteRequest;

/**
 * 基于elasticsearch的删除数据的请求类
 */
public class ElasticsearchDeleteStorageRequest extends DeleteRequest implements StorageRequest {
}
