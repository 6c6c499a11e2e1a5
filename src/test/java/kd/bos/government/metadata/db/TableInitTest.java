/*
 * Runs TableInit.initMonitorTable three times on a freshly created database: a first run, a run
 * after damage, and a run blocked by another lock holder. It counts tables, keys, seed rows,
 * indexes and columns with plain SQL, checking that a second run restores dropped columns and seed
 * rows without duplicating anything. A run that cannot take the distributed lock returns false and
 * creates nothing.
 */
package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.dlock.DLock;
import kd.bos.government.TestHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Table set-up on an empty database of its own.
 */
class TableInitTest {

    /**
     * A database of its own, so the shared test database's tables do not affect the counts.
     */
    private static final String DATABASE = "gov_monitor_init";
    private static DBConfig config;

    @BeforeAll
    static void emptyDatabase() throws Exception {
        TestHost.start();
        // Connects to the "postgres" database, since a database cannot be dropped while connected
        // to it. WITH (FORCE) ends any other sessions on it first.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + DATABASE);
        }
        config = TestHost.dbConfig(DATABASE, 5432, false);
        // getDBConnection uses the password as given, so the encoded one from dbConfig is replaced
        // with plain text.
        config.setPassword("postgres");
    }

    /**
     * Reads the first column of the first row; every query passed in returns exactly one row.
     */
    private static long count(String sql) throws Exception {
        try (Connection connection = DBHelper.getDBConnection(config);
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection connection = DBHelper.getDBConnection(config)) {
            connection.createStatement().execute(sql);
        }
    }

    @Test
    void createsEveryTableOnceThenUpgradesAndWaitsForTheLock() throws Exception {
        String tables = "select count(*) from information_schema.tables where table_schema = current_schema()";
        String primaryKeys = "select count(*) from information_schema.table_constraints where constraint_type = 'PRIMARY KEY'"
                + " and table_schema = current_schema()";
        String scenes = "select count(*) from t_monitor_ratelimiter_scene";
        // The first run creates 27 tables, each with a primary key, 5 rate-limiter scenes, the
        // default cage rows and 13 "idx_" indexes.
        assertTrue(TableInit.initMonitorTable(config));
        assertEquals(27, count(tables));
        assertEquals(27, count(primaryKeys));
        assertEquals(5, count(scenes));
        assertEquals(1, count("select count(*) from t_monitor_cage_switch where fkey = 'cageSwitch' and fvalue = 'OFF'"));
        assertEquals(1, count("select count(*) from t_monitor_cage_quota where ftenantid = 'default' and fquota = '80'"));
        assertEquals(13, count("select count(*) from pg_indexes where indexname like 'idx_%' and schemaname = current_schema()"));

        // Removes two columns and one seeded scene, so the second run has something to restore.
        execute("ALTER TABLE t_monitor_api_metadata DROP COLUMN fdesc");
        execute("ALTER TABLE t_monitor_config DROP COLUMN fisshow");
        execute("DELETE FROM t_monitor_ratelimiter_scene WHERE fscene_code = 'BaoBiaoChaXun'");
        assertTrue(TableInit.initMonitorTable(config));
        assertEquals(27, count(tables));
        assertEquals(5, count(scenes));
        // Both dropped columns are back, the scene count is 5 again and no table is added.
        assertEquals(2, count("select count(*) from information_schema.columns where table_schema = current_schema()"
                + " and (table_name, column_name) in (('t_monitor_api_metadata', 'fdesc'), ('t_monitor_config', 'fisshow'))"));
        // After the upgrade run, fdescription is 600 characters long.
        assertEquals(600, count("select character_maximum_length from information_schema.columns where table_schema = current_schema()"
                + " and table_name = 't_monitor_oplog' and column_name = 'fdescription'"));

        execute("DROP TABLE t_monitor_widgets");
        // Holds the same lock path that initMonitorTable uses, as another node would.
        DLock other = DLock.create("/dlock/monitor/tableInit/initMonitorTable");
        assertTrue(other.tryLock());
        try {
            // With the lock taken, the call returns false without waiting for it, and the dropped
            // table stays missing.
            assertFalse(TableInit.initMonitorTable(config));
            assertEquals(26, count(tables));
        } finally {
            other.unlock();
        }
        // Once the lock is released, the run recreates the dropped table.
        assertTrue(TableInit.initMonitorTable(config));
        assertEquals(27, count(tables));
    }
}
