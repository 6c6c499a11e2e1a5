/*
 * Runs a scrolled Elasticsearch search over the indices derived from a date range and an index
 * prefix, and turns each hit's source into a map of strings. The rows go page by page to a
 * caller-supplied consumer until maxSize rows have been delivered or the hits run out. Every input
 * comes from the SearcherCondition, and requests go through the esClient inherited from
 * HighLevelAccessClient. After the loop the scroll context is released with a clear-scroll
 * request.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageExtensionSearcher;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ExtensionHighLevelAccessClient extends HighLevelAccessClient implements StorageExtensionSearcher {

    private static Log log = LogFactory.getLog(ExtensionHighLevelAccessClient.class);

    public ExtensionHighLevelAccessClient(ElasticsearchConfig elasticsearchConfig) {
        super(elasticsearchConfig);

    }

    @Override
    public void queryByScroll(SearcherCondition condition) {
        Date from = condition.getFrom();
        Date to = condition.getTo();
        String indexPre = condition.getIndexPre();
        String[] fields = condition.getFields();
        QueryBuilder where = condition.getWhere();
        String orderby = condition.getOrderby();
        int batch = condition.getBatch();
        int maxSize = condition.getMaxSize();
        Consumer<List<Map<String, String>>> consumer = condition.getConsumer();

        // A null field list or a single '*' means the whole source is copied into each row.
        boolean isAllField = fields == null || fields.length == 1 && "*".equals(fields[0]);
        String[] indices = ElasticsearchClient.getIndices(from, to, indexPre);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        // Batch sizes outside 100 to 5000 fall back to 2000: 50 and 6000 become 2000, while 100
        // and 5000 are kept.
        if (batch > 5000 || batch < 100) {
            batch = 2000;
        }
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Both bounds are inclusive and compared as epoch milliseconds on the timestamp field;
        // from and to must be non-null.
        boolQuery.filter(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()));
        if (where != null) {
            boolQuery.must(where);
        }
        builder.query(boolQuery).size(batch);

        // orderby is a comma-separated list of field or field:order items. For example,
        // timestamp:desc,id sorts by timestamp descending and then by id in the default order. An
        // item with more than one colon is skipped.
        if (orderby != null && orderby.length() > 0) {
            String[] items = orderby.split(",");
            for (String item : items) {
                String[] orderPair = item.split(":");
                if (orderPair.length == 2) {
                    builder.sort(orderPair[0], SortOrder.fromString(orderPair[1]));
                } else if (orderPair.length == 1) {
                    builder.sort(orderPair[0]);
                }
            }
        }

        // fields
        if (fields != null && !isAllField) {
            builder.fetchSource(fields, null);
        }

        // The 30-minute keep-alive is sent again with every scroll request, so it bounds the time
        // between two pages, not the whole run.
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(30L));
        // The options ignore unavailable indices and allow none to match, so days in the range
        // that have no index do not fail the search.
        SearchRequest req = new SearchRequest()
                .indices(indices)
                .indicesOptions(IndicesOptions.fromOptions(true, true, false, false))
                .scroll(scroll)
                .source(builder);
        SearchResponse sResponse = null;
        // On an IOException sResponse stays null, so only the final warning is logged and the
        // consumer is never called.
        try {
            sResponse = esClient.search(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("scrollRequest error", e);
        }
        if (sResponse != null && sResponse.getHits() != null) {
            String scrollId = sResponse.getScrollId();
            SearchHit[] hits = sResponse.getHits().getHits();

            // One list is reused for every page and cleared right after the consumer returns, so a
            // consumer must copy the rows if it keeps them.
            List<Map<String, String>> result = new ArrayList<>(4);

            AtomicInteger fetchSize = new AtomicInteger(0);
            // With maxSize 0 or less the loop never runs, but the scroll is still cleared below.
            while (hits != null && hits.length > 0 && fetchSize.get() < maxSize) {
                try (TraceSpan span = Tracer.create("queryByScroll.scrollPage2", "scrollPage")) {
                    // convert hits to rows
                    for (SearchHit hit : hits) {
                        Map<String, Object> source = hit.getSourceAsMap();
                        Map<String, String> row = new HashMap<>(4);
                        // Null source values are left out, so a row may lack some requested
                        // fields.
                        if (isAllField) {
                            source.forEach((k, v) -> {
                                if (v != null) {
                                    row.put(k, v.toString());
                                }
                            });
                        } else {
                            for (String field : fields) {
                                Object v = source.get(field);
                                if (v != null) {
                                    row.put(field, v.toString());
                                }
                            }
                        }
                        result.add(row);

                        // Reaching maxSize drops the rest of the page. For example, with batch
                        // 2000 and maxSize 2500 the second page delivers 500 rows; one more scroll
                        // page is still fetched, and then the loop condition ends it.
                        if (fetchSize.incrementAndGet() >= maxSize) {
                            break;
                        }
                    }
                    consumer.accept(result);
                    result.clear();

                    SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                    scrollRequest.scroll(scroll);
                    try {
                        // A failed scroll ends the loop; scrollId still holds the last good id, so
                        // that context is cleared below.
                        sResponse = esClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                    } catch (IOException e) {
                        sResponse = null;
                        log.error("scrollRequest error", e);
                    }
                    if (sResponse != null && sResponse.getHits() != null) {
                        // The id may change between responses, so the latest one is kept for the
                        // next request and for clearing.
                        scrollId = sResponse.getScrollId();
                        hits = sResponse.getHits().getHits();
                    } else {
                        log.warn("scrollRequest searchResponse or hits is null");
                        break;
                    }
                }
            }

            if (scrollId == null) {
                return;
            }

            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            clearScrollRequest.addScrollId(scrollId);
            ClearScrollResponse clearScrollResponse = null;
            try {
                // A failure to clear is only logged; the server discards the context itself when
                // the keep-alive runs out.
                clearScrollResponse = esClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (Exception e) {
                log.error("clearScroll error", e);
            }
            if (clearScrollResponse == null) {
                log.error("scrollRequest clearScrollResponse is null");
                return;
            }
            boolean succeeded = clearScrollResponse.isSucceeded();
            log.info("clearScrollResponse:" + succeeded);
        } else {
            log.warn("scrollRequest searchResponse or hits is null");
        }
    }
}
