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
        // execute follows the async setting, but asyncExecute below always goes asynchronous
        // whatever the setting.
        if (IS_ASYNC) {
            esClient.asyncExecute(storageRequests);
        } else {
            esClient.execute(storageRequests);
        }
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        // Every method here passes straight to the shared client, so null results and exceptions
        // come from that client unchanged.
        esClient.asyncExecute(storageRequests);
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String serial) {
        return esClient.queryTopology(from, to, serial);
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String serial) {
        return esClient.queryServiceInstTopology(from, to, serial);
    }

    @Override
    public void clearHistoryData(int earlyDays) {
        esClient.clearHistoryData(earlyDays);
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String tenant, String nodeKey) {
        return esClient.apiCallStats(from, to, tenant, nodeKey);
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apinum) {
        return esClient.apiCallDetail(from, to, apinum);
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
    public JSONObject queryTopo(Date from, Date to, String serviceType, String component, String keyword) {
        return esClient.queryTopo(from, to, serviceType, component, keyword);
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String serviceType, String component, String keyword) {
        return esClient.queryTopoServiceInstances(from, to, serviceType, component, keyword);
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String serviceType, String component, String apiName, int keyCount, int keyTime, String queryText) {
        return esClient.queryInvokeDetail(from, to, serviceType, component, apiName, keyCount, keyTime, queryText);
    }

	@Override
	public JSONObject queryApiInvoker(Date from, Date to, String serviceType, String component, String keyword) {
		return esClient.queryApiInvoker(from, to, serviceType, component, keyword);
	}

	@Override
	public JSONObject queryComponentTopo(Date from, Date to, String serviceType, String component, String apiName) {
		return esClient.queryComponentTopo(from, to, serviceType, component, apiName);
	}

	@Override
	public JSONObject queryComponentInvoker(Date from, Date to, String serviceType, String component, String apiName, String sourceComponent) {
		return esClient.queryComponentInvoker(from, to, serviceType, component, apiName, sourceComponent);
	}

}
