/*
 * Seeds one batch of documents of every statistics kind through the registered ES reporter and
 * waits until each dated index returns them. It then checks the ES storage views over a one-minute
 * window: API call stats and detail, events, armor link data per resource, the trace list with its
 * sorting, filters and span-tree layout, JVM metric series, and tenant metrics. All tests read the
 * shared static storage and the documents written once in documents(), so their order does not
 * matter.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static kd.bos.government.TestHost.await;
import static kd.bos.government.TestHost.fields;
import static kd.bos.government.TestHost.hour;
import static kd.bos.government.TestHost.today;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.TestHost;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statistics views on documents written through the registered ES reporter, at 3 h today (the
 * metrics at 5 h, stored 8 h later as the metric queries expect).
 */
class StatisticsViewsTest {

    /**
     * Window start. Every non-metric document is stamped T plus at most 6000 ms, inside the minute
     * that TO adds.
     */
    private static final long T = hour(3);
    private static final Date FROM = new Date(T);
    private static final Date TO = new Date(T + 60_000);
    /**
     * Metrics query start. Metric and tenant documents are stamped M + 8 h, and a query from M to
     * M + 1 min finds them.
     */
    private static final long M = hour(5);
    private static final long MB = 1024 * 1024L;

    private static Storage storage;

    /**
     * A root span gets no parentId key at all rather than a null value. In trace ta, a0 has no
     * parent and heads the tree.
     */
    private static SwordSpan span(String trace, String id, String parent, String service, String name, int micros, long at,
                                  Map<String, Object> tags) {
        Map<String, Object> span = fields("traceId", trace, "id", id, "serviceName", service, "name", name, "duration", micros,
                "timestamp_millis", at, "tags", tags);
        if (parent != null) {
            span.put("parentId", parent);
        }
        return new SwordSpan(span);
    }

