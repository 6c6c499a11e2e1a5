/*
 * Implements the Storage contract as a sink that keeps nothing. Writes and history clearing return
 * without effect, and every query returns an empty collection or null without reading its
 * arguments. It can stand in where storage is switched off, and callers still use the same
 * methods.
 */
package kd.bos.government.storage.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

public class NoOutStorage implements Storage {

    /**
     * Both write paths drop the requests without reading the list, so a null or empty list is
     * accepted and nothing is ever stored for later queries to find.
     */
    @Override
    public void execute(List<StorageRequest> storageRequests) {
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        // Collections.emptyList() is a shared immutable list, so a caller that adds to the result
        // gets an UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        return Collections.emptyList();
    }

    @Override
    public void clearHistoryData(int days) {

    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> param) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> param) {
        return Collections.emptyMap();
    }

    /**
     * The JSONObject queries return null rather than an empty object, so callers must null-check
     * them; queryTenantMetrics below instead returns a fresh, mutable empty array.
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> param) {
        return null;
    }

    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> param) {
        return new JSONArray();
    }

    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        return null;
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        return null;
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType, int topLine, int usedTime, String rangeOrder) {
        return null;
    }

	@Override
	public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
		return null;
	}

	@Override
	public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
		return null;
	}

	@Override
	public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type, String apiName) {
		return null;
	}
}
