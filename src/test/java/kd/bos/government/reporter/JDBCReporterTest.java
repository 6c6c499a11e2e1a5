/*
 * Feeds batches of API metadata to the registered DB reporter and polls the table until the flush
 * shows, then checks the counts. New signatures are inserted, repeated ones are updated, and other
 * object types are ignored. A missing app id is stored as a single space.
 */
package kd.bos.government.reporter;

import static kd.bos.government.TestHost.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.TestHost;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.apicall.APIMetaData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * API metadata through the registered DB reporter: each batch of 1000 is flushed by the manager's
 * thread within its 30 s sleep.
 */
class JDBCReporterTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * The first column of the first row, or null for an empty result.
     */
    private static String query(String sql) throws Exception {
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig());
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    /**
     * Polls up to 90 times, 1 s apart. It never fails by itself; the assertion after it does.
     */
    private static void await(String sql, String expected) throws Exception {
        for (int i = 0; i < 90 && !expected.equals(query(sql)); i++) {
            Thread.sleep(1000);
        }
    }

    /**
     * 999 metadata objects with an app id, one without, and one APICallData, so 1001 objects of
     * which 1000 are APIMetaData.
     */
    private static List<GovernPoJo> batch(String type) {
        List<GovernPoJo> objects = new ArrayList<>();
        for (int i = 0; i < 999; i++) {
            objects.add(new APIMetaData(fields("appId", "app", "signature", "/m/" + i, "type", type)));
        }
        objects.add(new APIMetaData(fields("signature", "/m/null", "type", type)));
        objects.add(new APICallData(fields("signature", "/m/call")));
        return objects;
    }

    @Test
    void newSignaturesAreInsertedAndRepeatedOnesUpdated() throws Exception {
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig())) {
            connection.createStatement().execute("insert into t_monitor_api_metadata values (1, 'gov', '', '/m/old', 'http', now(), ' ')");
        }
        StorageReporterRegister.getDbImpl().reporter(batch("http"));
        // 999 new signatures, "/m/null" and the existing "/m/old" make 1001. "/m/call" would also
        // match the pattern, so the APICallData is not stored.
        await("select count(*) from t_monitor_api_metadata where fapiname like '/m/%'", "1001");
        assertEquals("1001", query("select count(*) from t_monitor_api_metadata where fapiname like '/m/%'"));
        // A missing app id is stored as a single space.
        assertEquals(" ", query("select fappid from t_monitor_api_metadata where fapiname = '/m/null'"));
        assertEquals(" ", query("select fappid from t_monitor_api_metadata where fapiname = '/m/old'"));

        StorageReporterRegister.getDbImpl().reporter(batch("rpc"));
        // The same 1000 signatures come again as "rpc" and update their rows. The count of "/m/%"
        // rows stays 1001, and "/m/old" is not in the batch, so it keeps "http".
        await("select count(*) from t_monitor_api_metadata where ftype = 'rpc'", "1000");
        assertEquals("1000", query("select count(*) from t_monitor_api_metadata where ftype = 'rpc'"));
        assertEquals("1001", query("select count(*) from t_monitor_api_metadata where fapiname like '/m/%'"));
    }
}