    @BeforeAll
    static void documents() throws Exception {
        TestHost.start();
        List<GovernPoJo> objects = new ArrayList<>();
        // Four API calls. collectionTime is T plus the duration value, so /s/one's 4000 µs call is
        // the later of its two.
        for (Object[] call : new Object[][]{{"/s/one", "a1", "http", 2000}, {"/s/one", "a1", "http", 4000},
                {"/s/two", "a2", "rpc", 1000}, {"/x/three", "a3", "http", 6000}}) {
            objects.add(new APICallData(fields("signature", call[0], "appId", call[1], "type", call[2], "durationMicros", call[3],
                    "collectionTime", T + (int) call[3])));
        }
        // Three events at T+1, T+2 and T+3. The second keeps "db timeout" only in message2, which
        // is what the keyword filter later finds.
        objects.add(new EventData(fields("firstEventType", "error", "appName", "web", "message", "disk full", "timestamp", T + 1)));
        objects.add(new EventData(fields("firstEventType", "error", "appName", "order", "message", "x", "message2", "db timeout",
                "timestamp", T + 2)));
        objects.add(new EventData(fields("firstEventType", "warn", "appName", "web", "message", "slow", "timestamp", T + 3)));
        // Two instances report GET:/a and one reports GET:/b. Their sums and maxima give the
        // per-resource figures asserted later.
        objects.add(new NodeVo(fields("resource", "GET:/a", "appName", "web", "instanceId", "web#1", "averageRt", 10, "blockQps", 60,
                "passQps", 120, "totalQps", 180, "threadNum", 30, "timestamp", T + 1000)));
        objects.add(new NodeVo(fields("resource", "GET:/a", "appName", "web", "instanceId", "web#2", "averageRt", 30, "blockQps", 0,
                "passQps", 60, "totalQps", 60, "threadNum", 90, "timestamp", T + 2000)));
        objects.add(new NodeVo(fields("resource", "GET:/b", "appName", "web", "instanceId", "web#1", "averageRt", 5, "blockQps", 0,
                "passQps", 6, "totalQps", 6, "threadNum", 30, "timestamp", T + 3000)));
        // Trace ta: root a0 runs 10 ms from T, and a1 (4 ms from T+2) is its child. a2 (1 ms at
        // T+3) is a1's child, and a3 (0.5 ms at T+8) is a second child of a0. Durations are in µs
        // and timestamps in ms.
        objects.add(span("ta", "a0", null, "web", "http://host/api/orders/list", 10000, T, fields("appId", "app1")));
        objects.add(span("ta", "a1", "a0", "order", "query", 4000, T + 2, fields()));
        objects.add(span("ta", "a2", "a1", "bos-db", "select", 1000, T + 3, fields()));
        objects.add(span("ta", "a3", "a0", "cache", "get", 500, T + 8, fields()));
        // tb carries only APICall.appId and APICall.signature tags. tc carries appId plus
        // APICall.signature.
        objects.add(span("tb", "b0", null, "web", "b", 20000, T + 100, fields("APICall.appId", "app2", "APICall.signature", "/api/b")));
        objects.add(span("tc", "c0", null, "order", "c", 5000, T + 200, fields("appId", "app1", "APICall.signature", "/api/c")));
        // Two gauge samples for web#1, 1 ms apart. The first uses G1 collector keys and the second
        // PS-MarkSweep and PS-Scavenge keys. Only the second has a discard count.
        objects.add(new MetricsPoJo(fields("instanceId", "web#1", "appName", "web", "ip", "10.0.0.1", "metrics_type", "gauge",
                "xAxis", "10:00", "timestamp", M + 8 * 3_600_000L + 1,
                "kd.metrics.jvm.memory.heap.max", 2 * MB, "kd.metrics.jvm.memory.heap.used", MB, "kd.metrics.jvm.memory.heap.committed", 3 * MB / 2,
                "kd.metrics.jvm.gc.G1-Old-Generation.time", 5, "kd.metrics.jvm.gc.G1-Old-Generation.count", 1,
                "kd.metrics.jvm.gc.G1-Young-Generation.time", 7, "kd.metrics.jvm.gc.G1-Young-Generation.count", 3,
                "kd.metrics.jvm.system.physicalMemory.total", 8 * MB, "kd.metrics.jvm.system.physicalMemory.free", 3 * MB,
                "kd.metrics.jvm.system.physicalMemory.used", 5 * MB, "kd.metrics.sql.execute.mean", 12.5, "kd.metrics.sql.execute.max", 40,
                "kd.metrics.jvm.memory.heap.usage", 0.4567, "kd.metrics.jvm.system.LoadedClassCount.value", 100)));
        objects.add(new MetricsPoJo(fields("instanceId", "web#1", "appName", "web", "ip", "10.0.0.1", "metrics_type", "gauge",
                "xAxis", "10:01", "timestamp", M + 8 * 3_600_000L + 2,
                "kd.metrics.jvm.memory.heap.max", 4 * MB, "kd.metrics.jvm.memory.heap.used", 2 * MB, "kd.metrics.jvm.memory.heap.committed", 3 * MB,
                "kd.metrics.jvm.gc.PS-MarkSweep.time", 9, "kd.metrics.jvm.gc.PS-MarkSweep.count", 2,
                "kd.metrics.jvm.gc.PS-Scavenge.time", 11, "kd.metrics.jvm.gc.PS-Scavenge.count", 4,
                "kd.metrics.jvm.system.physicalMemory.total", 8 * MB, "kd.metrics.jvm.system.physicalMemory.free", 2 * MB,
                "kd.metrics.jvm.system.physicalMemory.used", 6 * MB, "kd.metrics.sql.execute.mean", 20.5, "kd.metrics.sql.execute.max", 60,
                "kd.metrics.jvm.memory.heap.usage", 0.5, "kd.metrics.log.kafka.discardCount", 3,
                "kd.metrics.jvm.system.LoadedClassCount.value", 120)));
        // queue1 appears under acc1 on two IPs, and queue2 appears under acc2 on 10.0.0.1.
        objects.add(new ExtensionGovernPoJo("gov-multitenant-", fields("ip", "10.0.0.1", "resourceName", "queue1", "accountId", "acc1",
                "timestamp", M + 8 * 3_600_000L + 1)));
        objects.add(new ExtensionGovernPoJo("gov-multitenant-", fields("ip", "10.0.0.1", "resourceName", "queue2", "accountId", "acc2",
                "timestamp", M + 8 * 3_600_000L + 2)));
        objects.add(new ExtensionGovernPoJo("gov-multitenant-", fields("ip", "10.0.0.2", "resourceName", "queue1", "accountId", "acc1",
                "timestamp", M + 8 * 3_600_000L + 3)));
        // One reporter call writes the whole batch. Each await then waits until its dated index
        // returns the given hit count, so the views below see every document.
        StorageReporterRegister.getEsImpl().reporter(objects);
        await("gov-apicalldata-" + today(), QueryBuilders.rangeQuery("collectionTime").gte(T).lte(TO.getTime()), 4);
        await("gov-eventdata-" + today(), QueryBuilders.rangeQuery("timestamp").gte(T).lte(TO.getTime()), 3);
        await("gov-armorlinkdata-" + today(), QueryBuilders.rangeQuery("timestamp").gte(T).lte(TO.getTime()), 3);
        await("gov-span-" + today(), QueryBuilders.rangeQuery("timestamp_millis").gte(T).lte(TO.getTime()), 6);
        // Metrics are awaited by IP rather than by time range.
        await("gov-metrics-" + today(), QueryBuilders.termQuery("ip.keyword", "10.0.0.1"), 2);
        await("gov-multitenant-" + today(), QueryBuilders.matchAllQuery(), 3);
        storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
    }

