package kd.bos.government.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Backend for writing governance requests and querying topology, API call, event, trace and metric
 * data.
 */
public interface Storage {

    /**
     * Synchronous write of a batch of requests; StorageService uses this path.
     */
    void execute(List<StorageRequest> request);

    void asyncExecute(List<StorageRequest> request);

    List<Map<String, Object>> queryTopology(Date startTime, Date endTime, String instance);

    List<Map<String, Object>> queryServiceInstTopology(Date startTime, Date endTime, String instance);

    /**
     * Removes data older than the given number of days.
     */
    void clearHistoryData(int days);

    /**
     * Returns call statistics keyed by API signature, optionally filtered by API name and type.
     */
    Map<String, Map<String, Object>> apiCallStats(Date startTime, Date endTime, String apiName, String apiType);

    List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime, String apiName);

    List<Map<String, Object>> eventData(Date startTime, Date endTime, Map<String, String> params);

	Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> params);

    /**
     * 查询跟踪列表数据
     *
     * @param beginTime 开始时间
     * @param endTime   结束时间
     * @param params    其它参数
     * @return  跟踪列表
     */
    Map<String,Object> traceList(Date beginTime, Date endTime, Map<String,String> params);

    /**
     *
     * 描述       : 查询监控指标数据
     *
     * @param params
     * @return
     */
    JSONObject queryMetrics(Map<String, Object> params);

    /**
     *
     * 描述       : 查询多租户监控指标数据
     *
     * @param params
     * @return
     */
    JSONArray queryTenantMetrics(Map<String, Object> params);

    /**
     *
     * 描述       : 查询尖兵拓扑图数据
     *
     * @param startTime
     * @param endTime
     *
     * @return JSONObject
     */
    JSONObject queryTopo(Date startTime, Date endTime, String source, String target, String minDuration);

    /**
     *
     * 描述       : 查询应用服务一级拓扑数据
     *
     * @param startTime
     * @param endTime
     *
     * @return JSONObject
     */
    JSONObject queryTopoServiceInstances(Date startTime, Date endTime, String source, String target, String minDuration);


    /**
     * @return JSONObject
     * @Description 查询尖兵调用明细数据
     */
    JSONObject queryInvokeDetail(Date startTime, Date endTime, String source, String target, String orderType, int topLine, int usedTime, String rangeOrder);

    /**
     * @return JSONObject
     * @Description 查询尖兵API调用统计详细数据
     */
    JSONObject queryApiInvoker(Date startTime, Date endTime, String source, String target, String apiName);

    /**
    *
    * 描述       : 查询尖兵应用组件拓扑数据
     *  @param startTime
     * @param endTime
    *
    * @return
    */
    JSONObject queryComponentTopo(Date startTime, Date endTime, String source, String target, String type);

    /**
     * @return JSONObject
     * @Description 查询拓扑组件详细数据
     */
    JSONObject queryComponentInvoker(Date startTime, Date endTime, String source, String target, String type, String apiName);
}
