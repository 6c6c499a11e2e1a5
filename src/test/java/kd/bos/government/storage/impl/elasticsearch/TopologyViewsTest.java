/*
 * Seeds service and component calls, Redis client spans and API calls at 1 h today, and registers
 * three cluster nodes under gov/instances. It then checks the ES storage's topology views over a
 * one-minute window: the service tree, instance topology, node and edge graphs with cost labels,
 * invoke detail, component topology and invokers, and node statistics from the client. Tests share
 * the data seeded in documents(). One test writes a further span to a separate index while an
 * index property is set.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static kd.bos.government.TestHost.await;
import static kd.bos.government.TestHost.fields;
import static kd.bos.government.TestHost.hour;
import static kd.bos.government.TestHost.today;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.government.TestHost;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The topology and service views on documents written through the registered ES reporter, at 1 h
 * today.
 */
class TopologyViewsTest {

    private static final long T = hour(1);
    private static final Date FROM = new Date(T);
    private static final Date TO = new Date(T + 60_000);

    private static Storage storage;

    /**
     * With component set, the callee is a redis component reached over redis, otherwise an
     * MService reached over rpc. timestamp is T + micros, keeping every call distinct and inside
     * the window.
     */
    private static Map<String, Object> call(String src, String desc, String srcInst, String descInst, boolean component, int micros) {
        return fields("srcService", src, "descService", desc, "srcServiceInstanceId", srcInst, "descServiceInstanceId", descInst,
                "srcServiceType", "service", "destServiceType", component ? "component" : "service",
                "destComponent", component ? "redis" : "MService", "protocol", component ? "redis" : "rpc",
                "durationMicros", micros, "timestamp", T + micros);
    }

    /**
     * Calls from order#1. The protocol is rpc for MService and the component type otherwise.
     */
    private static Map<String, Object> component(String desc, String type, int micros) {
        return fields("srcService", "order", "descService", desc, "srcServiceInstanceId", "order#1", "destComponent", type,
                "protocol", type.equals("MService") ? "rpc" : type, "durationMicros", micros, "timestamp", T + micros);
    }

    private static SwordSpan redisSpan(String name, int micros) {
        return new SwordSpan(fields("instanceId", "order#1", "serviceName", "RedisClient", "name", name,
                "duration", micros, "timestamp_millis", T + micros, "traceId", "t" + micros,
                "tags", fields("appId", "app1", "topology", fields("destComponent", "redis", "descService", "127.0.0.1:6379"))));
    }

    @BeforeAll
    static void documents() throws Exception {
        TestHost.start();
        List<GovernPoJo> objects = new ArrayList<>();
        // For web to order, web#1 takes 1000 and 5000 µs and web#2 takes 4000 µs. The service mean
        // is 10000 / 3 µs, while per instance web#1 averages 3000 and web#2 4000.
        objects.add(new TopologyServiceData(call("web", "order", "web#1", "order#1", false, 1000)));
        objects.add(new TopologyServiceData(call("web", "order", "web#1", "order#1", false, 5000)));
        objects.add(new TopologyServiceData(call("web", "order", "web#2", "order#1", false, 4000)));
        objects.add(new TopologyServiceData(call("order", "redis-1:6379", "order#1", "redis:/127.0.0.1:6379", true, 500)));
        // Redis calls of 400 and 2600 µs average 1500 µs.
        objects.add(new TopologyData(component("127.0.0.1:6379", "redis", 400)));
        objects.add(new TopologyData(component("127.0.0.1:6379", "redis", 2600)));
        objects.add(new TopologyData(component("pay", "MService", 100)));
        // The get calls take 300 and 500 µs (mean 400), and set takes 100 µs.
        for (int micros : new int[]{300, 500, 100}) {
            objects.add(redisSpan(micros == 100 ? "set" : "get", micros));
        }
        // The gateway calls web#1 on /api/a at 200 and 400 µs (mean 300) and on /api/b at 1000 µs.
        for (int micros : new int[]{200, 400, 1000}) {
            objects.add(new APICallData(fields("appName", "gateway", "destInstance", "web#1", "signature", micros == 1000 ? "/api/b" : "/api/a",
                    "durationMicros", micros, "collectionTime", T + micros)));
        }
        StorageReporterRegister.getEsImpl().reporter(objects);
        await("gov-serviceinstancerelation-" + today(), QueryBuilders.rangeQuery("timestamp").gte(T).lte(TO.getTime()), 4);
        await("gov-servicerelation-" + today(), QueryBuilders.rangeQuery("timestamp").gte(T).lte(TO.getTime()), 3);
        await("gov-span-" + today(), QueryBuilders.rangeQuery("timestamp_millis").gte(T).lte(TO.getTime()), 3);
        await("gov-apicalldata-" + today(), QueryBuilders.rangeQuery("collectionTime").gte(T).lte(TO.getTime()), 3);
        // Two web nodes and one order node give the app-name stats and active node list checked
        // later.
        for (String[] node : new String[][]{{"n1", "web"}, {"n2", "web"}, {"n3", "order"}}) {
            ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("configUrl", "gov/instances", node[0],
                    "{\"appName\":\"" + node[1] + "\"}");
        }
        storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
    }

