/*
 * Implements the storage client on top of the Elasticsearch high-level REST client. It writes
 * index requests either as one synchronous bulk call or through a buffered BulkProcessor. It
 * answers monitoring reads: service, instance and component topology, API call statistics, event
 * records, per-resource QPS figures, trace trees and JVM or tenant metrics. It also deletes
 * date-suffixed indices older than their retention. Every query builds a bool query, often with
 * nested aggregations, over the index names ElasticsearchClient.getIndices returns for the time
 * range, ignoring missing indices, and reshapes buckets or hits into maps or fastjson objects. The
 * trace layout methods share the mutable position field across their recursive calls.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.government.Constant;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class HighLevelAccessClient implements ElasticsearchClient {


    /**
     * Name of the outermost terms aggregation in most topology queries. Depending on the query its
     * buckets are keyed by source service or by source instance id, and the response is read back
     * under this same name, so the builder and the parser must stay in step.
     */
    private static final String AGG_SRC_SERVICE = "agg_srcService";

    /**
     * Name of the nested terms aggregation for destination buckets under each source bucket. The
     * parsing loops read it by this name from each source bucket's sub-aggregations.
     */
    private static final String AGG_DESC_SERVICE = "agg_descService";

    /**
     * Used by queryTopo only. This sub-aggregation groups a source service's documents by
     * srcServiceType.keyword, and the parser reads its first bucket.
     */
    private static final String AGG_SRC_SERVICE_TYPE = "agg_srcServiceType";

    /**
     * Used by queryTopo with size 1. Only the most frequent destServiceType value per destination
     * survives, and comparing it with "component" decides the edge level and node type.
     */
    private static final String AGG_DESC_SERVICE_TYPE = "agg_descServiceType";

    /**
     * Numeric field averaged and summed by the topology and API aggregations. The code treats it
     * as microseconds: it divides averages by 1000 for milliseconds and multiplies millisecond
     * thresholds by 1000 before filtering on it.
     */
    private final static String DURATION_MICROS = "durationMicros";

    private final static String APP_ID = "appId";

    private final static String TIMESTAMP = "timestamp";

    private final static String CLOUD = "cloud";

    /**
     * Keyword subfield of the API signature. Terms aggregations and exact or wildcard filters use
     * it, so matching is on the whole stored string and is case-sensitive.
     */
    private final static String SIGNATURE_KEYWORD = "signature.keyword";

    /**
     * Epoch-millisecond range field of API call documents. apiCallStats, apiCallDetail and
     * queryApiInvoker filter on it, and apiCallDetail sorts on it newest first.
     */
    private final static String COLLECTION_TIME = "collectionTime";

    /**
     * Span duration field in trace documents, read as microseconds. A value above 1000 is labelled
     * in ms after integer division by 1000, so 1500 becomes "[1ms]".
     */
    private final static String DURATION = "duration";

    /**
     * Key under which tree and topology nodes hold their child lists. The trace layout code reads
     * it back to walk the tree.
     */
    private final static String CHILDREN = "children";

    /**
     * Field whose absence marks a root span. traceList excludes documents that have it, and the
     * tree builders use it to link each span to its parent's id.
     */
    private final static String PARENT_ID = "parentId";

    private final static String ID = "id";

    private final static String METRIC_SPLIT_SYMBOL = "-";

    private final static String METRIC_JVM = "kd.metrics.jvm.";

    /**
     * Prefix for JVM memory gauges. fillMemoryData appends a pool and a suffix, so "heap" plus
     * ".used" reads "kd.metrics.jvm.memory.heap.used".
     */
    private final static String METRIC_MEMORY_PRE = METRIC_JVM + "memory.";

    private final static String METRIC_GC = METRIC_JVM + "gc.";

    /**
     * Prefix for system gauges. fillPhysicalMemory builds keys such as METRIC_SYSTEM +
     * "physicalMemory.total" from it.
     */
    private final static String METRIC_SYSTEM = METRIC_JVM + "system.";

    private final static String USED = "used";

    private final static String MAX = "max";

    private final static String COMMITTED = "committed";

    /**
     * Token written verbatim into service node labels between the instance count and the service
     * name. For example, a service with 3 instances gets the label "3{#node#}\norder".
     */
    private static final String NODE_PLACEHOLDER = "{#node#}";

    private static final String ONE_NODE_PLACEHOLDER = "1{#node#}";

    private static final String INSTANCE_PLACEHOLDER = "{#instance#}";

    /**
     * Default bucket count for terms aggregations and hit count for detail searches. Some API call
     * queries can replace it through the system property monitor.apicall.limit.es.count.
     */
    private static final int AGG_QUERY_SIZE = 2000;

    /**
     * Bytes per megabyte, 1,048,576. Memory values are divided by it with long division, so
     * 536,870,912 bytes become 512 and any fraction is dropped.
     */
    private static final long unit = 1024 * 1024L;

    private static final Log logger = LogFactory.getLog(HighLevelAccessClient.class);

    /**
     * Static field that the constructor assigns, so every new instance overwrites it. traceList's
     * ES version check reads whichever configuration was stored last, even when it runs on an
     * older instance.
     */
    private static ElasticsearchConfig elasticsearchConfig;

    /**
     * es原生的客户端
     */
    protected RestHighLevelClient esClient;

    /**
     * bulk批量请求processor
     */
    private BulkProcessor bulkProcessor;

    /**
     * 计算调用链位置时记录当前位置
     */
    private float position = 0;

    /**
     * 初始化客户端
     */
    public HighLevelAccessClient(ElasticsearchConfig elasticsearchConfig) {
        // Set before init runs, so the static copy is in place even if init fails and only logs.
        HighLevelAccessClient.elasticsearchConfig = elasticsearchConfig;
        init(elasticsearchConfig);
    }

    /**
     * 初始化客户端
     */
    private void init(ElasticsearchConfig elasticsearchConfig) {
        try {
            String userName = elasticsearchConfig.getUserName();
            String password = elasticsearchConfig.getPassword();
            IOReactorConfig.Builder custom = IOReactorConfig.custom();
            // setDefaultMaxIoThreadCount is a static setter, so it changes the default for every
            // IOReactorConfig built in this JVM. setIoThreadCount then pins this client's reactor
            // to two I/O threads.
            IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
            custom.setIoThreadCount(2);
            SSLContext sslContext = null;
            // Exact, case-sensitive match on "https". For any other schema sslContext stays null,
            // and that null is what both HTTP client callbacks below receive.
            if ("https".equals(elasticsearchConfig.getSchema())) {
                if (StringUtils.isEmpty(elasticsearchConfig.getCertPath())) {
                    // use the default trust store.
                    sslContext = SSLContexts.createDefault();
                } else {
                    // Trust store path from the configuration, passed through
                    // FileUtils.checkFileUrl and opened as a PKCS12 store. A null cert password
                    // throws at toCharArray, and the outer catch only logs it, leaving the client
                    // unbuilt.
                    Path trustStorePath = Paths.get(FileUtils.checkFileUrl(elasticsearchConfig.getCertPath()));
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    try (InputStream is = Files.newInputStream(trustStorePath)) {
                        // trust CA cert

                        trustStore.load(is, elasticsearchConfig.getCertPassword().toCharArray());
                        // A null trust strategy means only certificate chains anchored in the
                        // loaded store are accepted. No custom acceptance rule is added.
                        SSLContextBuilder sslContextBuilder = SSLContexts.custom().loadTrustMaterial(trustStore,
                                null);

                        sslContext = sslContextBuilder.build();
                    }
                }
            }

            // Credentials are attached only when both values are non-null. An empty string still
            // counts as set and is sent as is.
            if (userName != null && password != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName,
                        password));

                // The lambda below can only capture an effectively final variable, hence this copy
                // of sslContext.
                final SSLContext finalSsl = sslContext;
                esClient = new RestHighLevelClient(
                        RestClient.builder(new HttpHost(elasticsearchConfig.getIp(),
                                elasticsearchConfig.getPort(), elasticsearchConfig.getSchema()))
                                .setHttpClientConfigCallback(httpClientBuilder -> {
                                    // disableAuthCaching keeps the async client from caching the
                                    // auth scheme between requests, so authentication follows each
                                    // server challenge instead.
                                    httpClientBuilder.disableAuthCaching();
                                    httpClientBuilder.setSSLContext(finalSsl);
                                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
                                            .setDefaultIOReactorConfig(custom.build());
                                })
                );

            } else {
                final SSLContext finalSsl = sslContext;
                esClient = new RestHighLevelClient(
                        RestClient.builder(new HttpHost(elasticsearchConfig.getIp(),
                                elasticsearchConfig.getPort(), elasticsearchConfig.getSchema()))

                                .setHttpClientConfigCallback(httpClientBuilder -> {
                                    httpClientBuilder.disableAuthCaching();
                                    httpClientBuilder.setSSLContext(finalSsl);
                                    return httpClientBuilder.setDefaultIOReactorConfig(custom.build());
                                })
                );
            }
            // The bulk processor is built only after esClient is assigned, because its consumer
            // calls esClient.bulkAsync. If an earlier step throws, neither is created.
            createBulkProcess();
        } catch (Exception e) {
            // Failures are only logged here. esClient and bulkProcessor may remain null, and the
            // constructor still returns normally.
            logger.error("init highLevelAccessClient error", e);
        }
    }

    /**
     * 创建bulkProcessor
     */
    private void createBulkProcess() {
        // All three callbacks are empty. Successful batches, item-level failures and whole-request
        // failures of asynchronous bulks are not reported anywhere.
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {
            @Override
            public void beforeBulk(long executionId, BulkRequest request) {
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            }

            @Override
            public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            }
        };

        // Adapter the processor calls for each flushed batch. The processor supplies the
        // ActionListener, and the request goes out through esClient.bulkAsync.
        BiConsumer<BulkRequest, ActionListener<BulkResponse>> consumer =
                (request, bulkListener) ->
                        esClient.bulkAsync(request, RequestOptions.DEFAULT, bulkListener);

        // A batch is flushed at 1000 actions, at 10 MB, or every 3 seconds, whichever comes first.
        // Up to 3 bulks may be in flight, and an add that triggers a flush waits for a free slot.
        // The constant 100 ms backoff allows zero retries, so a rejected batch is not resent.
        bulkProcessor =
                BulkProcessor.builder(consumer, listener)
                        .setBulkActions(1000)
                        .setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB))
                        .setFlushInterval(TimeValue.timeValueSeconds(3))
                        .setConcurrentRequests(3)
                        .setBackoffPolicy(
                                BackoffPolicy.constantBackoff(TimeValue.timeValueMillis(100), 0))
                        .build();
    }

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        // The whole list becomes one bulk request. Each element must be an IndexRequest, and
        // because the cast sits outside the try, a ClassCastException reaches the caller.
        BulkRequest bulkRequest = new BulkRequest();
        for (StorageRequest storageRequest : storageRequests) {
            bulkRequest.add((IndexRequest) storageRequest);
        }
        try {
            // Any exception from the bulk call is swallowed, and item failures inside a returned
            // BulkResponse are not inspected. The caller gets no failure signal.
            esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
        }
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        try {
            for (StorageRequest storageRequest : storageRequests) {
                // Requests are only queued here and sent later by the processor's flush rules. If
                // a cast fails partway through the list, the elements before it stay queued and
                // the rest are dropped silently.
                bulkProcessor.add((IndexRequest) storageRequest);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        try {
            // Only an empty instance triggers the service query; any other value yields an empty
            // list. The catch here also absorbs runtime exceptions that queryServices does not
            // catch.
            if (StringUtils.isEmpty(instance)) {
                return queryServices(from, to);
            } else {
                return Collections.emptyList();
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 查询所有的服务的拓扑关系
     */
    private List<Map<String, Object>> queryServices(Date from, Date to) {
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Two-level terms aggregation: up to 100 source services, each with up to 100
            // destination services, and the average durationMicros for each pair. Services beyond
            // the top 100 by document count do not appear.
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field("srcService" + ".keyword")
                    .size(100).subAggregation(AggregationBuilders.terms(
                            AGG_DESC_SERVICE)
                            .field("descService" + ".keyword").size(100)
                            .subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS)));
            sourceBuilder.aggregation(componentBuilder);

            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));

            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            // Size 0 asks for aggregations only, with no hits returned.
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE));
            // fromOptions(true, true, false, false) sets ignoreUnavailable and allowNoIndices. Day
            // indices in the range that do not exist are skipped instead of failing the search,
            // and wildcards are not expanded.
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            RestStatus status = searchResponse.status();
            // Any status other than 200 returns the still empty list.
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                // Collects every destination name so that, after the loop, services that only
                // appear as callees can still get a top-level node.
                Set<String> child = new HashSet<>(8);
                if (null != aggregations) {
                    Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        String key = bucket.getKeyAsString();
                        // 拿到 descService
                        Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        Map<String, Object> parentNode = new HashMap<>(8);
                        parentNode.put("name", key);
                        parentNode.put("type", CLOUD);
                        List<Map<String, Object>> childrens = new ArrayList<>(32);
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<>(8);
                            String keyAsString = bucket1.getKeyAsString();
                            childNode.put("name", keyAsString);
                            childNode.put("type", CLOUD);
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            childNode.put("cost", avg_time.getValue());
                            childrens.add(childNode);
                            child.add(keyAsString);
                        }
                        // 查询下component
                        childrens.addAll(queryComponent(from, to, key));
                        parentNode.put(CHILDREN, childrens);
                        ret.add(parentNode);
                    }

                }
                // 只作为被调用方出现的服务 补充到ret中
                for (String name : child) {
                    // contain scans ret linearly. For example, with sources A and B and
                    // destinations {B, C}, only C is added, and it gets its own component search.
                    if (!contain(ret, name)) {
                        Map<String, Object> node = new HashMap<>(8);
                        node.put("name", name);
                        node.put("type", CLOUD);
                        // 查询下component
                        node.put(CHILDREN, queryComponent(from, to, name));
                        ret.add(node);
                    }
                }
                return ret;
            } else {
                return ret;
            }

        } catch (IOException e) {
            return Collections.emptyList();
        }

    }

    /**
     * Linear search by the "name" entry. A null name argument throws NullPointerException, while a
     * node without a name entry simply does not match.
     */
    private boolean contain(List<Map<String, Object>> list, String name) {
        for (Map<String, Object> map : list) {
            String nodeName = (String) map.get("name");
            if (name.equals(nodeName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType, int topLine,
                                        int usedTime, String rangeOrder) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // usedTime is compared with durationMicros as given, with no scaling, whereas
            // queryTopo multiplies its millisecond threshold by 1000.
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS).gte(usedTime));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            // The source and target instance ids are applied as single-value terms filters on the
            // keyword subfields, so both must match exactly.
            boolQueryBuilder.filter(QueryBuilders.termsQuery("srcServiceInstanceId.keyword", new String[]{source}));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("descServiceInstanceId.keyword", new String[]{target}));
            sourceBuilder.query(boolQueryBuilder);
            // SortOrder.toString gives lowercase "desc" or "asc". Any other rangeOrder leaves the
            // hits in relevance order, and a null rangeOrder throws, which the catch turns into an
            // empty data list.
            if (rangeOrder.equals(SortOrder.DESC.toString())) {
                sourceBuilder.sort(orderType, SortOrder.DESC);
            } else if (rangeOrder.equals(SortOrder.ASC.toString())) {
                sourceBuilder.sort(orderType, SortOrder.ASC);
            }
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            // Set after the source is attached. This still takes effect because searchRequest
            // holds the same builder object, so topLine caps the returned hits.
            sourceBuilder.size(topLine);

            List<Map<String, Object>> apis = new ArrayList<>(32);
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();
            for (SearchHit hit : hits) {
                apis.add(hit.getSourceAsMap());
            }
            // The caller reads the raw source maps of the matching documents under the "data" key.
            topoData.put("data", apis);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    /**
     * 查询组件拓扑
     */
    private List<Map<String, Object>> queryComponent(Date from, Date to,
                                                     String instance) {
        // Builds the component children of one service from the TOPOLOGY_PRE indices. Only an
        // IOException is converted to an empty list here; other exceptions propagate to the
        // caller.
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // srcService描述
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field(
                            "srcService" + ".keyword").size(100);

            // descService描述
            TermsAggregationBuilder componentBuilderDesc2 = AggregationBuilders.terms(AGG_DESC_SERVICE)
                    .field("descService" + ".keyword").size(100);

            // 查询到数据信息
            componentBuilderDesc2.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));
            // 计算平均时间
            componentBuilderDesc2.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(componentBuilderDesc2);
            sourceBuilder.aggregation(componentBuilder);

            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // The term filter on the same field the outer aggregation groups by means the source
            // loop sees at most one bucket, for this instance.
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService" + ".keyword", instance));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        // 拿到 descService
                        Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        List<Map<String, Object>> childrens = new ArrayList<>(32);
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            ParsedTopHits topHits = bucket1.getAggregations().get("doc_Source");
                            SearchHit[] hits = topHits.getHits().getHits();
                            Map<String, Object> childNode = new HashMap<>(8);
                            String keyAsString = bucket1.getKeyAsString();
                            // Every terms bucket has at least one document, so the single top hit
                            // requested above is present.
                            Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                            String protocol = (String) sourceAsMap.get("protocol");
                            String destComponent = (String) sourceAsMap.get("destComponent");
                            if (keyAsString.indexOf(protocol) < 0) {
                                keyAsString = destComponent + ":" + keyAsString;
                            }
                            // Destinations whose component is "MService" are left out of the
                            // component list entirely.
                            if ("MService".equals(destComponent)) {
                                continue;
                            }
                            childNode.put("name", keyAsString);
                            childNode.put("type", destComponent);
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            childNode.put("cost", avg_time.getValue());
                            childrens.add(childNode);
                        }
                        // The children of all source buckets are merged into one flat list.
                        ret.addAll(childrens);
                    }
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return ret;
    }

    /**
     * 查询所有的服务实例的拓扑关系
     */
    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        List<Map<String, Object>> retList = new ArrayList<>(10);
        try {
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // Restricts the search to one source service, then groups its documents by source
            // instance and, inside that, by destination instance.
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", instance));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            // srcService描述
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("agg_ssi")
                    .field("srcServiceInstanceId.keyword").size(100);

            TermsAggregationBuilder descService = AggregationBuilders.terms("agg_dsi")
                    .field("descServiceInstanceId.keyword").size(100);
            // 计算平均时间
            descService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(descService);
            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    // 拿到 srcService
                    Terms agg_srcService = aggregations.get("agg_ssi");
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        // 拿到 descService
                        Terms agg_descService = bucket.getAggregations().get("agg_dsi");
                        String srcServiceInstanceId = bucket.getKeyAsString();
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<>(4);
                            childNode.put("srcServiceInstanceId", srcServiceInstanceId);
                            childNode.put("descServiceInstanceId", bucket1.getKeyAsString());
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            // Average microseconds are converted to milliseconds and truncated by
                            // intValue. For example, an average of 2500.0 gives 2.5 and is stored
                            // as 2.
                            Double value = avg_time.getValue() / 1000;
                            childNode.put("cost", value.intValue());
                            // The call count is the number of relation documents for this pair of
                            // instances within the time window.
                            childNode.put("count", bucket1.getDocCount());
                            retList.add(childNode);
                        }
                    }
                }
            }
        } catch (IOException e) {
            return retList;
        }
        return retList;
    }

    /**
     * 清理历史数据
     */
    @Override
    public void clearHistoryData(int days) {
        try {
            try {
                // The retention argument is replaced by the system property
                // Constant.APM_GOV_STORAGE_DAYS, defaulting to "1". The argument only survives
                // when the property holds a non-integer.
                days = Integer.parseInt(System.getProperty(Constant.APM_GOV_STORAGE_DAYS, "1"));
            } catch (NumberFormatException e) {
                // ignore same as default
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            List<String> deleteIndices = new ArrayList<>(32);
            // Cutoff is the current time minus days, with the time of day kept. For example, with
            // days 1 at 15:00, yesterday's index parses to yesterday at 00:00, which is earlier
            // than the cutoff, so it is deleted, while today's index is kept.
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.DAY_OF_MONTH, -days);
            Date before = instance.getTime();
            GetAliasesRequest getAliasRequest = new GetAliasesRequest();
            // Requests aliases for all indices. Only the map keys, the index names, are read, and
            // each is checked against the known prefixes.
            GetAliasesResponse alias = esClient.indices().getAlias(getAliasRequest, RequestOptions.DEFAULT);
            Map<String, Set<AliasMetaData>> aliases = alias.getAliases();
            Iterator<Map.Entry<String, Set<AliasMetaData>>> items = aliases.entrySet().iterator();
            // Span indices use the prefix from the system property Constant.SWORD_INDEX_PRE,
            // defaulting to Constant.SWORD_SPAN_DATA. queryComponentInvoker and traceList use the
            // same prefix.
            String traceIndex = System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA);
            while (items.hasNext()) {
                Map.Entry<String, Set<AliasMetaData>> next = items.next();
                String indexName = next.getKey();
                // The else-if order matters. The first prefix contained in the name decides both
                // which prefix is stripped and which retention applies, so a name containing two
                // prefixes is judged only by the earlier branch.
                if (indexName.contains(Constant.TOPOLOGY_SERVICE_PRE)) {
                    try {
                        // After the prefix is removed, the rest must start with yyyy-MM-dd.
                        // DateFormat.parse(String) reads from the beginning and ignores trailing
                        // text, while a non-date start throws ParseException, which is logged and
                        // leaves the index untouched.
                        String dateString = indexName.replace(Constant.TOPOLOGY_SERVICE_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("serviceinstancerelation", e);
                    }
                } else if (indexName.contains(Constant.TOPOLOGY_PRE)) {
                    try {
                        String dateString = indexName.replace(Constant.TOPOLOGY_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("servicerelation", e);
                    }
                } else if (indexName.contains(Constant.API_CALL_DATA)) {
                    try {
                        String dateString = indexName.replace(Constant.API_CALL_DATA, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("apicalldata", e);
                    }
                } else if (indexName.contains(Constant.ARMOR_LINK_DATA)) {
                    try {
                        Calendar armorDataInstance = Calendar.getInstance();
                        // Link data has its own retention from apm.gov.armor.storage.days, default
                        // 7, reread for every matching index. A non-integer value throws
                        // NumberFormatException, which this catch does not take, so the whole scan
                        // ends in the outer catch before any deletion.
                        int armorDataDays = Integer.parseInt(System.getProperty("apm.gov.armor.storage.days", "7"));
                        armorDataInstance.add(Calendar.DAY_OF_MONTH, -armorDataDays);
                        Date armorDataBefore = armorDataInstance.getTime();
                        String dateString = indexName.replace(Constant.ARMOR_LINK_DATA, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(armorDataBefore)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("armorlinkdata", e);
                    }

                } else if (indexName.contains(traceIndex)) {
                    try {
                        String dateString = indexName.replace(traceIndex, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("trace", e);
                    }
                } else if (indexName.contains(Constant.METRIC_INDEX_PRE)) {
                    try {
                        String dateString = indexName.replace(Constant.METRIC_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("metrics", e);
                    }
                } else if (indexName.contains(Constant.EVENT_DATA_INDEX_PRE)) {
                    Calendar eventDataInstance = Calendar.getInstance();
                    // Event data retention comes from apm.gov.eventdata.storage.days, default 15.
                    // The parse sits outside the inner try, so a non-integer value aborts the scan
                    // through the outer catch before any deletion.
                    int eventDataDays = Integer.parseInt(System.getProperty("apm.gov.eventdata.storage.days", "15"));
                    eventDataInstance.add(Calendar.DAY_OF_MONTH, -eventDataDays);
                    Date eventDataBefore = eventDataInstance.getTime();
                    try {
                        String dateString = indexName.replace(Constant.EVENT_DATA_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(eventDataBefore)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("event_data", e);
                    }
                } else if (indexName.contains(Constant.MULTI_TENANT_INDEX_PRE)) {
                    try {
                        String dateString = indexName.replace(Constant.MULTI_TENANT_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("multitenant", e);
                    }
                } else {
                    try {
                        // Extra prefixes registered with ESReporter. If two of them match the same
                        // name, the index is added once per match, and a ParseException on one
                        // prefix skips the remaining prefixes for that index.
                        Set<String> extendIndexPreSet = ESReporter.getExtendIndexPreSet();
                        for (String extendIndexPre : extendIndexPreSet) {
                            if (indexName.contains(extendIndexPre)) {
                                String dateString = indexName.replace(extendIndexPre, "");
                                Date parse = dateFormat.parse(dateString);
                                if (parse.before(before)) {
                                    deleteIndices.add(indexName);
                                }
                            }
                        }
                    } catch (ParseException e) {
                        errorLog("extendIndexPreSet", e);
                    }
                }
            }
            if (deleteIndices.size() > 0) {
                // 分批处理，每批最多 30 个索引
                for (int i = 0; i < deleteIndices.size(); i += 30) {
                    List<String> currentBatch = deleteIndices.subList(i, Math.min(i + 30, deleteIndices.size()));
                    // ignoreUnavailable and allowNoIndices let a batch succeed even when some
                    // listed indices are already gone.
                    esClient.indices().delete(
                            new DeleteIndexRequest()
                                    .indices(currentBatch.toArray(new String[0]))
                                    .indicesOptions(IndicesOptions.fromOptions(true, true, false, false)),
                            RequestOptions.DEFAULT);

                }
            }
        } catch (Exception e) {
            // A failure in any batch stops the rest, but batches already sent stay deleted.
            logger.error("remove index error", e);
        }
    }

    private void errorLog(String type, Exception e) {
        // The message carries the index family given by the caller, and the exception is passed to
        // the logger as well.
        logger.error("remove {} index error", type, e);
    }

    /**
     * api调用视图
     */
    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // One bucket per API signature, up to the monitor.apicall.limit.es.count property or
            // 2000. Each bucket carries the summed durationMicros and one sample document.
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("agg_signature")
                    .field(SIGNATURE_KEYWORD)
                    .size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(AggregationBuilders.topHits(APP_ID).size(1));
            sourceBuilder.aggregation(componentBuilder);

            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            if (StringUtils.isNotEmpty(apiName)) {
                // A name containing "@@" is split into exact signatures, so "a@@b" matches "a" or
                // "b". Otherwise the name is matched as a case-sensitive substring through the
                // *name* wildcard.
                if (apiName.contains("@@")) {
                    String[] appNames = apiName.split("@@");
                    boolQueryBuilder.must(QueryBuilders.termsQuery(SIGNATURE_KEYWORD, appNames));
                } else {
                    boolQueryBuilder.must(QueryBuilders.wildcardQuery(SIGNATURE_KEYWORD, "*" + apiName + "*"));
                }
            }
            if (StringUtils.isNotEmpty(apiType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("type.keyword", apiType));
            }
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms signature = aggregations.get("agg_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        // The sample top hit supplies appId and type for the bucket. Every bucket
                        // has at least one document, so index 0 exists.
                        Map<String, Object> sourceAsMap = ((ParsedTopHits) bucket.getAggregations().get(APP_ID)).getHits().getHits()[0].getSourceAsMap();
                        String appId = (String) sourceAsMap.get(APP_ID);
                        String type = (String) sourceAsMap.get("type");
                        Map<String, Object> statsMap = new HashMap<>(2);
                        long docCount = bucket.getDocCount();
                        statsMap.put("count", docCount);
                        ParsedSum sum_time = bucket.getAggregations().get("sum_time");
                        // Sum of microseconds divided by 1000 and then by the document count gives
                        // the average in milliseconds. For example, 5,000,000 µs over 4 calls
                        // gives 5000 / 4 = 1250.
                        double sum = sum_time.getValue() / 1000;
                        double avg = sum / docCount;
                        statsMap.put("time", avg);
                        statsMap.put(APP_ID, appId);
                        statsMap.put("type", type);
                        // Keyed by signature. Terms buckets are unique per key, so no entry is
                        // overwritten.
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }

                }
            }
        } catch (IOException e) {
            return Collections.emptyMap();
        }
        return ret;
    }

    /**
     * api调用明细
     */
    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        // Stays null when the status is not 200, so callers can receive null rather than an empty
        // list on that path.
        List<Map<String, Object>> ret = null;
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termQuery(SIGNATURE_KEYWORD, apiName));
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            // Returns at most the configured number of documents, default 2000, sorted newest
            // first by collectionTime.
            sourceBuilder.size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE));
            sourceBuilder.sort(COLLECTION_TIME, SortOrder.DESC);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                // The initial capacity is the total match count, which can be larger than the page
                // of hits actually returned.
                ret = new ArrayList<>((int) searchResponse.getHits().totalHits);
                for (SearchHit searchHit : searchHits) {
                    ret.add(searchHit.getSourceAsMap());
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return ret;
    }

    /**
     * 查询异常事件
     */
    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params) {
        // Stays null when the search status is not 200. An IOException instead returns an empty
        // list.
        List<Map<String, Object>> eventDataList = null;
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            String firstEventType = params.get("firstEventType");
            String SECOND_EVENT_TYPE_KEYWORD = "secondEventType.keyword";
            String CLUSTER_NAME_KEYWORD = "clusterName.keyword";
            String APP_NAME_KEYWORD = "appName.keyword";
            String APP_ID_KEYWORD = "appId.keyword";
            String INSTANCE_KEYWORD = "instanceId.keyword";
            String TRACE_KEYWORD = "traceId.keyword";
            String TENANT_KEYWORD = "tenantId.keyword";
            String ACCOUNT_KEYWORD = "accountId.keyword";
            String USERID_KEYWORD = "userId.keyword";
            String USERNAME_KEYWORD = "userName.keyword";
            String IP_KEYWORD = "ip.keyword";
            String MESSAGE_KEYWORD = "message.keyword";
            String MESSAGESECOND_KEYWORD = "message2.keyword";
            // Each non-empty parameter adds an exact keyword must clause. Missing or empty
            // parameters impose no restriction.
            if (StringUtils.isNotEmpty(firstEventType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("firstEventType.keyword", firstEventType));
            }
            String secondEventType = params.get("secondEventType");
            if (StringUtils.isNotEmpty(secondEventType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(SECOND_EVENT_TYPE_KEYWORD, secondEventType));
            }
            String clusterName = params.get("clusterName");
            if (StringUtils.isNotEmpty(clusterName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(CLUSTER_NAME_KEYWORD, clusterName));
            }
            String appName = params.get("appName");
            if (StringUtils.isNotEmpty(appName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(APP_NAME_KEYWORD, appName));
            }
            String appId = params.get(APP_ID);
            if (StringUtils.isNotEmpty(appId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(APP_ID_KEYWORD, appId));
            }
            String instanceId = params.get("instanceId");
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(INSTANCE_KEYWORD, instanceId));
            }
            String ip = params.get("ip");
            if (StringUtils.isNotEmpty(ip)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(IP_KEYWORD, ip));
            }
            String traceId = params.get("traceId");
            if (StringUtils.isNotEmpty(traceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(TRACE_KEYWORD, traceId));
            }
            String tenantId = params.get("tenantId");
            if (StringUtils.isNotEmpty(tenantId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(TENANT_KEYWORD, tenantId));
            }
            String accountId = params.get("accountId");
            if (StringUtils.isNotEmpty(accountId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(ACCOUNT_KEYWORD, accountId));
            }
            String userId = params.get("userId");
            if (StringUtils.isNotEmpty(userId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(USERID_KEYWORD, userId));
            }
            String userName = params.get("userName");
            if (StringUtils.isNotEmpty(userName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery(USERNAME_KEYWORD, userName));
            }
            String keyword = params.get("keyword");
            if (StringUtils.isNotEmpty(keyword)) {
                // Inside must, a bool query with only should clauses needs at least one of them to
                // match. The keyword must therefore appear as a case-sensitive substring of
                // message or message2.
                BoolQueryBuilder keywordQuery = QueryBuilders.boolQuery();
                keywordQuery.should(QueryBuilders.wildcardQuery(MESSAGE_KEYWORD, "*" + keyword + "*"));
                keywordQuery.should(QueryBuilders.wildcardQuery(MESSAGESECOND_KEYWORD, "*" + keyword + "*"));
                boolQueryBuilder.must(keywordQuery);
            }
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            // Without a "size" parameter the search asks for zero hits, so the list comes back
            // empty even when documents match. A non-numeric size throws NumberFormatException,
            // which is not caught here.
            int size = 0;
            if (params.containsKey("size")) {
                size = Integer.parseInt(params.get("size"));
            }
            sourceBuilder.size(size);
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.EVENT_DATA_INDEX_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                eventDataList = new ArrayList<>((int) searchResponse.getHits().totalHits);
                for (SearchHit searchHit : searchHits) {
                    eventDataList.add(searchHit.getSourceAsMap());
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return eventDataList;
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {
            Date startDate = (Date) map.get("startDate");
            Date endDate = (Date) map.get("endDate");
            // Window length in whole seconds, used as the divisor for the per-second rates below.
            // A window under one second gives 0 and floating division by zero. A missing startDate
            // or endDate throws NullPointerException, which leaves this method.
            long seconds = (endDate.getTime() - startDate.getTime()) / 1000;
            long minutes = seconds / 60;
            minutes = minutes > 0 ? minutes : 1;
            String tenantId = (String) map.get("tenantId");
            String appName = (String) map.get("appName");
            String instanceId = (String) map.get("instanceId");
            String resource = (String) map.get("resource");
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("agg_resource")
                    .field("resource" + ".keyword")
                    .size(Integer.getInteger("monitor.armorlink.limit.es.count", 20000));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_averageRt").field("averageRt"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_averageRt").field("averageRt"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_blockQps").field("blockQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_blockQps").field("blockQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_exceptionQps").field("exceptionQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_exceptionQps").field("exceptionQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_passQps").field("passQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_passQps").field("passQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_totalQps").field("totalQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_threadNum").field("threadNum"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_threadNum").field("threadNum"));

            sourceBuilder.aggregation(componentBuilder);

            //处理最大qps
            DateHistogramAggregationBuilder dateHistogramAgg = AggregationBuilders
                    .dateHistogram("by_second")
                    .field(TIMESTAMP)
                    .interval(1000)
                    .subAggregation(AggregationBuilders.sum("total_success_sum").field("successQps"));
            sourceBuilder.aggregation(dateHistogramAgg);

            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(startDate.getTime()).lte(endDate.getTime()));
            // appName is always applied as an exact filter, while the other parameters are added
            // only when present. The resource filter is a case-sensitive substring match.
            boolQueryBuilder.must(QueryBuilders.termQuery("appName.keyword", appName));
            if (StringUtils.isNotEmpty(tenantId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("tenantId.keyword", tenantId));
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceId));
            }
            if (StringUtils.isNotEmpty(resource)) {
                boolQueryBuilder.must(QueryBuilders.wildcardQuery("resource.keyword", "*" + resource + "*"));
            }
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(startDate, endDate, Constant.ARMOR_LINK_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms signature = aggregations.get("agg_resource");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<>(12);
                        long docCount = bucket.getDocCount();
                        // A clamp to at least 1 so the response-time average never divides by
                        // zero.
                        docCount = docCount > 0 ? docCount : 1;
                        statsMap.put("count", docCount);

                        ParsedSum sum_averageRt = bucket.getAggregations().get("sum_averageRt");
                        ParsedMax maxAverageRt = bucket.getAggregations().get("max_averageRt");
                        // Average response time is the summed averageRt over the bucket's
                        // documents. For example, a sum of 900 over 3 documents gives 300, later
                        // truncated by longValue.
                        Double averageRt = sum_averageRt.getValue() / docCount;

                        ParsedSum sum_blockQps = bucket.getAggregations().get("sum_blockQps");
                        ParsedMax maxBlockQps = bucket.getAggregations().get("max_blockQps");
                        // Rate per second across the window. For example, a blockQps sum of 600
                        // over a 300-second window gives 2.
                        Double blockQps = sum_blockQps.getValue() / seconds;

                        ParsedSum totalQps = bucket.getAggregations().get("sum_totalQps");

                        ParsedSum sum_passQps = bucket.getAggregations().get("sum_passQps");
                        ParsedMax maxPassQps = bucket.getAggregations().get("max_passQps");
                        Double passQps = sum_passQps.getValue() / seconds;

                        ParsedSum sum_threadNum = bucket.getAggregations().get("sum_threadNum");
                        ParsedMax maxThreadNum = bucket.getAggregations().get("max_threadNum");
                        Double threadNum = sum_threadNum.getValue() / seconds;
                        statsMap.put("averageRt", averageRt.longValue());
                        statsMap.put("maxAverageRt", (long) maxAverageRt.getValue());
                        statsMap.put("blockQps", blockQps.longValue());
                        statsMap.put("maxBlockQps", (long) maxBlockQps.getValue());
                        statsMap.put("passQps", passQps.longValue());
                        statsMap.put("maxPassQps", (long) maxPassQps.getValue());
                        statsMap.put("totalQps", (long) totalQps.getValue());
                        // Thread count per second is 0 only when it is exactly 0. Values between 0
                        // and 1 round up to 1, and larger ones are truncated, so 0.4 becomes 1 and
                        // 2.9 becomes 2.
                        statsMap.put("threadNum", (threadNum.doubleValue() == 0 ? 0 : (threadNum.doubleValue() < 1 ? 1
                                : threadNum.intValue())));
                        statsMap.put("maxThreadNum", (int) maxThreadNum.getValue());

                        ret.put(bucket.getKeyAsString(), statsMap);
                    }

                }
            }
        } catch (IOException e) {
            return Collections.emptyMap();
        }
        return ret;
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        try {
            Map<String, Object> retMap = new HashMap<>(8);
            List<Map<String, Object>> treeList = new ArrayList<>(32);
            // The span index prefix is configurable through Constant.SWORD_INDEX_PRE, with
            // Constant.SWORD_SPAN_DATA as the default.
            String indexPre = System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA);
            String[] indices = ElasticsearchClient.getIndices(from, to, indexPre);
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            String serviceName = params.get("serviceName");
            if (StringUtils.isNotEmpty(serviceName)) {
                boolQuery.filter(QueryBuilders.termQuery("serviceName.keyword", serviceName));
            }
            String traceId = params.get("traceId");
            if (StringUtils.isNotEmpty(traceId)) {
                boolQuery.filter(QueryBuilders.termQuery("traceId.keyword", traceId));
            }
            String userName = params.get("userName");
            if (StringUtils.isNotEmpty(userName)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.userName.keyword", userName));
            }
            String instanceId = params.get("instanceId");
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQuery.filter(QueryBuilders.termQuery("instanceId.keyword", instanceId));
            }
            String appId = params.get(APP_ID);
            if (StringUtils.isNotEmpty(appId)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.appId.keyword", appId));
            }
            // The millisecond range comes from the "from" and "to" string parameters, not from the
            // Date arguments. Those only choose which day indices are searched.
            boolQuery.filter(
                    QueryBuilders.rangeQuery("timestamp_millis").gte(params.get("from")).lte(params.get("to")));
            Object duration = params.get(DURATION);
            if (duration != null) {
                // The duration parameter is in milliseconds and is compared against microseconds,
                // so "5" keeps spans of at least 5000.
                Long aLong = Long.valueOf(duration.toString());
                // request duration ms
                boolQuery.filter(
                        QueryBuilders.rangeQuery(DURATION).gte(aLong * 1000));
            }
            // Keeps only root spans, meaning documents with no parentId. Each hit then stands for
            // one trace.
            boolQuery.mustNot(QueryBuilders.existsQuery(PARENT_ID));
            int traceSortType = 0;
            if (params.containsKey("traceSortType")) {
                traceSortType = Integer.parseInt(params.get("traceSortType"));
            }
            // 默认查询1000条
            int traceRequestCount = 1000;
            if (params.containsKey("traceRequestCount")) {
                traceRequestCount = Integer.parseInt(params.get("traceRequestCount"));
            }
            // 1 is newest first, 2 oldest first, 3 longest first and 4 shortest first. Any other
            // value, including the default 0, sorts newest first.
            switch (traceSortType) {
                case 1:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.DESC);
                    break;
                case 2:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.ASC);
                    break;
                case 3:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort(DURATION, SortOrder.DESC);
                    break;
                case 4:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort(DURATION, SortOrder.ASC);
                    break;
                default:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.DESC);
                    break;
            }
            IndicesOptions indicesOptions = IndicesOptions.fromOptions(true, true, false, false);
            searchRequest.indices(indices);

            // Clusters at version 6 or below need explicit mapping types on the request. The
            // version comes from the static configuration.
            if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                searchRequest.types("type", "doc");
            }

            searchRequest.source(sourceBuilder).indicesOptions(indicesOptions);
            SearchHit[] hits = esClient.search(searchRequest, RequestOptions.DEFAULT).getHits().getHits();
            JSONArray array = new JSONArray();
            boolean onlyOne = false;
            // The APPID and apiName filters are applied in memory after the search, so fewer than
            // traceRequestCount nodes can come back.
            String appIdFilter = params.get("APPID");
            String apiNameFilter = params.get("apiName");
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String traceIdStr = source.get("traceId").toString();

                Map<String, Object> treeNode = new HashMap<>(8);
                Map<String, Object> tags = (Map<String, Object>) source.get("tags");
                if (!tags.isEmpty()) {
                    // Precedence for naming a trace: appId plus APICall.signature, then
                    // APICall.appId plus APICall.signature, and otherwise the appId tag or "web"
                    // with the span name as the API. When tags is empty, neither appId nor api is
                    // set.
                    if (tags.containsKey(APP_ID) && tags.containsKey("APICall.signature")) {
                        String appId1 = tags.get(APP_ID).toString();
                        treeNode.put(APP_ID, appId1);
                        String api = tags.get("APICall.signature").toString();
                        treeNode.put("api",  api);
                    } else if (tags.containsKey("APICall.appId") && tags.containsKey("APICall.signature")) {
                        String appId1 = tags.get("APICall.appId").toString();
                        treeNode.put(APP_ID, appId1);
                        String api = tags.get("APICall.signature").toString();
                        treeNode.put("api",  api);
                    } else {

                        String appId1 = tags.containsKey(APP_ID) ? tags.get(APP_ID).toString() : "web";
                        treeNode.put(APP_ID, appId1);
                        String api = source.get("name").toString();
                        // 对于完整url形式的接口名 只保留路径部分
                        if (api.contains("//")) {
                            String[] splitTemp = api.split("//");
                            String[] apiTemp = splitTemp[1].split("/");
                            if (apiTemp.length > 1) {
                                StringBuilder api1 = new StringBuilder();
                                for (int i = 1; i < apiTemp.length; i++) {
                                    api1.append("/").append(apiTemp[i]);
                                }
                                api =api1.toString();
                            }
                        }
                        treeNode.put("api",  api);
                    }
                }

                // The cast requires the stored duration to be an Integer. Above 1000 µs the label
                // shows whole milliseconds, so 1500 gives "[1ms]"; at or below it shows
                // microseconds, so 800 gives "[800μs]".
                int durationT = (Integer) source.get(DURATION);
                String name;
                if (durationT > 1000) {
                    name = "[" + (durationT / 1000) + "ms]";
                } else {
                    name = "[" + durationT + "μs]";
                }
                // Milliseconds rounded to two decimals. For example, 1234 µs gives 1.234, then
                // Math.round(123.4) = 123, then 1.23.
                double duration1 = (double) durationT / 1000;
                duration1 = Math.round(duration1 * 100) / 100.0;
                treeNode.put(ID, source.get(ID));
                treeNode.put("label", source.get("serviceName") + name);
                treeNode.put("value", traceIdStr);
                treeNode.put("serviceName", source.get("name"));
                treeNode.put(DURATION, duration1);
                treeNode.put(TIMESTAMP, source.get("timestamp_millis"));

                // Both filters are case-insensitive substring tests on the derived appId and api
                // values.
                if (StringUtils.isNotEmpty(appIdFilter)) {
                    String appIdFilter1 = (String) treeNode.get(APP_ID);
                    if (!appIdFilter1.toLowerCase().contains(appIdFilter.toLowerCase())) {
                        continue;
                    }
                }
                if (StringUtils.isNotEmpty(apiNameFilter)) {
                    String apiNameFilter1 = (String) treeNode.get("api");
                    if (!apiNameFilter1.toLowerCase().contains(apiNameFilter.toLowerCase())) {
                        continue;
                    }
                }

                treeList.add(treeNode);

                // Only the first trace that passes the filters gets its full span tree. The rest
                // appear in treeList only.
                if (!onlyOne) {
                    // 下面查询查询单个traceid的span
                    SearchRequest request2 = new SearchRequest();
                    SearchSourceBuilder builder2 = new SearchSourceBuilder();
                    BoolQueryBuilder filter = QueryBuilders.boolQuery()
                            .filter(QueryBuilders.termQuery("traceId.keyword", traceIdStr));
                    String maskServiceName = params.get("maskServiceName");

                    String minDuration = params.get("minDuration");
                    float filterSpan = 0f;
                    if (StringUtils.isNotEmpty(minDuration)) {
                        // minDuration is in milliseconds and is converted to microseconds, so
                        // "1.5" becomes 1500.0. Spans not strictly longer than that are dropped
                        // from the tree.
                        filterSpan = Float.parseFloat(minDuration) * 1000;
                    }
                    if (StringUtils.isNotEmpty(maskServiceName)) {
                        String[] split = maskServiceName.split(",");
                        // Comma-separated service names whose spans are excluded from the tree
                        // query.
                        filter.mustNot(QueryBuilders.termsQuery("serviceName.keyword", split));
                    }

                    // Fetches up to 2000 spans of the trace in time order. Collapsing on
                    // id.keyword returns one hit per span id, so duplicate documents of the same
                    // span appear once.
                    builder2.query(filter).size(2000).sort("timestamp_millis", SortOrder.ASC)
                            .collapse(new CollapseBuilder("id.keyword"));

                    request2.source(builder2).indices(indices);

                    if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                        request2.types("type", "doc");
                    }
                    request2.indicesOptions(indicesOptions);
                    SearchHit[] searchHits = esClient.search(request2, RequestOptions.DEFAULT).getHits().getHits();
                    // Defaults to the map-based builder. Setting the property to anything but
                    // "true" switches to the rescanning builder and also returns the raw hits
                    // under "list".
                    String optimize = System.getProperty("monitor.trace.query.optimize", "true");
                    if (Boolean.parseBoolean(optimize)) {
                        JSONObject optimizeTree = optimizeTree(searchHits, filterSpan);
                        array.add(optimizeTree.getJSONObject("invokeTree"));
                        retMap.put("statMap", optimizeTree.get("stat"));
                    } else {
                        JSONObject node = getTreeNode(searchHits, filterSpan);
                        array.add(node);
                        retMap.put("list", searchHits);
                    }
                    onlyOne = true;
                }
            }
            retMap.put("tree", array);
            retMap.put("treeList", treeList);
            return retMap;
        } catch (Exception | Error e) {
            logger.error("query trace error,", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Builds the trace tree in one pass. Spans are grouped by parentId, a per-service span count
     * is kept, and the same JSONObjects are then linked by id.
     */
    private JSONObject optimizeTree(SearchHit[] searchHits, float minDuration) {
        JSONObject ret = new JSONObject();
        List<JSONObject> nodes = new ArrayList<>(searchHits.length);
        JSONObject rootNode = null;
        Map<String, List<JSONObject>> treeMap = new HashMap<>(16);
        Map<String, Integer> statMap = new HashMap<>(16);
        for (SearchHit searchHit : searchHits) {
            JSONObject node = JSONObject.parseObject(searchHit.getSourceAsString());
            // Cookie and session values are removed from each span's tags before they reach the
            // response. A span without a tags object throws NullPointerException here.
            node.getJSONObject("tags").remove("cookies");
            node.getJSONObject("tags").remove("sessionId");
            String serviceName = node.getString("serviceName");
            String parentId = node.getString(PARENT_ID);
            // A span with no parentId is the root, and if several exist the last one wins. Roots
            // are not filtered by duration and do not enter nodes.
            if (parentId == null) {
                rootNode = node;
            } else {
                int duration = node.getIntValue(DURATION);
                // Child spans must be strictly longer than minDuration. With minDuration 0,
                // zero-duration spans are excluded.
                if (duration > minDuration) {
                    nodes.add(node);
                    if (treeMap.containsKey(parentId)) {
                        treeMap.get(parentId).add(node);
                    } else {
                        List<JSONObject> childs = new ArrayList<>();
                        childs.add(node);
                        treeMap.put(parentId, childs);
                    }
                }
            }
            // Counts every fetched span per serviceName, including the root and spans the duration
            // filter dropped.
            if(statMap.containsKey(serviceName)) {
                Integer integer = statMap.get(serviceName);
                statMap.put(serviceName, ++integer);
            }else {
                statMap.put(serviceName, 1);
            }
        }
        if (rootNode == null) {
            // Without a root, the first kept child becomes the root. With no kept children the
            // list is empty and remove(0) throws, which traceList turns into an empty map.
            rootNode = nodes.remove(0);
        }
        rootNode.put("startPercent", 0f);
        rootNode.put("midPercent", 100f);

        // Attaches each kept node's children by looking up its id in the parentId groups. The
        // lists are shared, so attaching works at any depth in a single pass.
        nodes.forEach(node -> {
            String id = node.getString(ID);
            List<JSONObject> child = treeMap.get(id);
            if (child != null) {
                node.put(CHILDREN, child);

            }
        });
        String traceId = rootNode.getString(ID);
        List<JSONObject> childs = treeMap.get(traceId);
        float totalDuration = rootNode.getFloatValue(DURATION);
        if (childs != null) {
            rootNode.put(CHILDREN, childs);
            // The cursor starts at the root's self time. For example, a root of 100 with children
            // of 30 and 50 starts at 100 − 80 = 20, and then each child subtree advances it.
            this.position = totalDuration - sumChildDuration(childs);
            for (JSONObject obj : childs) {
                setPosition(rootNode, obj, totalDuration);
            }
        }
        ret.put("invokeTree", rootNode);
        ret.put("stat", statMap);
        return ret;
    }

    /**
     * Depth-first counterpart of formatTree for the map-built tree. The node is positioned first,
     * then the shared cursor advances by its self time before the children, or by its full
     * duration for a leaf.
     */
    private void setPosition(JSONObject root, JSONObject treeNode, float totalDuration) {
        float nodeDuration = treeNode.getFloatValue(DURATION);
        computeNodePosition(root, treeNode, totalDuration);
        List<JSONObject> childes = treeNode.getObject(CHILDREN, List.class);
        if (childes != null) {
            this.position += (nodeDuration - sumChildDuration(childes));
            childes.forEach(child -> {
                setPosition(root, child, totalDuration);
            });
        } else {
            this.position += nodeDuration;
        }
    }

    /**
     * Adds up the duration field of each child. A child without the field contributes 0 through
     * getFloatValue.
     */
    private float sumChildDuration(List<JSONObject> childes) {
        int size = childes.size();
        float sum = 0;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.get(i);
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    /**
     * Tree builder used when optimization is off. It picks the first span without a parentId as
     * the root, finds children by rescanning all hits at every level, and lays them out through
     * formatTree.
     */
    private JSONObject getTreeNode(SearchHit[] searchHits, float minDuration) {
        JSONObject rootNode = null;
        for (SearchHit searchHit : searchHits) {
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            nodeSource.getJSONObject("tags").remove("cookies");
            nodeSource.getJSONObject("tags").remove("sessionId");
            // An empty-string parentId counts as a root here, whereas optimizeTree treats only a
            // missing one as a root.
            if (StringUtils.isEmpty(nodeSource.getString(PARENT_ID))) {
                rootNode = nodeSource;
                rootNode.put("startPercent", 0);
                rootNode.put("midPercent", 100);
                String id = nodeSource.getString(ID);
                JSONArray child = findChildes(searchHits, id, minDuration);
                nodeSource.put(CHILDREN, child);

                float duration = rootNode.getFloatValue(DURATION);
                // The cursor is reset for this trace before the layout, so state left over from an
                // earlier call does not carry over.
                this.position = duration - sumChildDuration(child);
                formatTree(rootNode, rootNode, searchHits, duration, minDuration);
                break;

            }
        }
        // Without a root span, the first hit is used as the root. Its tags are not stripped, and
        // with no hits at all the method returns null.
        if (rootNode == null && searchHits.length > 0) {
            rootNode = JSONObject.parseObject(searchHits[0].getSourceAsString());
            float duration = rootNode.getFloatValue(DURATION);
            String id = rootNode.getString(ID);
            JSONArray child = findChildes(searchHits, id, minDuration);
            rootNode.put(CHILDREN, child);
            this.position = duration - sumChildDuration(child);
            formatTree(rootNode, rootNode, searchHits, duration, minDuration);
        }
        return rootNode;
    }

    /**
     * Percentages come from real timestamps, not from the cursor. The start is the offset in ms
     * divided by the root duration in ms; the end adds the node's share of the root duration. For
     * example, with a 50,000 µs root and a node 10 ms later lasting 5000 µs, start = 10 / 50 × 100
     * = 20 and mid = 10 + 20 = 30.
     */
    private float computeNodePosition(JSONObject rootNode, JSONObject object, float rootDuration) {
        float childDuration = object.getFloatValue(DURATION);
        float midPercent = (childDuration / rootDuration) * 100;
        float start = (position / rootDuration) * 100;
        Long startTime = rootNode.getLongValue("timestamp_millis");
        Long nodeStartTime = object.getLongValue("timestamp_millis");
        float useTime = ((nodeStartTime - startTime) / (rootDuration / 1000)) * 100;
        object.put("startPercent", useTime);
        object.put("midPercent", midPercent + useTime);
        return childDuration;
    }

    /**
     * JSONArray version of the child-duration sum, used by the rescanning tree builder.
     */
    private float sumChildDuration(JSONArray childes) {
        int size = childes.size();
        float sum = 0;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.getJSONObject(i);
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    /**
     * Reparses every hit on each call to find spans whose parentId equals id and whose duration is
     * strictly above minDuration. Building a tree of n spans therefore costs on the order of n²
     * parses.
     */
    private JSONArray findChildes(SearchHit[] searchHits, String id, float minDuration) {
        JSONArray array = new JSONArray();
        for (SearchHit searchHit : searchHits) {
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            int duration = nodeSource.getIntValue(DURATION);
            if (duration > minDuration) {
                String parentId = nodeSource.getString(PARENT_ID);
                if (StringUtils.isNotEmpty(parentId) && parentId.equals(id)) {
                    array.add(nodeSource);
                }
            }
        }
        return array;
    }

    /**
     * Recursive depth-first layout. Each child of parentNode is positioned against the root before
     * its own subtree, and the shared position field is advanced by its self time or its full
     * duration.
     */
    private void formatTree(JSONObject rootNode, JSONObject parentNode, SearchHit[] searchHits, float rootDuration, float minDuration) {
        JSONArray children = parentNode.getJSONArray(CHILDREN);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = children.getJSONObject(i);
            // The node is positioned before its own children are looked up, so parents always get
            // percentages first.
            computeNodePosition(rootNode, jsonObject, rootDuration);
            String id = jsonObject.getString(ID);
            JSONArray childes = findChildes(searchHits, id, minDuration);
            if (childes.size() > 0) {
                // Before descending, the cursor advances by the node's self time: its duration
                // minus the sum of its children's durations.
                this.position += (jsonObject.getFloatValue(DURATION) - sumChildDuration(childes));
                jsonObject.put(CHILDREN, childes);
                formatTree(rootNode, jsonObject, searchHits, rootDuration, minDuration);
            } else {
                // A leaf advances the cursor by its whole duration.
                this.position += jsonObject.getFloatValue(DURATION);
            }

        }
    }

    /**
     * 查询指标数据
     *
     * @param params 参数
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        JSONObject ret = new JSONObject();
        try {
            // Hits per ip default to 5000 through monitor.query.metrics.size and are capped at
            // 10000.
            int querySize = Integer.getInteger("monitor.query.metrics.size", 5000);
            querySize = Math.min(querySize, 10000);
            // The quoted 'Z' is literal text, so the time is parsed in the JVM's default time
            // zone, not as UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String start = params.get("start").toString();
            Object endStr = params.get("end");
            Date end;
            if (endStr == null || StringUtils.isEmpty(endStr.toString())) {
                end = new Date();
            } else {
                end = dateFormat.parse(endStr.toString());
            }
            Date startDate = dateFormat.parse(start);
            String[] indices = ElasticsearchClient.getIndices(startDate, end, Constant.METRIC_INDEX_PRE);
            // The instance list is always computed. With init true, the method returns after that
            // step, and a missing init flag throws on unboxing, which is reported as
            // queryErrorMessage.
            ret.put("instanceList", getAllInstance(indices));
            if ((boolean) params.get("init")) {
                return ret;
            }
            List<String> metrics = (List<String>) params.get("metrics");
            // 解析指标,格式为 ip-指标
            Set<String> ips = new HashSet<>(16);
            Set<String> sources = new HashSet<>(16);
            // Each entry is "ip-metric", and only the first two parts are used. Ips and metrics
            // are collected as separate sets, so requesting "a-heapMemory" and "b-class" returns
            // both metrics for both ips.
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Newest documents first, so the size limit keeps the latest samples. They are
            // reversed later to run oldest first.
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
            sourceBuilder.size(querySize);

            searchRequest.source(sourceBuilder).indices(indices).indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            // 根据ip一个个查询
            for (String ip : ips) {
                try {
                    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
                    boolQuery.filter(QueryBuilders.termQuery("metrics_type.keyword", "gauge"));
                    // The range is shifted by 8 hours (28,800,000 ms) on both ends before it is
                    // compared with the stored timestamps.
                    boolQuery.filter(
                            QueryBuilders.rangeQuery(TIMESTAMP).gte(startDate.getTime() + 8 * 60 * 60 * 1000).lte(end.getTime() + 8 * 60 * 60 * 1000));
                    boolQuery.filter(QueryBuilders.termsQuery("ip.keyword", new String[]{ip}));

                    // The same request object is reused for every ip, and this call replaces the
                    // previous ip's post filter.
                    sourceBuilder.postFilter(boolQuery);
                    SearchHit[] searchHits = esClient.search(searchRequest, RequestOptions.DEFAULT).getHits().getHits();
                    // 按照时间正序排
                    ArrayUtils.reverse(searchHits);
                    JSONObject formatData = formatData(ip, sources, searchHits);
                    // One failing ip is skipped without logging, and the other ips still
                    // contribute their series.
                    ret.putAll(formatData);
                } catch (Exception e) {
                    // 避免单个错误导致所有数据返回失败
                }
            }
        } catch (Exception e) {
            ret.put("queryErrorMessage", e.getMessage());
        }
        return ret;

    }


    /**
     * 根据ip和指标维度(资源或账套)查询多租户指标数据
     *
     * @param params 指标,维度,时间
     */
    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        JSONArray array = new JSONArray();
        try {
            // The size defaults to 2000 here, unlike 5000 in queryMetrics, and is capped at 10000.
            int querySize = Integer.getInteger("monitor.query.metrics.size", 2000);
            querySize = Math.min(querySize, 10000);
            // Dimension "resource" matches sources against resourceName; any other value matches
            // them against accountId.
            Object dimension = params.get("dimension");
            String queryDimension = "resource";
            if (dimension != null) {
                queryDimension = String.valueOf(dimension);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String start = params.get("start").toString();
            Object endStr = params.get("end");
            Date end;
            if (endStr == null || StringUtils.isEmpty(endStr.toString())) {
                end = new Date();
            } else {
                end = dateFormat.parse(endStr.toString());
            }
            Date startDate = dateFormat.parse(start);
            String[] indices = ElasticsearchClient.getIndices(startDate, end, Constant.MULTI_TENANT_INDEX_PRE);
            List<String> metrics = (List<String>) params.get("metrics");
            // 解析指标,格式为 ip-监控内容
            Set<String> ips = new HashSet<>(16);
            Set<String> sources = new HashSet<>(16);
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
            sourceBuilder.size(querySize);

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            boolQuery.filter(
                    QueryBuilders.rangeQuery(TIMESTAMP).gte(startDate.getTime() + 8 * 60 * 60 * 1000).lte(end.getTime() + 8 * 60 * 60 * 1000));

            BoolQueryBuilder ipQuery = QueryBuilders.boolQuery();
            // Ips and sources each form an any-of group, and both groups are required. An empty
            // metrics list leaves both groups without clauses, and an empty bool matches
            // everything in the time range.
            ips.forEach(ip -> {
                ipQuery.should(QueryBuilders.matchQuery("ip", ip));
            });

            BoolQueryBuilder sourceQuery = QueryBuilders.boolQuery();

            if ("resource".equals(queryDimension)) {
                sources.forEach(source -> {
                    sourceQuery.should(QueryBuilders.matchQuery("resourceName", source));
                });
            } else {
                sources.forEach(source -> {
                    sourceQuery.should(QueryBuilders.matchQuery("accountId", source));
                });
            }

            boolQuery.must(ipQuery);
            boolQuery.must(sourceQuery);

            // The filter is applied as a post filter with no main query. The hits are the newest
            // documents that pass it, up to querySize.
            sourceBuilder.postFilter(boolQuery);
            searchRequest.source(sourceBuilder).indices(indices).indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchHit[] searchHits = esClient.search(searchRequest, RequestOptions.DEFAULT).getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
                array.add(source);
            }
        } catch (Exception e) {
            // Errors are logged and whatever was collected so far, usually nothing, is returned.
            logger.error(e);
        }
        return array;
    }

    /**
     * Pivots documents into one series object per ip-metric key. Each hit appends one point to
     * every requested metric's arrays, so all arrays under a key share the same length and order.
     */
    private JSONObject formatData(String ip, Set<String> metrics, SearchHit[] searchHits) {
        JSONObject ret = new JSONObject();
        for (SearchHit searchHit : searchHits) {

            JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
            for (String metric : metrics) {
                // metric 为本机器上一项指标,searchHit中保存了n项指标数据,现根据每一项指标重新组织数据
                String key = ip + METRIC_SPLIT_SYMBOL + metric;
                if (ret.containsKey(key)) {
                    series(source, metric, ret.getJSONObject(key));
                } else {
                    JSONObject data = new JSONObject();
                    series(source, metric, data);
                    ret.put(key, data);
                }
            }
        }
        return ret;
    }

    private void series(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        // Rewritten on every point, so the last document's appName is the one that remains.
        data.put("appName", source.getString("appName"));
        switch (metric) {
            case "heapMemory":
                fillMemoryData(source, "heap", data);
                break;
            case "nonHeapMemory":
                fillMemoryData(source, "non-heap", data);
                break;
            case "metaspace":
                fillMemoryData(source, "pools.Metaspace", data);
                break;
            case "codeCache":
                fillMemoryData(source, "pools.Code-Cache", data);
                break;
            case "GCDuration":
                JSONArray fullGc = data.getJSONArray("fullGc");
                Object fullValue;
                Object fullCount;
                Object youngValue;
                Object youngCount;
                // Reads the G1 collector counters when the old-generation time key exists, and the
                // Parallel collector names otherwise. getIntValue turns missing keys into 0.
                if (source.containsKey("kd.metrics.jvm.gc.G1-Old-Generation.time")) {
                    fullValue = source.getIntValue("kd.metrics.jvm.gc.G1-Old-Generation.time");
                    fullCount = source.getIntValue("kd.metrics.jvm.gc.G1-Old-Generation.count");
                    youngValue = source.getIntValue("kd.metrics.jvm.gc.G1-Young-Generation.time");
                    youngCount = source.getIntValue("kd.metrics.jvm.gc.G1-Young-Generation.count");
                } else {
                    fullValue = source.getIntValue("kd.metrics.jvm.gc.PS-MarkSweep.time");
                    fullCount = source.getIntValue("kd.metrics.jvm.gc.PS-MarkSweep.count");
                    youngValue = source.getIntValue("kd.metrics.jvm.gc.PS-Scavenge.time");
                    youngCount = source.getIntValue("kd.metrics.jvm.gc.PS-Scavenge.count");
                }

                // The presence of fullGc marks an initialized series. All five arrays are appended
                // together so that points stay aligned.
                if (fullGc != null) {
                    data.getJSONArray("xAxis").add(xAxisValue);
                    data.getJSONArray("fullGc").add(fullValue);
                    data.getJSONArray("fullGcCount").add(fullCount);
                    data.getJSONArray("youngGc").add(youngValue);
                    data.getJSONArray("youngGcCount").add(youngCount);
                } else {
                    JSONArray fullGcData = new JSONArray();
                    fullGcData.add(fullValue);
                    JSONArray fullGcCount = new JSONArray();
                    fullGcCount.add(fullCount);
                    JSONArray yongGcData = new JSONArray();
                    yongGcData.add(youngValue);
                    JSONArray yongGcCount = new JSONArray();
                    yongGcCount.add(youngCount);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);
                    data.put("fullGc", fullGcData);
                    data.put("fullGcCount", fullGcCount);
                    data.put("youngGc", yongGcData);
                    data.put("youngGcCount", yongGcCount);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "class":
                JSONArray classData = data.getJSONArray("value");
                Object classValue = source.get("kd.metrics.jvm.system.LoadedClassCount.value");
                if (classData != null) {
                    classData.add(classValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(classValue);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "cpuLoadAvg":
                JSONArray value = data.getJSONArray("value");
                Object cpu = source.get("kd.metrics.jvm.system.cpuLoadAvg.mean");
                if (value != null) {
                    value.add(cpu);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(cpu);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "systemMem":
                fillPhysicalMemory(source, "physicalMemory", data);
                break;
            case "swapMem":
                fillPhysicalMemory(source, "swapSpace", data);
                break;
            case "sqlExecTime":
                JSONArray mean = data.getJSONArray("mean");
                Object meanValue = source.get("kd.metrics.sql.execute.mean");
                Object maxValue = source.get("kd.metrics.sql.execute.max");
                if (mean != null) {
                    mean.add(meanValue);
                    data.getJSONArray(MAX).add(maxValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray meanData = new JSONArray();
                    meanData.add(meanValue);
                    JSONArray maxData = new JSONArray();
                    maxData.add(maxValue);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);
                    data.put(MAX, maxData);
                    data.put("mean", meanData);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "webReqTime":
                fillSingleData(source, "kd.metrics.servletfilter.requestTimer", data);
                break;
            case "dubboWaitTime":
                fillSingleData(source, "kd.metrics.dubbo.thread.queuewait", data);
                break;
            case "discardCount":
                fillSingleData(source, "kd.metrics.log.kafka.discardCount", data);
                break;
            case "heapMemoryUsage":
                fillSingleData(source, "kd.metrics.jvm.memory.heap.usage", data);
                break;
            case "nonHeapMemoryUsage":
                fillSingleData(source, "kd.metrics.jvm.memory.non-heap.usage", data);
                break;
            case "oomcount":
                fillSingleData(source, "kd.metrics.jvm.oomcount", data);
                break;

            case "slow30second":
                fillSingleData(source, "kd.metrics.sql.execute.slow30second", data);
                break;
            case "slow60second":
                fillSingleData(source, "kd.metrics.sql.execute.slow60second", data);
                break;
            case "pigeonPublishMessage":
                fillSingleData(source, "kd.metrics.mq.pigeon.publish.message.size", data);
                break;
            case "pigeonReceivedMessage":
                fillSingleData(source, "kd.metrics.mq.pigeon.received.message.size", data);
                break;
            case "pigeonAckMessage":
                fillSingleData(source, "kd.metrics.mq.pigeon.ack.message.size", data);
                break;
            // An unknown metric adds no arrays, but formatData still creates its key holding only
            // appName.
            default:
                break;
        }
    }

    /**
     * Appends one point under "value" with its xAxis label. The first call creates both arrays.
     */
    private void fillSingleData(JSONObject source, String metric, JSONObject data) {
        String xAxis = source.getString("xAxis");
        JSONArray value = data.getJSONArray("value");
        Object meanVa = source.get(metric);
        if (value != null) {
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                // A missing discard count is recorded as 0, while other missing values stay null.
                value.add(meanVa == null ? 0 : meanVa);

            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage") || metric.equals(
                    "kd.metrics.jvm.memory.non-heap.usage")) {
                // Usage ratios become percentages with two decimals. For example, 0.73456 becomes
                // 73.46 with HALF_UP rounding, and a missing value becomes 0.
                value.add(meanVa == null ? 0 : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100)).setScale(2,
                        RoundingMode.HALF_UP));
            } else {
                value.add(meanVa);
            }
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray array = new JSONArray();
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                array.add(meanVa == null ? 0 : meanVa);
            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage") || metric.equals(
                    "kd.metrics.jvm.memory.non-heap.usage")) {
                array.add(meanVa == null ? 0 : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100)).setScale(2,
                        RoundingMode.HALF_UP));
            } else {
                array.add(meanVa);
            }
            JSONArray xAxisData = new JSONArray();
            data.put("value", array);
            xAxisData.add(xAxis);
            data.put("xAxis", xAxisData);
        }
    }

    private void fillMemoryData(JSONObject source, String metric, JSONObject data) {
        JSONArray max = data.getJSONArray(MAX);
        // Keys combine the pool name and suffix, for example "kd.metrics.jvm.memory.heap.max".
        // Values are bytes converted to whole MB, and a missing key gives 0.
        long maxValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + MAX) / unit;
        long usedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + USED) / unit;
        long committedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + COMMITTED) / unit;
        String xAxis = source.getString("xAxis");
        if (max != null) {
            max.add(maxValue);
            data.getJSONArray(USED).add(usedValue);
            data.getJSONArray(COMMITTED).add(committedValue);
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray maxData = new JSONArray();
            JSONArray usedData = new JSONArray();
            JSONArray committedData = new JSONArray();
            JSONArray xAxisData = new JSONArray();
            maxData.add(maxValue);
            usedData.add(usedValue);
            committedData.add(committedValue);
            xAxisData.add(xAxis);
            data.put(MAX, maxData);
            data.put(USED, usedData);
            data.put(COMMITTED, committedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * 填充系统物理内存或交换空间数据(单位MB)
     */
    private void fillPhysicalMemory(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        JSONArray total = data.getJSONArray("total");
        // Reads total, free and used from keys such as "kd.metrics.jvm.system.swapSpace.free" and
        // converts bytes to whole MB. Missing keys read as 0.
        long totalValue = source.getLongValue(METRIC_SYSTEM + metric + "." + "total") / unit;
        long freeValue = source.getLongValue(METRIC_SYSTEM + metric + "." + "free") / unit;
        long usedValue = source.getLongValue(METRIC_SYSTEM + metric + "." + USED) / unit;
        if (total != null) {
            total.add(totalValue);
            data.getJSONArray("xAxis").add(xAxisValue);
            data.getJSONArray("free").add(freeValue);
            data.getJSONArray(USED).add(usedValue);
        } else {
            JSONArray totalData = new JSONArray();
            JSONArray freeData = new JSONArray();
            JSONArray usedData = new JSONArray();
            totalData.add(totalValue);
            freeData.add(freeValue);
            usedData.add(usedValue);
            JSONArray xAxisData = new JSONArray();
            xAxisData.add(xAxisValue);
            data.put("total", totalData);
            data.put("free", freeData);
            data.put(USED, usedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * 从es中获取所有实例,appName加ip
     *
     * @param indices 索引
     * @return 实例集合
     */
    private JSONObject getAllInstance(String[] indices) {
        // Lists instances that have any metrics in the range. Each key is appName, a newline, then
        // ip, and every value is the literal "dead".
        JSONObject ret = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // app维度查询实例用，直接查询实例
            String agg_instanceId = "agg_instanceId";
            // Up to 1000 instance ids, each with one sample document from which appName and ip are
            // read.
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(agg_instanceId)
                    .field("instanceId" + ".keyword")
                    .size(1000);
            componentBuilder.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));
            sourceBuilder.aggregation(componentBuilder);

            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(indices);
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms agg_instance = aggregations.get(agg_instanceId);
                    for (Terms.Bucket bucket : agg_instance.getBuckets()) {
                        ParsedTopHits topHits = bucket.getAggregations().get("doc_Source");
                        SearchHit[] hits = topHits.getHits().getHits();
                        Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                        // Two instances sharing appName and ip map to the same key and collapse
                        // into one entry.
                        ret.put(sourceAsMap.get("appName") + "\n" + sourceAsMap.get("ip"), "dead");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query instance error,", e);
        }
        return ret;
    }

    /**
     * 查询实例拓扑
     * <p>
     * 按照源实例和目标实例分组，
     * <p>
     * 过滤条件 源服务名和目标服务名
     */
    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source,
                                                String target, String minDuration) {
        // Instance-level topology between two services. On an exception before the node and edge
        // sets are attached, the result has no nodes or edges keys; after that point, the partial
        // sets are returned.
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // minDuration is in milliseconds, so "2" keeps calls of at least 2000 µs. A null or
            // non-numeric value throws and ends in the catch.
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS)
                    .gte(Integer.parseInt(minDuration) * 1000));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("srcService.keyword", new String[]{source}));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("descService.keyword", new String[]{target}));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // src实例
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field(
                            "srcServiceInstanceId" + ".keyword").size(AGG_QUERY_SIZE);
            // desc实例
            TermsAggregationBuilder componentBuilder2 = AggregationBuilders.terms("destInstances")
                    .field("descServiceInstanceId" + ".keyword").size(AGG_QUERY_SIZE);
            // 目标实例的类型
            TermsAggregationBuilder destInstanceType = AggregationBuilders.terms("destInstanceType")
                    .field("destServiceType.keyword").size(1);
            // 目标实例组件类型
            TermsAggregationBuilder destComponentType = AggregationBuilders.terms("destComponentType")
                    .field("destComponent.keyword").size(1);
            // 目标实例协议
            TermsAggregationBuilder destInstanceProtocol = AggregationBuilders.terms("destInstanceProtocol")
                    .field(
                            "protocol.keyword").size(1);
            // Each destination instance carries its average time plus the most common service
            // type, protocol and component type, one bucket each.
            componentBuilder2.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder2.subAggregation(destInstanceType);
            componentBuilder2.subAggregation(destInstanceProtocol);
            componentBuilder2.subAggregation(destComponentType);
            componentBuilder.subAggregation(componentBuilder2);
            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // The response status is not checked here, unlike the service queries; only the
            // presence of aggregations is.
            Aggregations aggregations = searchResponse.getAggregations();
            // 存放所有的cloud，组件实例
            Set<Map<String, Object>> nodes = new HashSet<>(32);
            // 关系
            Set<Map<String, Object>> edges = new HashSet<>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);

            if (null != aggregations) {
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                boolean added = false;
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    // src
                    String key = bucket.getKeyAsString();
                    Map<String, Object> node = new HashMap<>(8);
                    node.put(ID, key);
                    node.put("node_type", CLOUD);
                    // The three user entry points keep their bare id as the label, while real
                    // instances get the instance token prefix.
                    if (isUserNodeForTopo(key)) {
                        node.put("label", key);
                    } else {
                        node.put("label", INSTANCE_PLACEHOLDER + "\n" + key);
                    }
                    nodes.add(node);
                    Aggregations destInstancesAgg = bucket.getAggregations();
                    Terms destInstancesTerms = destInstancesAgg.get("destInstances");
                    for (Terms.Bucket bucketDest : destInstancesTerms.getBuckets()) {
                        String destInstanceId = bucketDest.getKeyAsString();
                        ParsedAvg avg_time = bucketDest.getAggregations().get("avg_time");

                        //destInstanceType
                        Terms destServiceInstanceTypeTerm = bucketDest.getAggregations().get("destInstanceType");
                        // Reading bucket 0 requires at least one destination document carrying
                        // destServiceType. Otherwise IndexOutOfBoundsException stops the loop, and
                        // the sets filled so far are returned.
                        String destServiceInstanceType =
                                destServiceInstanceTypeTerm.getBuckets().get(0).getKeyAsString();

                        //destInstanceProtocol
                        Terms destServiceInstanceProtocolTerm =
                                bucketDest.getAggregations().get("destInstanceProtocol");
                        String destServiceInstanceProtocol =
                                destServiceInstanceProtocolTerm.getBuckets().get(0).getKeyAsString();

                        //destComponentType
                        Terms destComponentTypeTerm = bucketDest.getAggregations().get("destComponentType");
                        String destComponentTypeStr = destComponentTypeTerm.getBuckets().get(0).getKeyAsString();

                        double value = avg_time.getValue();
                        Map<String, Object> edge = new HashMap<>(8);
                        edge.put("source", key);
                        edge.put("target", destInstanceId);
                        if (destServiceInstanceType.equals("component")) {
                            edge.put("edge_type", destComponentTypeStr);
                        } else {
                            edge.put("edge_type", CLOUD);
                        }
                        edge.put("level", 4);
                        edge.put("avg_time", value);
                        String tipCost;
                        // Costs of 1000 µs or more show whole milliseconds, so 2499.0 gives 2.499,
                        // then rounds to 2 and is shown as "2.0ms". Smaller values keep two
                        // decimals in µs.
                        if (value >= 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(0, RoundingMode.HALF_UP).doubleValue() + "ms";
                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }
                        edge.put("label", "Cost:" + tipCost);
                        edge.put("tipCalls", bucketDest.getDocCount());
                        edge.put("tipCost", tipCost);
                        edges.add(edge);
                        // added is never set to true in this method, so a destination node map is
                        // built for every edge. Equal maps collapse in the HashSet.
                        if (!added) {
                            node = new HashMap<>(8);
                            node.put(ID, destInstanceId);
                            if (destServiceInstanceType.equals("component")) {
                                node.put("node_type", destComponentTypeStr);
                                // 如果是组件，不显示ip端口等协议类信息
                                node.put("label", destInstanceId);
                            } else {
                                node.put("label", INSTANCE_PLACEHOLDER + "\n" + destInstanceId);
                                node.put("node_type", CLOUD);
                            }
                            nodes.add(node);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        }
        return topoData;
    }

    /**
     * 查询服务拓扑
     * <p>
     * 按照服务卡片展示
     * <p>
     * 分组条件 服务名
     */
    @Override
    public JSONObject queryTopo(Date from, Date to, String source,
                                String target, String minDuration) {
        // Service-level topology over the whole time range, filtered only by minimum duration. The
        // source and target arguments do not narrow it.
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // minDuration is in milliseconds and is multiplied by 1000 to compare with
            // durationMicros.
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS)
                    .gte(Integer.parseInt(minDuration) * 1000));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            String SRC_SERVICE_KEYWORD = "srcService" + ".keyword";
            String SRC_SERVICE_TYPE_KEYWORD = "srcServiceType" + ".keyword";
            String DEST_SERVICE_TYPE_KEYWORD = "destServiceType" + ".keyword";
            String DESC_SERVICE_KEYWORD = "descService" + ".keyword";
            String agg_protocol = "protocol";
            String agg_destService = "destService";

            String agg_srcServiceInstances = "srcServiceInstances";
            // The map execution hint and breadth-first collection apply to all the nested terms
            // levels. Source services and destinations are each capped at 2000 buckets.
            TermsAggregationBuilder aggSrcServiceBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .executionHint("map").field(SRC_SERVICE_KEYWORD).collectMode(
                            Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            // srcServiceType描述
            TermsAggregationBuilder aggSrcServiceTypeBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE_TYPE)
                            .executionHint("map")
                            .field(SRC_SERVICE_TYPE_KEYWORD)
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);

            // srcServiceInstance
            TermsAggregationBuilder aggSrcServiceInstancesBuilder =
                    AggregationBuilders.terms(agg_srcServiceInstances)
                            .executionHint("map")
                            .field("srcServiceInstanceId.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            // desc描述
            TermsAggregationBuilder destServiceBuilder = AggregationBuilders.terms(agg_destService)
                    .executionHint("map").field(DESC_SERVICE_KEYWORD).collectMode(
                            Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);

            aggSrcServiceBuilder.subAggregation(aggSrcServiceTypeBuilder);
            aggSrcServiceBuilder.subAggregation(destServiceBuilder);
            aggSrcServiceBuilder.subAggregation(aggSrcServiceInstancesBuilder);

            // descServiceType描述
            TermsAggregationBuilder destServiceTypeBuilder =
                    AggregationBuilders.terms(AGG_DESC_SERVICE_TYPE)
                            .executionHint("map")
                            .field(DEST_SERVICE_TYPE_KEYWORD)
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(1);

            // descService协议描述
            TermsAggregationBuilder destServiceProtocolBuilder = AggregationBuilders.terms(agg_protocol)
                    .executionHint("map").field("protocol.keyword").collectMode(
                            Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            // Destination instances are capped at 100 buckets, so a destination node's instance
            // count and list show at most 100.
            TermsAggregationBuilder destInstancesBuilder = AggregationBuilders.terms("destInstances")
                    .executionHint("map").field("descServiceInstanceId" + ".keyword").collectMode(
                            Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(100);
            AvgAggregationBuilder avgDescServiceBuilder =
                    AggregationBuilders.avg("avg_time").field(DURATION_MICROS);

            destServiceBuilder.subAggregation(destServiceTypeBuilder);
            destServiceBuilder.subAggregation(avgDescServiceBuilder);
            destServiceBuilder.subAggregation(destInstancesBuilder);
            destServiceBuilder.subAggregation(destServiceProtocolBuilder);
            sourceBuilder.aggregation(aggSrcServiceBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            Aggregations aggregations = searchResponse.getAggregations();
            // Node ids already emitted. A service seen first as a destination is not re-added when
            // it appears later as a source.
            Set<String> componentExist = new HashSet<>(16);
            Set<Map<String, Object>> nodes = new HashSet<>(10);
            Set<Map<String, Object>> edges = new HashSet<>(10);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            if (null != aggregations) {
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    String key = bucket.getKeyAsString();

                    if (key.contains("User-")) {
                        System.out.println(1);
                    }
                    Terms srcServiceTypeTerm = bucket.getAggregations().get(AGG_SRC_SERVICE_TYPE);
                    // The source type is read from the first bucket, so a source bucket without
                    // srcServiceType throws here and ends the loop.
                    String srcserviceType = srcServiceTypeTerm.getBuckets().get(0).getKeyAsString();
                    Map<String, Object> node = new HashMap<>(8);
                    if (!componentExist.contains(key)) {
                        node.put(ID, key);
                        if(isUserNodeForTopo(key)) {
                            node.put("label", key);
                        }else {
                            Terms srcInstances = bucket.getAggregations().get(agg_srcServiceInstances);

                            // The label is the instance count, the token and the name. For
                            // example, 3 instances of "order" give "3{#node#}\norder".
                            node.put("label", srcInstances.getBuckets().size() + NODE_PLACEHOLDER + "\n" + key);
                            node.put("node_type", CLOUD);
                            List<String> instances = new ArrayList<>(10);
                            for (Terms.Bucket bucketInstance : srcInstances.getBuckets()) {
                                instances.add(bucketInstance.getKeyAsString());
                            }
                            node.put("instances", instances);
                        }
                        nodes.add(node);
                        componentExist.add(key);
                    }


                    Terms agg_descService = bucket.getAggregations().get(agg_destService);
                    for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                        Terms destServiceTypeTerm = bucket1.getAggregations().get(AGG_DESC_SERVICE_TYPE);
                        String destServiceType = destServiceTypeTerm.getBuckets().get(0).getKeyAsString();
                        Map<String, Object> edge = new HashMap<>(8);
                        edge.put("source", key);
                        String keyAsString = bucket1.getKeyAsString();
                        Terms destInstances = bucket1.getAggregations().get("destInstances");
                        edge.put("target", keyAsString);
                        String destServiceProtocol = "";
                        // Component destinations get level 3, the protocol of their first protocol
                        // bucket, and an edge type equal to the destination name. Other
                        // destinations get level 1 and the cloud type.
                        if (destServiceType.equals("component")) {
                            Terms destServiceProtocolTerm = bucket1.getAggregations().get(agg_protocol);
                            destServiceProtocol = destServiceProtocolTerm.getBuckets().get(0).getKeyAsString();
                            edge.put("level", 3);
                            edge.put("edge_type", keyAsString);

                        } else {
                            edge.put("level", 1);
                            edge.put("edge_type", CLOUD);
                        }

                        ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                        double value = avg_time.getValue();
                        edge.put("avg_time", value);
                        String tipCost;
                        // Both branches round to two decimals. For example, 2499.0 µs becomes
                        // "2.5ms" and 999.456 µs becomes "999.46μs".
                        if (value >= 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";
                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }
                        edge.put("tipCalls", bucket1.getDocCount());
                        edge.put("tipCost", tipCost);
                        edge.put("label", "Cost:" + tipCost);

                        if (!componentExist.contains(keyAsString)) {
                            node = new HashMap<>();
                            List<String> instances = new ArrayList<>(10);
                            for (Terms.Bucket bucketInstance : destInstances.getBuckets()) {
                                instances.add(bucketInstance.getKeyAsString());
                            }
                            if (destServiceType.equals("component")) {
                                node.put("protocol", destServiceProtocol);
                                node.put("node_type", keyAsString);
                            } else {
                                node.put("node_type", CLOUD);
                            }
                            node.put("instances", instances);
                            node.put(ID, keyAsString);
                            node.put("label", destInstances.getBuckets().size() + NODE_PLACEHOLDER + "\n" + keyAsString);
                            nodes.add(node);
                            componentExist.add(keyAsString);
                        }
                        edges.add(edge);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        }  finally {
            // Runs even after an error, so activeNodes is always present in the result.
            List<String> activeNodes = activeNodesJson();
            topoData.put("activeNodes", activeNodes);
        }
        return topoData;
    }

    /**
     * True only for the exact ids "User-mobile", "User-api" and "User-web". Topology builders give
     * these bare labels instead of instance counts.
     */
    private boolean isUserNodeForTopo(String nodeId) {
        if("User-mobile".equals(nodeId) || "User-api".equals(nodeId) || "User-web".equals(nodeId)) {
            return true;
        }
        return false;
    }

    @Override
    public JSONObject queryApiInvoker(Date from, Date to, String source,
                                      String target, String apiName) {
        // API calls from one source to one destination instance. With no apiName the calls are
        // aggregated per signature; with a name the matching raw call documents are returned.
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            // Any source containing "User-" is matched as appName "gateway". Other sources must
            // equal appName exactly.
            boolQueryBuilder.must(QueryBuilders.termsQuery("appName.keyword",
                    new String[]{source.contains("User-") ? "gateway" : source}));
            boolQueryBuilder.must(QueryBuilders.termsQuery("destInstance.keyword", new String[]{target}));

            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            List<Map<String, Object>> apis = new ArrayList<>(32);
            if (StringUtils.isEmpty(apiName)) {
                TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("agg_signature")
                        .field(SIGNATURE_KEYWORD)
                        .size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE));
                // Per-signature average of durationMicros, reported unchanged in microseconds
                // under "time".
                componentBuilder.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
                sourceBuilder.aggregation(componentBuilder);

                sourceBuilder.size(0);
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms signature = aggregations.get("agg_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<>(3);
                        statsMap.put("count", bucket.getDocCount());
                        ParsedAvg avg_time = bucket.getAggregations().get("avg_time");
                        statsMap.put("time", avg_time.getValue());
                        statsMap.put("apiName", bucket.getKeyAsString());
                        apis.add(statsMap);
                    }
                }
            } else {
                // The bool query was handed to sourceBuilder by reference earlier, so this added
                // clause still reaches the request.
                boolQueryBuilder.must(QueryBuilders.termsQuery(SIGNATURE_KEYWORD, new String[]{apiName}));
                // Returns up to 2000 matching call documents in default order.
                sourceBuilder.size(AGG_QUERY_SIZE);
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                SearchHit[] hits = searchResponse.getHits().getHits();
                for (SearchHit hit : hits) {
                    apis.add(hit.getSourceAsMap());
                }
            }
            topoData.put("data", apis);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    @Override
    public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
        // Links each source-service instance to the instances of one component type. On any
        // exception, only the nodes and edges gathered so far are returned.
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termsQuery("srcService" + ".keyword", new String[]{source}));
            boolQueryBuilder.must(QueryBuilders.termsQuery("destComponent" + ".keyword", new String[]{type}));

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // src 应用实例
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field("srcServiceInstanceId" + ".keyword")
                    .size(AGG_QUERY_SIZE);
            // dest组件实例
            TermsAggregationBuilder componentBuilder2 = AggregationBuilders.terms("destInstances")
                    .field("descService" + ".keyword")
                    .size(AGG_QUERY_SIZE);

            componentBuilder2.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(componentBuilder2);
            sourceBuilder.aggregation(componentBuilder);
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));

            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            Aggregations aggregations = searchResponse.getAggregations();
            // 存放所有的cloud，组件实例
            Set<Map<String, Object>> nodes = new HashSet<>(32);
            // 关系
            Set<Map<String, Object>> edges = new HashSet<>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            Map<String, Object> node;
            // Initial value only. Every destination bucket overwrites it before use.
            String componentId = type + target;
            if (null != aggregations) {
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                boolean added = false;
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    // src
                    String key = bucket.getKeyAsString();
                    node = new HashMap<>(8);
                    node.put(ID, key);
                    node.put("node_type", CLOUD);
                    if (isUserNodeForTopo(key)) {
                        node.put("label", key);
                    } else {
                        node.put("label", INSTANCE_PLACEHOLDER + "\n" + key);
                    }
                    nodes.add(node);
                    Aggregations destInstancesAgg = bucket.getAggregations();
                    Terms destInstancesTerms = destInstancesAgg.get("destInstances");
                    for (Terms.Bucket bucketDest : destInstancesTerms.getBuckets()) {
                        componentId = bucketDest.getKeyAsString();
                        ParsedAvg avg_time = bucketDest.getAggregations().get("avg_time");

                        double value = avg_time.getValue();
                        Map<String, Object> edge = new HashMap<>(8);
                        edge.put("source", key);
                        edge.put("target", componentId);
                        edge.put("edge_type", type);
                        edge.put("level", 4);
                        edge.put("avg_time", value);
                        String tipCost;
                        // The strict comparison means exactly 1000 µs is shown as "1000.0μs",
                        // unlike queryTopoServiceInstances where it becomes "1.0ms".
                        if (value > 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";

                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }
                        edge.put("label", "Cost:" + tipCost);
                        edge.put("tipCalls", bucketDest.getDocCount());
                        edge.put("tipCost", tipCost);
                        edges.add(edge);
                        // added stays false in this method, so a component node is created for
                        // every edge. Duplicate maps with equal content collapse in the HashSet.
                        if (!added) {
                            node = new HashMap<>(8);
                            node.put(ID, componentId);
                            node.put("label", componentId);
                            node.put("node_type", type);
                            nodes.add(node);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        }
        return topoData;
    }

    @Override
    public JSONObject queryComponentInvoker(Date from, Date to, String source,
                                            String target, String type, String apiName) {
        // Reads span documents rather than topology documents. It filters by the source instance
        // id and the component type and target recorded under tags.topology.
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // Filters on the span's timestamp_millis field, with the Date arguments' epoch
            // milliseconds as bounds.
            boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp_millis").gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termQuery("instanceId" + ".keyword", source));
            boolQueryBuilder.must(
                    QueryBuilders.termQuery("tags" + ".topology.destComponent" + ".keyword", type));
            boolQueryBuilder.must(
                    QueryBuilders.termQuery("tags" + ".topology.descService" + ".keyword", target));
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, System.getProperty(Constant.SWORD_INDEX_PRE, Constant.SWORD_SPAN_DATA)));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            List<Map<String, Object>> apis = new ArrayList<>(32);
            // With no apiName, calls are grouped by serviceName and then by span name, each pair
            // with its average duration. The reported key is "serviceName#name".
            if (StringUtils.isEmpty(apiName)) {
                TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("type_signature")
                        .field("serviceName" + ".keyword")
                        .size(AGG_QUERY_SIZE);
                TermsAggregationBuilder name_signature =
                        AggregationBuilders.terms("name_signature").field("name.keyword").size(AGG_QUERY_SIZE);
                name_signature.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION));
                componentBuilder.subAggregation(name_signature);
                sourceBuilder.aggregation(componentBuilder);

                sourceBuilder.size(0);
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                Aggregations aggregations = searchResponse.getAggregations();
                if (null != aggregations) {
                    Terms type_signature = aggregations.get("type_signature");
                    for (Terms.Bucket bucket : type_signature.getBuckets()) {
                        String typeName = bucket.getKeyAsString();
                        Terms name_agg = bucket.getAggregations().get("name_signature");
                        for (Terms.Bucket aggBucket : name_agg.getBuckets()) {
                            String methodName = aggBucket.getKeyAsString();
                            Map<String, Object> statsMap = new HashMap<>(3);
                            statsMap.put("count", aggBucket.getDocCount());
                            ParsedAvg avg_time = aggBucket.getAggregations().get("avg_time");
                            statsMap.put("time", avg_time.getValue());
                            statsMap.put("apiName", typeName + "#" + methodName);
                            apis.add(statsMap);
                        }
                    }
                }
            } else {
                // apiName must have the "serviceName#name" form. Without a "#", strings[1] throws,
                // and the catch returns an empty data list.
                String[] strings = apiName.split("#");
                boolQueryBuilder.must(QueryBuilders.termQuery("serviceName" + ".keyword", strings[0]));
                boolQueryBuilder.must(QueryBuilders.termQuery("name.keyword", strings[1]));
                sourceBuilder.size(AGG_QUERY_SIZE);
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                SearchHit[] hits = searchResponse.getHits().getHits();
                for (SearchHit hit : hits) {
                    Map<String, Object> apiData = new HashMap<>(8);
                    Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                    apiData.put("traceId", sourceAsMap.get("traceId"));
                    apiData.put(COLLECTION_TIME, sourceAsMap.get("timestamp_millis"));
                    Map<String, Object> tags = (Map<String, Object>) sourceAsMap.get("tags");
                    // The cloud entry takes the tags.appId value. srcIp and destIp echo the
                    // method's source and target arguments.
                    apiData.put(CLOUD, tags.get(APP_ID));
                    apiData.put("srcIp", source);
                    apiData.put("destIp", target);
                    apiData.put(DURATION_MICROS, sourceAsMap.get(DURATION));
                    apis.add(apiData);
                }
            }
            topoData.put("data", apis);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    /**
     * 查询组件拓扑
     */
    private JSONObject queryComponent(Date from, Date to) {
        // Builds service-to-component edges for the whole time range from the TOPOLOGY_PRE
        // indices. Service and component nodes share exsitNodes, so each id is emitted once.
        JSONObject ret = new JSONObject();
        Set<String> exsitNodes = new HashSet<>(10);
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Groups by source service, then by destComponent, with average time, protocol and
            // component instances per group, and the service's own instances alongside.
            TermsAggregationBuilder srcService = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field("srcService" + ".keyword")
                    .size(AGG_QUERY_SIZE);
            TermsAggregationBuilder
                    componentBuilder =
                    AggregationBuilders.terms(AGG_DESC_SERVICE).field("destComponent" + ".keyword").size(
                            AGG_QUERY_SIZE);
            componentBuilder.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(AggregationBuilders.terms("protocol")
                    .field("protocol.keyword").size(AGG_QUERY_SIZE));
            componentBuilder.subAggregation(AggregationBuilders.terms("componentInstances")
                    .field("descService" + ".keyword").size(AGG_QUERY_SIZE));
            srcService.subAggregation(componentBuilder);
            srcService.subAggregation(AggregationBuilders.terms("srcServiceInstances")
                    .field("srcServiceInstanceId" + ".keyword").size(AGG_QUERY_SIZE));
            sourceBuilder.aggregation(srcService);
            // add boolQueryBuilder to query
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(
                    true, true, false, false));
            // The elapsed time of the search is logged at info level.
            long start = System.currentTimeMillis();
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            logger.info("Topo component es used time={}", System.currentTimeMillis() - start);
            Aggregations aggregations = searchResponse.getAggregations();
            // 存放所有的cloud，组件实例
            Set<Map<String, Object>> nodes = new HashSet<>(32);
            // 关系
            Set<Map<String, Object>> edges = new HashSet<>(32);
            ret.put("nodes", nodes);
            ret.put("edges", edges);
            if (null != aggregations) {
                // src
                Terms srcServiceBucket = aggregations.get(AGG_SRC_SERVICE);
                for (Terms.Bucket bucket : srcServiceBucket.getBuckets()) {

                    String serviceKey = bucket.getKeyAsString();
                    Terms descServiceBucket = bucket.getAggregations().get(AGG_DESC_SERVICE);
                    Terms srcServiceInstBucket = bucket.getAggregations().get("srcServiceInstances");
                    Map<String, Object> node = new HashMap<>(8);
                    // A service already recorded, for example as a component, is skipped together
                    // with all its component edges.
                    if (!exsitNodes.contains(serviceKey)) {
                        node.put(ID, serviceKey);

                        if(isUserNodeForTopo(serviceKey)) {
                            node.put("label", serviceKey );
                            // User entry nodes are skipped before anything is added. They produce
                            // no node and no edges and are not recorded in exsitNodes.
                            continue;
                        }
                        node.put("label", srcServiceInstBucket.getBuckets().size() + NODE_PLACEHOLDER + "\n" + serviceKey);
                        node.put("node_type", CLOUD);
                        List<String> instances = new ArrayList<>(10);
                        for (Terms.Bucket bucketInstance : srcServiceInstBucket.getBuckets()) {
                            instances.add(bucketInstance.getKeyAsString());
                        }
                        node.put("instances", instances);

                        // descService相关信息，主要对应组件实例
                        for (Terms.Bucket bucketComponent : descServiceBucket.getBuckets()) {
                            HashMap componentNode = new HashMap<>(8);
                            String componentKey = bucketComponent.getKeyAsString();
                            long componentCount = bucketComponent.getDocCount();
                            ParsedAvg avg_time = bucketComponent.getAggregations().get("avg_time");
                            double value = avg_time.getValue();
                            if (!exsitNodes.contains(componentKey)) {
                                componentNode.put(ID, componentKey);
                                componentNode.put("label", componentKey);
                                // 实例
                                List<String> instances2 = new ArrayList<>(10);
                                Terms descServiceInstanceBucket =
                                        bucketComponent.getAggregations().get("componentInstances");
                                Terms protocolBucket = bucketComponent.getAggregations().get("protocol");
                                String protocol = protocolBucket.getBuckets().get(0).getKeyAsString();
                                componentNode.put("protocol", protocol);
                                for (Terms.Bucket bucketComponentInst : descServiceInstanceBucket.getBuckets()) {
                                    String key = bucketComponentInst.getKeyAsString().replace("redis:", "");
                                    key = key.replace("/", "");
                                    instances2.add(key);
                                }
                                componentNode.put("instances", instances2);
                                componentNode.put("node_type", componentKey);
                                exsitNodes.add(componentKey);
                                nodes.add(componentNode);
                            }
                            String tipCost;
                            // Values strictly above 1000 µs are shown in ms with two decimals, so
                            // 1500.0 gives "1.5ms". Otherwise the value is shown in µs.
                            if (value > 1000) {
                                BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                                tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";
                            } else {
                                BigDecimal bigDecimal = BigDecimal.valueOf(value);
                                tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                            }

                            Map<String, Object> edge = new HashMap<>(8);
                            edge.put("source", serviceKey);
                            edge.put("target", componentKey);
                            edge.put("level", 3);
                            edge.put("edge_type", componentKey);
                            edge.put("avg_time", value);
                            edge.put("label", "Cost:" + tipCost);
                            edge.put("tipCalls", componentCount);
                            edge.put("tipCost", tipCost);
                            edges.add(edge);
                        }
                        exsitNodes.add(serviceKey);
                        nodes.add(node);
                    }
                }
                // existNodes is set only when aggregations are present.
                ret.put("existNodes", exsitNodes);
            }
        } catch (Exception e) {
            // Logged without the exception, and the partially built result is returned.
            logger.error("query component topo error");
        }
        return ret;
    }

    /**
     * Counts cluster nodes per appName. Each value of the node map is a JSON string cast to a map
     * with JSONUtils.
     */
    public Map<String, Integer> getAppNameStat() {
        Map<String, Integer> appNamesCounts = new ConcurrentHashMap<>(8);
        try {
            Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                Map<String, String> serviceInfo = (Map<String, String>) JSONUtils.cast(entry.getValue(), Map.class, true);
                String appName = serviceInfo.get("appName");
                // A node whose JSON has no appName passes null to ConcurrentHashMap, which throws.
                // The catch then returns the counts gathered so far.
                if (appNamesCounts.containsKey(appName)) {
                    int count = appNamesCounts.get(appName);
                    count++;
                    appNamesCounts.put(appName, count);
                } else {
                    appNamesCounts.put(appName, 1);
                }
            }
        } catch (Exception e) {
            logger.error("get nodes error from zookeeper", e);
        }
        return appNamesCounts;
    }

    /**
     * Returns the keys of the cluster node map, or an empty list if reading the map fails.
     */
    public List<String> activeNodesJson() {
        List<String> nodeList = new ArrayList<>(10);
        try {
            Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                nodeList.add(entry.getKey());
            }
        } catch (Exception e) {
            logger.error("get nodes error from zookeeper", e);
        }
        return nodeList;
    }
}
