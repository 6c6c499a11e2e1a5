package kd.bos.government;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

import host.LocalServers;

/**
 * Starts the local servers and, once, the module's service, as the platform would.
 */
public class TestHost {

    public static final String DATABASE = "gov_monitor_test";

    /**
     * Guards TableInit so it runs once per JVM. The synchronized start keeps two test classes from
     * both running it.
     */
    private static boolean tables;

    public static synchronized void start() throws Exception {
        LocalServers.start(DATABASE);
        if (!tables) {
            TableInit.initMonitorTable(DBHelper.getDbConfig());
            tables = true;
        }
        // A registered ES reporter means a service already started in this JVM, so it is started
        // at most once across test classes.
        if (StorageReporterRegister.getEsImpl() == null) {
            new StorageReporterService().start();
        }
    }

    /**
     * Today at the given hour, in ms: each test class writes its documents at hours of its own, so
     * the views of one do not see the documents of another.
     */
    public static long hour(int hour) {
        // hour(3) is 03:00 today in the system zone, in epoch ms. A change of zone moves every
        // hour.
        return java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).plusHours(hour).toInstant().toEpochMilli();
    }

    /**
     * The monitor DB settings as the platform stores them in ZooKeeper, with the password encoded.
     */
    public static DBConfig dbConfig(String database, int port, boolean isModify) {
        DBConfig config = new DBConfig();
        config.setEnumDbType(DBType.PostgreSQL);
        config.setIp("127.0.0.1");
        config.setPort(port);
        config.setDbName(database);
        config.setUserName("postgres");
        // Encoded as the platform stores it. A caller passing this straight to
        // DBHelper.getDBConnection must set the plain password first.
        config.setPassword(Encrypters.encode("postgres"));
        config.setIsModify(isModify);
        return config;
    }

    public static void storeDbConfig(DBConfig config) throws Exception {
        ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("gov.zk.url", DBHelper.getRootPath(), "dbConfig",
                JSON.toJSONString(config));
        // Drops the cached config so the next getDbConfig reads the node just written.
        DBHelper.clearCache();
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * The hits of the query in the index once there are at least count of them, waiting up to 15 s
     * for the bulk processor.
     */
    public static List<SearchHit> await(String index, QueryBuilder query, int count) throws InterruptedException {
        List<SearchHit> hits = new ArrayList<>();
        // 150 tries of 100 ms is the 15 s wait. Fewer than count hits are returned on timeout, so
        // callers must assert the size.
        for (int i = 0; i < 150 && hits.size() < count; i++) {
            Thread.sleep(100);
            if (LocalServers.elasticsearch.indexExists(index)) {
                // Makes documents the bulk processor has indexed visible to the search.
                LocalServers.elasticsearch.refresh();
                // At most 1000 hits are read, so a count above 1000 can never be met.
                hits = List.of(LocalServers.elasticsearch.client().prepareSearch(index).setQuery(query).setSize(1000)
                        .get().getHits().getHits());
            }
        }
        return hits;
    }

    /**
     * The documents of the test, by their "test" field.
     */
    public static List<SearchHit> await(String index, String test, int count) throws InterruptedException {
        // A term query on the keyword field matches the exact value, not analysed text.
        return await(index, QueryBuilders.termQuery("test.keyword", test), count);
    }

    public static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        // Pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
        // LinkedHashMap keeps the given order.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