    @Test
    void serviceTopologyWithComponentsAndCalleeOnlyServices() {
        List<Map<String, Object>> topology = storage.queryTopology(FROM, TO, null);
        assertEquals(List.of(
                fields("name", "web", "type", "cloud", "children", List.of(
                        fields("name", "order", "type", "cloud", "cost", 10000.0 / 3))),
                fields("name", "order", "type", "cloud", "children", List.of(
                        fields("name", "redis-1:6379", "type", "cloud", "cost", 500.0),
                        fields("name", "redis:127.0.0.1:6379", "type", "redis", "cost", 1500.0))),
                fields("name", "redis-1:6379", "type", "cloud", "children", List.of())), topology);
        assertEquals(List.of(), storage.queryTopology(FROM, TO, "order#1"));

        List<Map<String, Object>> instances = storage.queryServiceInstTopology(FROM, TO, "web");
        // cost is the mean in whole ms: web#1 gives (1000 + 5000) / 2 µs = 3, and web#2 gives 4.
        assertEquals(List.of(
                fields("srcServiceInstanceId", "web#1", "descServiceInstanceId", "order#1", "cost", 3, "count", 2L),
                fields("srcServiceInstanceId", "web#2", "descServiceInstanceId", "order#1", "cost", 4, "count", 1L)), instances);
    }

    @Test
    void topoNodesEdgesAndCostLabels() {
        // A node label is its instance count and name. tipCost shows µs below a millisecond
        // (500.0μs) and ms above it with up to two decimals (3333.3 µs gives 3.33ms). The service
        // edge is level 1 and the component edge level 3. With "1", only one edge remains.
        JSONObject topo = storage.queryTopo(FROM, TO, null, null, "0");
        assertEquals(Set.of(
                fields("id", "web", "label", "2{#node#}\nweb", "node_type", "cloud", "instances", List.of("web#1", "web#2")),
                fields("id", "order", "label", "1{#node#}\norder", "node_type", "cloud", "instances", List.of("order#1")),
                fields("id", "redis-1:6379", "label", "1{#node#}\nredis-1:6379", "node_type", "redis-1:6379", "protocol", "redis",
                        "instances", List.of("redis:/127.0.0.1:6379"))), topo.get("nodes"));
        assertEquals(Set.of(
                fields("source", "web", "target", "order", "level", 1, "edge_type", "cloud", "avg_time", 10000.0 / 3,
                        "tipCalls", 3L, "tipCost", "3.33ms", "label", "Cost:3.33ms"),
                fields("source", "order", "target", "redis-1:6379", "level", 3, "edge_type", "redis-1:6379", "avg_time", 500.0,
                        "tipCalls", 1L, "tipCost", "500.0μs", "label", "Cost:500.0μs")), topo.get("edges"));
        assertEquals(List.of("n1", "n2", "n3"), sorted(topo.getJSONArray("activeNodes")));
        assertEquals(1, ((Set<?>) storage.queryTopo(FROM, TO, null, null, "1").get("edges")).size());

        // The nodes are web#1, web#2 and order#1, with level-4 edges averaging 3000 and 4000 µs.
        JSONObject instances = storage.queryTopoServiceInstances(FROM, TO, "web", "order", "0");
        assertEquals(3, ((Set<?>) instances.get("nodes")).size());
        assertEquals(Set.of(
                fields("source", "web#1", "target", "order#1", "edge_type", "cloud", "level", 4, "avg_time", 3000.0,
                        "label", "Cost:3.0ms", "tipCalls", 2L, "tipCost", "3.0ms"),
                fields("source", "web#2", "target", "order#1", "edge_type", "cloud", "level", 4, "avg_time", 4000.0,
                        "label", "Cost:4.0ms", "tipCalls", 1L, "tipCost", "4.0ms")), instances.get("edges"));
    }

