/*
 * Storage implementation that forwards every call to one Elasticsearch client taken from
 * ElasticsearchClientFactory, so loading this class also builds that client. Queries and history
 * clearing pass their arguments through unchanged. Only execute() adds logic: it chooses between
 * the client's asynchronous and blocking writes using a system property read once at class load.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.Constant;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

/**
 * 基于elasticsearch的数据存储策略实现类
 */
public class ElasticsearchStorage implements Storage {

    /**
     * 使用elasticsearch的客户端
     */
    private static final ElasticsearchClient esClient = ElasticsearchClientFactory.getElasticsearchClient();

    /**
     * 是否使用异步存储数据
     */
    private static final boolean IS_ASYNC = Boolean.parseBoolean
            (System.getProperty(Constant.APM_STORAGE_ASYNC,
                    "true"));

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        // IS_ASYNC is true unless the APM_STORAGE_ASYNC property is set to something other than
        // true (case ignored); it is read once, so changing the property after this class loads
        // has no effect.
        if (IS_ASYNC) {
            esClient.asyncExecute(storageRequests);
        } else {
            esClient.execute(storageRequests);
        }
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        // Always asynchronous, whatever IS_ASYNC says.
        esClient.asyncExecute(storageRequests);
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        // Results, including any null or empty value, come straight from the client with no
        // checks.
        return esClient.queryTopology(from, to, instance);
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        return esClient.queryServiceInstTopology(from, to, instance);
    }

    @Override
    public void clearHistoryData(int days) {
        // The day count is passed on unchecked, so zero or negative values are left to the client.
        esClient.clearHistoryData(days);
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        return esClient.apiCallStats(from, to, apiName, apiType);
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        return esClient.apiCallDetail(from, to, apiName);
    }

    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> param) {
        return esClient.eventData(from, to, param);
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        return esClient.queryArmorLinkData(map);
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> param) {
        return esClient.traceList(from, to, param);
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> param) {
        return esClient.queryMetrics(param);
    }

    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> param) {
        return esClient.queryTenantMetrics(param);
    }

    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        return esClient.queryTopo(from, to, source, target, minDuration);
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        return esClient.queryTopoServiceInstances(from, to, source, target, minDuration);
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType, int topLine, int usedTime, String rangeOrder) {
        return esClient.queryInvokeDetail(from, to, source, target, orderType, topLine, usedTime, rangeOrder);
    }

	@Override
	public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
		return esClient.queryApiInvoker(from, to, source, target, apiName);
	}

	@Override
	public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
		return esClient.queryComponentTopo(from, to, source, target, type);
	}

	@Override
	public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type, String apiName) {
		return esClient.queryComponentInvoker(from, to, source, target, type, apiName);
	}

}
