/*
 * Tests how DBHelper finds the monitor database config: from ZooKeeper first, else from the MC
 * data service, which then writes it back. It decodes the password and caches the config only once
 * a connection test passes. The tests also cover its JDBC URL and primary-key query, and the
 * ZooKeeper address.
 */
package kd.bos.government.metadata.db;

import static kd.bos.government.TestHost.dbConfig;
import static kd.bos.government.TestHost.storeDbConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBType;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.GovZKFactory;
import kd.bos.government.TestHost;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBHelperTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Runs after each test, which may change the stored config or system properties. It rewrites
     * the working config on port 5432, and storeDbConfig also clears DBHelper's cache, so the next
     * test starts clean.
     */
    @AfterEach
    void restore() throws Exception {
        System.clearProperty("monitor.db.mcconf.switch");
        System.clearProperty("isDBConfigured");
        storeDbConfig(dbConfig(TestHost.DATABASE, 5432, false));
    }

    /**
     * The raw JSON that DBHelper left in the ZooKeeper node.
     */
    private static String zkValue() throws Exception {
        return ZooEventifyCenterFactory.getMessageCenter().getNodeValue("gov.zk.url", DBHelper.getRootPath(), "dbConfig");
    }

    @Test
    void configFromZooKeeperIsTestedDecodedAndCached() throws Exception {
        // Clearing the flag makes the next getDbConfig test the connection again, and that test
        // sets the flag back to "true".
        System.clearProperty("isDBConfigured");
        DBConfig config = DBHelper.getDbConfig();
        assertEquals("postgres", config.getPassword());
        assertEquals("true", System.getProperty("isDBConfigured"));
        assertTrue(DBHelper.dbIsConfigured());
        // A passing config is cached, so the same instance comes back.
        assertSame(config, DBHelper.getDbConfig());
        assertEquals("jdbc:ksql:PostgreSQL://127.0.0.1:5432/" + TestHost.DATABASE, DBHelper.getDbUrl(config));
        try (Connection connection = DBHelper.getDBConnection(config)) {
            assertTrue(connection.isValid(3));
        }
        DBHelper.clearCache();
        assertNotSame(config, DBHelper.getDbConfig());
    }

    @Test
    void aConfigThatCannotConnectIsReturnedButNotCached() throws Exception {
        // Port 1 has no listener, so the connection test fails.
        storeDbConfig(dbConfig(TestHost.DATABASE, 1, false));
        System.clearProperty("isDBConfigured");
        assertFalse(DBHelper.dbIsConfigured());
        DBConfig config = DBHelper.getDbConfig();
        assertEquals(1, config.getPort());
        // A failed config is returned but not cached, so each call builds a new object.
        assertNotSame(config, DBHelper.getDbConfig());
    }

    @Test
    void withoutZooKeeperTheConfigComesFromMcAndIsWrittenBack() throws Exception {
        // Version -1 deletes the node whatever its version, leaving ZooKeeper without a config.
        ZooEventifyCenterFactory.getMessageCenter().client("gov.zk.url").delete("/" + DBHelper.getRootPath() + "/dbConfig", -1);
        DBHelper.clearCache();
        // Stores the config through the MC reporter, the only source left for getDbConfig.
        StorageReporterRegister.getMcImpl().reporter(dbConfig(TestHost.DATABASE, 5432, false));
        DBConfig config = DBHelper.getDbConfig();
        assertEquals("postgres", config.getPassword());
        assertEquals(TestHost.DATABASE, JSON.parseObject(zkValue()).getString("dbName"));
    }

    @Test
    void withTheMcSwitchAModifiedConfigIsWrittenBackEncoded() throws Exception {
        System.setProperty("monitor.db.mcconf.switch", "true");
        storeDbConfig(dbConfig(TestHost.DATABASE, 5432, true));
        DBConfig config = DBHelper.getDbConfig();
        assertEquals("postgres", config.getPassword());
        DBConfig stored = JSON.parseObject(zkValue(), DBConfig.class);
        // The write-back clears the modified flag.
        assertFalse(stored.getIsModify());
        // dbConfig encodes "postgres", so this checks that the written-back password is encoded
        // again.
        assertEquals(dbConfig(null, 0, false).getPassword(), stored.getPassword());
        assertNotSame(config, DBHelper.getDbConfig());
    }

    @Test
    void primaryKeysQueryRunsOnTheDatabase() {
        DBRequest request = new DBRequest();
        // A null parameter list: the generated SQL for PostgreSQL takes no placeholders here.
        request.setQueryRequest(new DBRequest.QueryRequest(DBHelper.getPrimaryKeysQuerySql(DBType.PostgreSQL, "T_MONITOR_API_METADATA"), null));
        List<Result> keys = MetadataFactory.getStatement().executeQuery(request);
        assertEquals(1, keys.size());
        // One primary key, returned under the lower-case column "key_column".
        assertEquals("fid", keys.get(0).getString("key_column"));
    }

    @Test
    void zooKeeperAddressFromGovSettingElseConfigUrl() {
        // With gov.zk.url set it wins; with it cleared, configUrl is used.
        String govUrl = System.getProperty("gov.zk.url");
        assertEquals(govUrl, GovZKFactory.getZKUrl());
        System.setProperty("configUrl", "zk-of-config:2181");
        System.clearProperty("gov.zk.url");
        try {
            assertEquals("zk-of-config:2181", GovZKFactory.getZKUrl());
        } finally {
            System.setProperty("gov.zk.url", govUrl);
            // Both properties are restored to the gov.zk.url value, whatever configUrl held
            // before.
            System.setProperty("configUrl", govUrl);
        }
    }
}