    @Test
    void invokeDetailSortedLimitedAndOverTheDuration() {
        // Sorted by durationMicros in the given direction and limited by the size. Threshold 2000
        // keeps only the 5000 µs call.
        assertEquals(List.of(5000), durations(storage.queryInvokeDetail(FROM, TO, "web#1", "order#1", "durationMicros", 1, 0, "desc")));
        assertEquals(List.of(1000, 5000), durations(storage.queryInvokeDetail(FROM, TO, "web#1", "order#1", "durationMicros", 10, 0, "asc")));
        assertEquals(List.of(5000), durations(storage.queryInvokeDetail(FROM, TO, "web#1", "order#1", "durationMicros", 10, 2000, "asc")));
    }

    @Test
    void componentTopoAndInvokers() throws InterruptedException {
        // order#1 links to the redis endpoint through one edge whose 400 and 2600 µs calls average
        // 1500 µs.
        JSONObject topo = storage.queryComponentTopo(FROM, TO, "order", null, "redis");
        assertEquals(Set.of(
                fields("id", "order#1", "node_type", "cloud", "label", "{#instance#}\norder#1"),
                fields("id", "127.0.0.1:6379", "label", "127.0.0.1:6379", "node_type", "redis")), topo.get("nodes"));
        assertEquals(Set.of(fields("source", "order#1", "target", "127.0.0.1:6379", "edge_type", "redis", "level", 4,
                "avg_time", 1500.0, "label", "Cost:1.5ms", "tipCalls", 2L, "tipCost", "1.5ms")), topo.get("edges"));

        // Without an api name, calls are grouped as service#name with count and mean µs. With
        // RedisClient#set, the single call is listed with its appId as cloud.
        assertEquals(List.of(fields("count", 2L, "time", 400.0, "apiName", "RedisClient#get"),
                        fields("count", 1L, "time", 100.0, "apiName", "RedisClient#set")),
                storage.queryComponentInvoker(FROM, TO, "order#1", "127.0.0.1:6379", "redis", null).get("data"));
        assertEquals(List.of(fields("traceId", "t100", "collectionTime", T + 100, "cloud", "app1", "srcIp", "order#1",
                        "destIp", "127.0.0.1:6379", "durationMicros", 100)),
                storage.queryComponentInvoker(FROM, TO, "order#1", "127.0.0.1:6379", "redis", "RedisClient#set").get("data"));

        // With the index property set, the new span goes to gov-sword- and the query reads only
        // that prefix, so only del is seen. The finally block restores the default prefix.
        System.setProperty("trace.sword.es.index", "gov-sword-");
        try {
            StorageReporterRegister.getEsImpl().reporter(List.of(redisSpan("del", 700)));
            await("gov-sword-" + today(), QueryBuilders.matchAllQuery(), 1);
            assertEquals(List.of(fields("count", 1L, "time", 700.0, "apiName", "RedisClient#del")),
                    storage.queryComponentInvoker(FROM, TO, "order#1", "127.0.0.1:6379", "redis", null).get("data"));
        } finally {
            System.clearProperty("trace.sword.es.index");
        }

        // /api/a has count 2 and mean 300 µs, and /api/b 1000 µs. Naming /api/b returns its one
        // raw call.
        assertEquals(List.of(fields("count", 2L, "time", 300.0, "apiName", "/api/a"), fields("count", 1L, "time", 1000.0, "apiName", "/api/b")),
                storage.queryApiInvoker(FROM, TO, "User-web", "web#1", null).get("data"));
        List<?> calls = (List<?>) storage.queryApiInvoker(FROM, TO, "User-web", "web#1", "/api/b").get("data");
        assertEquals("/api/b", ((Map<?, ?>) calls.get(0)).get("signature"));
        assertEquals(1, calls.size());
    }

    @Test
    void nodeStatsFromTheRegisteredClusterNodes() {
        // The cast exposes the node statistics built from the gov/instances nodes.
        HighLevelAccessClient client = (HighLevelAccessClient) ElasticsearchClientFactory.getElasticsearchClient();
        assertEquals(Map.of("web", 2, "order", 1), client.getAppNameStat());
        assertEquals(List.of("n1", "n2", "n3"), sorted(client.activeNodesJson()));
    }

    private static List<Object> durations(JSONObject detail) {
        List<Object> durations = new ArrayList<>();
        for (Object hit : (List<?>) detail.get("data")) {
            durations.add(((Map<?, ?>) hit).get("durationMicros"));
        }
        return durations;
    }

    /**
     * Casts each item to String and sorts in natural order, failing the test outright on an empty
     * list.
     */
    private static List<String> sorted(List<?> items) {
        List<String> list = new ArrayList<>();
        items.forEach(item -> list.add((String) item));
        list.sort(null);
        assertTrue(list.size() > 0);
        return list;
    }
}