    @Test
    void apiCallStatsBySignatureAndDetail() {
        // For /s/one, count 2 with durations of 2000 and 4000 µs gives a time of 3.0, the mean in
        // ms. /s/two's single 1000 µs call gives 1.0.
        assertEquals(Map.of(
                "/s/one", fields("count", 2L, "time", 3.0, "appId", "a1", "type", "http"),
                "/s/two", fields("count", 1L, "time", 1.0, "appId", "a2", "type", "rpc"),
                "/x/three", fields("count", 1L, "time", 6.0, "appId", "a3", "type", "http")), storage.apiCallStats(FROM, TO, null, null));
        // "@@" separates exact signatures. "s/" matches /s/one and /s/two as a substring but not
        // /x/three. The type filter "rpc" keeps only /s/two.
        assertEquals(List.of("/s/one", "/x/three"), sortedKeys(storage.apiCallStats(FROM, TO, "/s/one@@/x/three", null)));
        assertEquals(List.of("/s/one", "/s/two"), sortedKeys(storage.apiCallStats(FROM, TO, "s/", null)));
        assertEquals(List.of("/s/two"), sortedKeys(storage.apiCallStats(FROM, TO, null, "rpc")));

        List<Object> detail = new ArrayList<>();
        // Both calls of /s/one come back, the 4000 µs one (collected at T+4000) first.
        storage.apiCallDetail(FROM, TO, "/s/one").forEach(call -> detail.add(call.get("durationMicros")));
        assertEquals(List.of(4000, 2000), detail);
    }

    @Test
    void eventsNewestFirstByTheFiltersGiven() {
        // Events come newest first: "slow" (T+3), "x" (T+2), "disk full" (T+1). Size caps the
        // count, so size 1 with appName web keeps only "slow". Keyword "timeout" matches "x"
        // through its message2. Without a size, the result is empty.
        assertEquals(List.of("slow", "x", "disk full"), messages(Map.of("size", "10")));
        assertEquals(List.of("x", "disk full"), messages(Map.of("size", "10", "firstEventType", "error")));
        assertEquals(List.of("slow"), messages(Map.of("size", "1", "appName", "web")));
        assertEquals(List.of("x"), messages(Map.of("size", "10", "keyword", "timeout")));
        assertEquals(List.of(), messages(Map.of()));
    }

