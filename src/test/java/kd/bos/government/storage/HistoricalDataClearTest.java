/*
 * Exercises the parts of the daily history clearing against the local Elasticsearch and database.
 * It drops dated indices older than the retention of their type, deletes old API metadata and
 * log-rule rows in capped batches, and checks that the DB storage holds nothing and answers its
 * queries empty. Fixtures are built inside each test from today's date, after TestHost.start() has
 * run once.
 */
package kd.bos.government.storage;

import static kd.bos.government.TestHost.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.government.TestHost;
import kd.bos.government.logrule.LogRuleHistoricalDataClean;
import kd.bos.government.metadata.api.ApiMetadataHistoricalDataClean;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.storage.impl.NoOutStorage;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.LocalServers;

/**
 * The pieces of the daily history clearing.
 */
class HistoricalDataClearTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * ISO yyyy-MM-dd text as LocalDate.toString gives it, which is the suffix form of the dated
     * indices.
     */
    private static String daysAgo(int days) {
        return LocalDate.now().minusDays(days).toString();
    }

    @Test
    void oldIndicesGoByTheRetentionOfTheirType() throws Exception {
        // Writes one document under the extension prefix. The expectations below want its
        // 3-day-old index deleted and today's index, awaited until the document is searchable,
        // kept.
        StorageReporterRegister.getEsImpl().reporter(new ExtensionGovernPoJo("gov-clear-ext-", fields("a", 1)));
        List<String> deleted = new ArrayList<>(List.of("gov-servicerelation-" + daysAgo(3), "gov-armorlinkdata-" + daysAgo(10),
                "gov-eventdata-" + daysAgo(20), "gov-clear-ext-" + daysAgo(3)));
        // Every metrics index from 2 through 33 days back is expected to be removed.
        for (int days = 2; days < 34; days++) {
            deleted.add("gov-metrics-" + daysAgo(days));
        }
        // Ages that must survive bracket each type's retention against the deleted list. Service
        // relation is kept at 0 days and gone at 3. Armor link is kept at 3 and gone at 10. Event
        // data is kept at 10 and gone at 20. The undated latest index is never removed.
        List<String> kept = List.of("gov-servicerelation-" + daysAgo(0), "gov-armorlinkdata-" + daysAgo(3),
                "gov-eventdata-" + daysAgo(10), "gov-servicerelation-latest", "gov-clear-ext-" + daysAgo(0));
        TestHost.await("gov-clear-ext-" + daysAgo(0), QueryBuilders.matchAllQuery(), 1);
        List<String> all = new ArrayList<>(deleted);
        all.addAll(kept);
        // Creates an empty index only where the name is absent, so today's extension index keeps
        // its document.
        for (String index : all) {
            if (!LocalServers.elasticsearch.indexExists(index)) {
                LocalServers.elasticsearch.createIndex(index, builder -> builder);
            }
        }
        StorageFactory.getStorage(StorageType.ELASTICSEARCH).clearHistoryData(1);
        for (String index : deleted) {
            assertTrue(!LocalServers.elasticsearch.indexExists(index), index);
        }
        for (String index : kept) {
            assertTrue(LocalServers.elasticsearch.indexExists(index), index);
        }
    }

    /**
     * Batch-inserts the given number of rows. Placeholder 1 is an id from System.nanoTime(), and
     * placeholder 2 is the update time shared by the batch.
     */
    private static void insert(String sql, int rows, LocalDateTime updated) throws Exception {
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < rows; i++) {
                statement.setLong(1, System.nanoTime());
                statement.setTimestamp(2, Timestamp.valueOf(updated));
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Runs a single-value query and returns the first column of its first row.
     */
    private static long count(String sql) throws Exception {
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig());
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    @Test
    void oldDbRowsGoAtMost2000ACall() throws Exception {
        // There are 2005 rows three months old and 3 rows one month old. The first clear removes
        // 2000 old rows, leaving 5 + 3 = 8. The second removes the remaining 5, leaving the 3
        // recent rows. This shows both the 2000-row cap per call and that one-month-old rows stay.
        String api = "insert into t_monitor_api_metadata values (?, 'gov', 'app', '/clear', 'http', ?, ' ')";
        insert(api, 2005, LocalDateTime.now().minusMonths(3));
        insert(api, 3, LocalDateTime.now().minusMonths(1));
        ApiMetadataHistoricalDataClean.clear();
        assertEquals(8, count("select count(*) from t_monitor_api_metadata where fapiname = '/clear'"));
        ApiMetadataHistoricalDataClean.clear();
        assertEquals(3, count("select count(*) from t_monitor_api_metadata where fapiname = '/clear'"));

        // Log rules: two rows two months old and one row three days old. A single clear leaves
        // only the recent one.
        String rule = "insert into t_monitor_log_rule_config values (?, 'gov', 'rule', 'v', 'on', 'done', 'u', now(), ?)";
        insert(rule, 2, LocalDateTime.now().minusMonths(2));
        insert(rule, 1, LocalDateTime.now().minusDays(3));
        LogRuleHistoricalDataClean.clear();
        assertEquals(1, count("select count(*) from t_monitor_log_rule_config where frulename = 'rule'"));
    }

    @Test
    void theDbStorageKeepsNothingAndAnswersEmpty() {
        // For DB storage the factory gives a NoOutStorage. Clearing must not throw, and every
        // query answers empty, or null for queryTopo, even over the whole time range.
        Storage storage = StorageFactory.getStorage(StorageType.DB);
        assertTrue(storage instanceof NoOutStorage);
        storage.clearHistoryData(1);
        assertTrue(storage.queryTopology(new Date(0), new Date(), null).isEmpty());
        assertTrue(storage.apiCallStats(new Date(0), new Date(), null, null).isEmpty());
        assertTrue(storage.traceList(new Date(0), new Date(), null).isEmpty());
        assertNull(storage.queryTopo(new Date(0), new Date(), null, null, "0"));
        assertTrue(storage.queryTenantMetrics(null).isEmpty());
    }
}
