/*
 * Tests the Elasticsearch scroll search over daily indices. A one-time setup fills today's and
 * yesterday's indices under one prefix, and each test runs queryByScroll and checks the batches
 * its consumer receives. The first two tests share the search helper, which keeps group "a",
 * orders by seq descending and returns only seq. The third builds its own client and cuts its
 * connection partway through a search.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import static kd.bos.government.TestHost.await;
import static kd.bos.government.TestHost.fields;
import static kd.bos.government.TestHost.today;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.TestHost;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.LocalServers;

class ExtensionHighLevelAccessClientTest {

    private static final String PREFIX = "gov-scroll-";
    /**
     * The window runs from the start of yesterday (local zone) to one minute after NOW, so today's
     * documents stamped NOW - seq and yesterday's stamped FROM + seq both fall inside it.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final Date FROM = Date.from(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    private static final Date TO = new Date(NOW + 60_000);

    /**
     * Documents 0..119 reported today, 120..199 put straight into yesterday's index, every tenth in
     * group "b"; one more of group "a" today, but after the window.
     */
    @BeforeAll
    static void documents() throws Exception {
        TestHost.start();
        List<GovernPoJo> objects = new ArrayList<>();
        for (int seq = 0; seq < 120; seq++) {
            // Group "b" goes to seq 0, 10, ..., 110, which is 12 documents, so 108 of today's 120
            // are group "a".
            objects.add(new ExtensionGovernPoJo(PREFIX, fields("seq", seq, "group", seq % 10 == 0 ? "b" : "a", "timestamp", NOW - seq)));
        }
        // Stamped one millisecond past TO, so the time window drops it even though it is group
        // "a"; this is why the top row is 199, not 999.
        objects.add(new ExtensionGovernPoJo(PREFIX, fields("seq", 999, "group", "a", "timestamp", TO.getTime() + 1)));
        StorageReporterRegister.getEsImpl().reporter(objects);
        // The dated index name for yesterday, matching the PREFIX + today() index the reporter
        // writes to.
        String yesterday = PREFIX + new SimpleDateFormat("yyyy-MM-dd").format(FROM);
        for (int seq = 120; seq < 200; seq++) {
            // Inserted directly rather than through the reporter, so they land in yesterday's
            // index; 8 of these 80 are group "b", leaving 72 of group "a".
            LocalServers.elasticsearch.insert(yesterday, "doc", String.valueOf(seq), JSON.toJSONString(
                    fields("seq", seq, "group", seq % 10 == 0 ? "b" : "a", "timestamp", FROM.getTime() + seq)));
        }
        // Waits until every document is searchable before any test runs; the 121 here includes the
        // late seq 999.
        await(PREFIX + today(), QueryBuilders.matchAllQuery(), 121);
        await(yesterday, QueryBuilders.matchAllQuery(), 80);
    }

    private static List<List<Map<String, String>>> search(int batch, int maxSize) {
        List<List<Map<String, String>>> batches = new ArrayList<>();
        // Each batch is copied into batches as it arrives, so the caller sees the batches in
        // delivery order.
        StorageSearcherRegister.getEsImpl().queryByScroll(new SearcherCondition(PREFIX, FROM, TO, rows -> batches.add(new ArrayList<>(rows)))
                .where(QueryBuilders.termQuery("group.keyword", "a")).orderby("seq:desc").fields("seq").batch(batch).maxSize(maxSize));
        return batches;
    }

    @Test
    void readsTheDailyIndicesInBatchesUpToTheMaxSize() {
        List<List<Map<String, String>>> batches = search(100, 150);
        // The matches are 108 + 72 = 180, capped at 150, which gives one full batch of 100 and
        // then 50.
        assertEquals(2, batches.size());
        assertEquals(100, batches.get(0).size());
        assertEquals(50, batches.get(1).size());
        // 199 is the highest seq in the window and comes from yesterday's index, which shows both
        // days are read.
        assertEquals(Map.of("seq", "199"), batches.get(0).get(0));
        int last = Integer.MAX_VALUE;
        for (List<Map<String, String>> rows : batches) {
            for (Map<String, String> row : rows) {
                int seq = Integer.parseInt(row.get("seq"));
                // No group "b" row may appear, and seq must fall strictly across the batch
                // boundary as well as within a batch.
                assertFalse(seq % 10 == 0 || seq >= last, row.toString());
                last = seq;
            }
        }
    }

    @Test
    void aBatchOutOfRangeBecomes2000() {
        List<List<Map<String, String>>> batches = search(50, Integer.MAX_VALUE);
        assertEquals(1, batches.size());
        // All 180 matches arrive in one batch, so 50 was not used as the batch size.
        assertEquals(180, batches.get(0).size());
    }

    @Test
    void aFollowUpPageThatFailsEndsTheSearch() throws Exception {
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port with
        // no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ExtensionHighLevelAccessClient client = new ExtensionHighLevelAccessClient(new ElasticsearchConfig());
        List<Integer> batches = new ArrayList<>();
        try (RestHighLevelClient unreachable = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", closed)))) {
            client.queryByScroll(new SearcherCondition(PREFIX, FROM, TO, rows -> {
                batches.add(rows.size());
                // Swapping the client inside the consumer lets the first page succeed, then sends
                // the next scroll request to the closed port.
                client.esClient = unreachable;
            }).batch(100).maxSize(300));
        }
        // Only the first batch of 100 arrives, and queryByScroll returns without throwing, since
        // the test reaches this check.
        assertEquals(List.of(100), batches);
    }
}