    @Test
    void armorLinkDataPerResourceOverTheWindow() {
        // GET:/a from its two points: averageRt 20 is the mean of 10 and 30, with maxAverageRt 30.
        // totalQps 240 is the plain sum 180 + 60. blockQps 1 and passQps 3 are the sums 60 and 180
        // divided by the 60-second window. GET:/b's passQps of 6 / 60 becomes 0 as a long.
        Map<String, Object> params = new HashMap<>(Map.of("appName", "web", "startDate", FROM, "endDate", TO));
        assertEquals(Map.of(
                "GET:/a", fields("count", 2L, "averageRt", 20L, "maxAverageRt", 30L, "blockQps", 1L, "maxBlockQps", 60L,
                        "passQps", 3L, "maxPassQps", 120L, "totalQps", 240L, "threadNum", 2, "maxThreadNum", 90),
                "GET:/b", fields("count", 1L, "averageRt", 5L, "maxAverageRt", 5L, "blockQps", 0L, "maxBlockQps", 0L,
                        "passQps", 0L, "maxPassQps", 6L, "totalQps", 6L, "threadNum", 1, "maxThreadNum", 30)),
                storage.queryArmorLinkData(params));
        // instanceId web#2 leaves only GET:/a. resource "/b" then matches GET:/b as a substring.
        params.put("instanceId", "web#2");
        assertEquals(List.of("GET:/a"), sortedKeys(storage.queryArmorLinkData(params)));
        params.remove("instanceId");
        params.put("resource", "/b");
        assertEquals(List.of("GET:/b"), sortedKeys(storage.queryArmorLinkData(params)));
    }

    /**
     * Adds the extra arguments as alternating key and value to from and to, given in epoch ms. An
     * odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, Object> traces(String... pairs) {
        Map<String, String> params = new HashMap<>(Map.of("from", String.valueOf(T), "to", String.valueOf(TO.getTime())));
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return storage.traceList(FROM, TO, params);
    }

    /**
     * Trace ids are the "value" of each treeList entry, in the order returned.
     */
    private static List<Object> traceIds(Map<String, Object> traces) {
        List<Object> ids = new ArrayList<>();
        ((List<Map<String, Object>>) traces.get("treeList")).forEach(node -> ids.add(node.get("value")));
        return ids;
    }

