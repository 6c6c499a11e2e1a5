/*
 * Runs each Statement method against t_monitor_govern_config. The upsert helper fills all four
 * request parts for one key, and each call picks its own part. One test traces a sequence of
 * inserts, upserts, batches, updates and deletes through the row count and values. The other
 * checks that an SQL failure surfaces as a KDException.
 */
package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.TestHost;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each statement kind on the govern config table that TableInit made.
 */
class DBStatementTest {

    /**
     * Shared by both tests; only eachStatementKind changes the table.
     */
    private static final Statement statement = MetadataFactory.getStatement();

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    /**
     * The five insert values follow the table's column order: id, cluster "gov", key, value and
     * update time. The id is used only when the insert part runs.
     */
    private static DBRequest upsert(long id, String key, String value) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_govern_config where fgovkey = ?", List.of(key)));
        request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_govern_config values(?,?,?,?,?)",
                List.of(id, "gov", key, value, LocalDateTime.now())));
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_govern_config set fgovvalue = ? where fgovkey = ?",
                List.of(value, key)));
        request.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_govern_config where fgovkey = ?", List.of(key)));
        return request;
    }

    /**
     * Up to 10 rows of the "gov" cluster, ordered by fid. The upper-case column names still
     * resolve through Row's lower-casing.
     */
    private static List<Result> rows() {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(
                "select top 10,0 FID, FGOVKEY, FGOVVALUE, FUPDATETIME from t_monitor_govern_config where fclustername = ? order by fid", List.of("gov")));
        return statement.executeQuery(request);
    }

    /**
     * getTotalRows takes the table name as the only parameter of a query part with null SQL.
     */
    private static int total() {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(null, List.of("t_monitor_govern_config")));
        return statement.getTotalRows(request);
    }

    @Test
    void eachStatementKind() {
        DBRequest all = new DBRequest();
        // Empties the table first, so the counts below start from zero.
        all.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_govern_config", null));
        statement.executeDelete(all);

        // Key k1 is absent, so row 1 is inserted with v1.
        assertEquals(1, statement.executeInsert(upsert(1, "k1", "v1")));
        // Key k1 now exists, so execute updates row 1 to v2 and never uses id 2. Key k3 is absent,
        // so id 3 is inserted.
        assertTrue(statement.execute(upsert(2, "k1", "v2")));
        assertTrue(statement.execute(upsert(3, "k3", "v3")));
        assertEquals(2, total());
        List<Result> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(1L, rows.get(0).getLong("FID"));
        // fid 3 comes back as text "3", which Double.parseDouble reads as 3.0.
        assertEquals(3.0, rows.get(1).getDouble("fid"));
        assertEquals("v2", rows.get(0).getString("FGOVVALUE"));
        assertNotNull(rows.get(1).getDate("fupdatetime"));

        // Batched updates report rows changed per request: k9 matches nothing (0), and k3 becomes
        // v4 (1). The ids of 0 never reach the insert part.
        assertArrayEquals(new int[]{0, 1}, statement.executeUpdateBatch(List.<Request>of(upsert(0, "k9", "x"), upsert(0, "k3", "v4"))));
        assertArrayEquals(new int[]{1, 1}, statement.executeInsertBatch(List.<Request>of(upsert(4, "k4", "v"), upsert(5, "k5", "v"))));
        // Empty batches give empty arrays rather than an error.
        assertArrayEquals(new int[0], statement.executeUpdateBatch(List.of()));
        assertArrayEquals(new int[0], statement.executeInsertBatch(List.of()));
        assertEquals(1, statement.executeUpdate(upsert(0, "k4", "v6")));
        // Rows 1, 3, 4 and 5; the update of k4 added none.
        assertEquals(4, total());
        assertEquals(1, statement.executeDelete(upsert(0, "k5", "v")));
        // After deleting k5, rows 1, 3 and 4 remain in fid order with values v2, v4 and v6.
        assertEquals(List.of("v2", "v4", "v6"), rows().stream().map(row -> row.getString("fgovvalue")).toList());
    }

    @Test
    void aFailingStatementSurfacesWithTheSqlErrorCode() {
        DBRequest request = new DBRequest();
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_no_such_table set fid = ?", List.of(1)));
        KDException e = assertThrows(KDException.class, () -> statement.executeUpdate(request));
        // The error code is compared by identity with BosErrorCode.sQL.
        assertSame(BosErrorCode.sQL, e.getErrorCode());
    }
}