    @Test
    void traceListSortsFiltersAndBuildsTheFirstTree() {
        // Sort type 1 is newest start first (tc T+200, tb T+100, ta T) and 2 is oldest first. Type
        // 3 is longest first (tb 20 ms, ta 10, tc 5) and 4 is shortest first. Duration "15" keeps
        // tb alone. serviceName "order" returns only tc, although ta has an order child span.
        // APPID "APP1" and apiName "ORDERS" match app1 and /api/orders/list regardless of case.
        assertEquals(List.of("tc", "tb", "ta"), traceIds(traces("traceSortType", "1")));
        assertEquals(List.of("ta", "tb", "tc"), traceIds(traces("traceSortType", "2")));
        assertEquals(List.of("tb", "ta", "tc"), traceIds(traces("traceSortType", "3")));
        assertEquals(List.of("tc", "ta", "tb"), traceIds(traces("traceSortType", "4")));
        assertEquals(List.of("tb"), traceIds(traces("duration", "15")));
        assertEquals(List.of("tc"), traceIds(traces("serviceName", "order")));
        assertEquals(List.of("ta", "tc"), traceIds(traces("traceSortType", "2", "APPID", "APP1")));
        assertEquals(List.of("ta"), traceIds(traces("apiName", "ORDERS")));

        Map<String, Object> first = ((List<Map<String, Object>>) traces("traceSortType", "2").get("treeList")).get(0);
        // label joins the service with the duration in ms, 10000 µs giving 10ms. serviceName holds
        // the root span's name, and api is the path part of that URL.
        assertEquals(fields("id", "a0", "label", "web[10ms]", "value", "ta", "serviceName", "http://host/api/orders/list",
                "duration", 10.0, "timestamp", T, "appId", "app1", "api", "/api/orders/list"), first);

        // Percents are of a0's 10 ms. a1 starts at (T+2 − T) / 10 = 20%, and midPercent 60 is its
        // end, (2 + 4) / 10. a2 spans 30 to 40, and a3 spans 80 to 85.
        String expected = "{\"id\":\"a0\",\"startPercent\":0,\"midPercent\":100,\"children\":["
                + "{\"id\":\"a1\",\"startPercent\":20,\"midPercent\":60,\"children\":[{\"id\":\"a2\",\"startPercent\":30,\"midPercent\":40}]},"
                + "{\"id\":\"a3\",\"startPercent\":80,\"midPercent\":85}]}";
        Map<String, Object> optimized = traces("traceSortType", "2");
        assertEquals(expected, layout(((JSONArray) optimized.get("tree")).getJSONObject(0)));
        // statMap counts spans per service across the tree.
        assertEquals(Map.of("web", 1, "order", 1, "bos-db", 1, "cache", 1), optimized.get("statMap"));
        // minDuration 0.6 drops a3 (0.5 ms) but keeps a2 (1 ms), so the threshold is read in ms.
        assertEquals("{\"id\":\"a0\",\"startPercent\":0,\"midPercent\":100,\"children\":[{\"id\":\"a1\",\"startPercent\":20,"
                        + "\"midPercent\":60,\"children\":[{\"id\":\"a2\",\"startPercent\":30,\"midPercent\":40}]}]}",
                layout(((JSONArray) traces("traceSortType", "2", "minDuration", "0.6").get("tree")).getJSONObject(0)));
        // Masking bos-db removes a2, leaving a1 without children.
        assertEquals("{\"id\":\"a0\",\"startPercent\":0,\"midPercent\":100,\"children\":[{\"id\":\"a1\",\"startPercent\":20,"
                        + "\"midPercent\":60},{\"id\":\"a3\",\"startPercent\":80,\"midPercent\":85}]}",
                layout(((JSONArray) traces("traceSortType", "2", "maskServiceName", "bos-db").get("tree")).getJSONObject(0)));
        // With the optimize property false, the tree must lay out the same. The finally block
        // clears the property so later queries use the default path.
        System.setProperty("monitor.trace.query.optimize", "false");
        try {
            assertEquals(expected, layout(((JSONArray) traces("traceSortType", "2").get("tree")).getJSONObject(0)));
        } finally {
            System.clearProperty("monitor.trace.query.optimize");
        }
    }

    /**
     * The tree as ids and whole percents, children in order.
     */
    private static String layout(JSONObject node) {
        // Whole-number rounding keeps float noise out of the compared string. Each child is turned
        // into a JSONObject with JSON.toJSON before recursing, and the key is left out when there
        // are no children.
        StringBuilder out = new StringBuilder("{\"id\":\"" + node.getString("id") + "\",\"startPercent\":"
                + Math.round(node.getFloatValue("startPercent")) + ",\"midPercent\":" + Math.round(node.getFloatValue("midPercent")));
        List<?> children = (List<?>) node.get("children");
        if (children != null && !children.isEmpty()) {
            out.append(",\"children\":[");
            for (int i = 0; i < children.size(); i++) {
                out.append(i > 0 ? "," : "").append(layout((JSONObject) JSON.toJSON(children.get(i))));
            }
            out.append("]");
        }
        return out.append("}").toString();
    }

    @Test
    void metricsSeriesOfEachKindAndTenantMetrics() {
        // The Z is a literal, so the strings carry the default zone's local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Map<String, Object> params = new HashMap<>(Map.of("start", format.format(new Date(M)), "end", format.format(new Date(M + 60_000)),
                "init", true));
        // With init true, the result holds the instance list, keyed by app name and IP joined by a
        // newline.
        assertEquals(Map.of("web\n10.0.0.1", "dead"), storage.queryMetrics(params).get("instanceList"));

        params.put("init", false);
        List<String> metrics = new ArrayList<>();
        // Each requested series is named "ip-kind", and the result is keyed the same way.
        for (String metric : new String[]{"heapMemory", "GCDuration", "class", "systemMem", "sqlExecTime", "heapMemoryUsage", "discardCount"}) {
            metrics.add("10.0.0.1-" + metric);
        }
        params.put("metrics", metrics);
        JSONObject series = storage.queryMetrics(params);
        String axis = "\"xAxis\":[\"10:00\",\"10:01\"]";
        // Heap values are whole MB, with 1.5 MB committed shown as 1.
        assertEquals("{\"appName\":\"web\",\"committed\":[1,3],\"max\":[2,4],\"used\":[1,2]," + axis + "}", sorted(series.get("10.0.0.1-heapMemory")));
        // G1-Old and PS-MarkSweep both feed fullGc (5, then 9). G1-Young and PS-Scavenge both feed
        // youngGc (7, then 11).
        assertEquals("{\"appName\":\"web\",\"fullGc\":[5,9],\"fullGcCount\":[1,2]," + axis + ",\"youngGc\":[7,11],\"youngGcCount\":[3,4]}",
                sorted(series.get("10.0.0.1-GCDuration")));
        assertEquals("{\"appName\":\"web\",\"value\":[100,120]," + axis + "}", sorted(series.get("10.0.0.1-class")));
        assertEquals("{\"appName\":\"web\",\"free\":[3,2],\"total\":[8,8],\"used\":[5,6]," + axis + "}", sorted(series.get("10.0.0.1-systemMem")));
        assertEquals("{\"appName\":\"web\",\"max\":[40,60],\"mean\":[12.5,20.5]," + axis + "}", sorted(series.get("10.0.0.1-sqlExecTime")));
        // Usage becomes a percentage with two decimals: 0.4567 gives 45.67 and 0.5 gives 50.00.
        // The first sample's missing discard count shows as 0.
        assertEquals("{\"appName\":\"web\",\"value\":[45.67,50.00]," + axis + "}", sorted(series.get("10.0.0.1-heapMemoryUsage")));
        assertEquals("{\"appName\":\"web\",\"value\":[0,3]," + axis + "}", sorted(series.get("10.0.0.1-discardCount")));

        params.put("metrics", List.of("10.0.0.1-queue1"));
        JSONArray byResource = storage.queryTenantMetrics(params);
        assertEquals(1, byResource.size());
        assertEquals("acc1", byResource.getJSONObject(0).getString("accountId"));
        params.put("dimension", "account");
        params.put("metrics", List.of("10.0.0.1-acc2"));
        JSONArray byAccount = storage.queryTenantMetrics(params);
        assertEquals(1, byAccount.size());
        assertEquals("queue2", byAccount.getJSONObject(0).getString("resourceName"));
    }

    private static String sorted(Object value) {
        // MapSortField orders the keys, so the strings compare regardless of map order.
        return JSON.toJSONString(value, SerializerFeature.MapSortField);
    }

    private List<String> messages(Map<String, String> params) {
        List<String> messages = new ArrayList<>();
        storage.eventData(FROM, TO, params).forEach(event -> messages.add((String) event.get("message")));
        return messages;
    }

    private static List<String> sortedKeys(Map<String, ?> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort(null);
        return keys;
    }
}
