/*
 * Runs the `Statement` operations (row count, query, upsert, update, insert, batch insert and
 * update, delete) against a database reached over JDBC, with connection settings from `DBHelper`.
 * Each call casts its `Request` to `DBRequest`, picks the query, update, insert or delete part it
 * needs, and calls `DtsExcludeSyncContext.create()` before touching the database. It then opens
 * its own connection and prepared statement, binds the request's parameter list in order, and lets
 * try-with-resources close them. Every exception is logged and rethrown as a `KDException` with
 * `BosErrorCode.sQL`. `execute` is the only method that calls the others, so `execute` results in
 * two separate connections.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.util.CollectionUtils;

public class DBStatement implements Statement {
    private static Log logger = LogFactory.getLog(DBStatement.class);


    /**
     * Counts rows by building SQL text, not by binding parameters: the first element of the query
     * request's parameter list is appended after "from". For example, a list ["t_meta"] gives
     * "select count(1) total from t_meta". An empty list makes `get(0)` throw, which surfaces as a
     * `KDException`.
     */
    @Override
    public int getTotalRows(Request request) {
        try {
            DtsExcludeSyncContext.create();
            DBRequest dbRequest = (DBRequest) request;
            DBRequest.QueryRequest queryRequest = dbRequest.getQueryRequest();
            // Loading the driver class by name lets `DriverManager.getConnection` find a driver
            // for the URL. A missing class throws `ClassNotFoundException` and ends in the catch
            // block below.
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();

            StringBuilder sb = new StringBuilder("select count(1) total from ");
            String url = DBHelper.getDbUrl(dbConfig);
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(sb.append(queryRequest.getParamList().get(0)).toString());
                 ResultSet resultSet = statement.executeQuery()) {
                // A count without GROUP BY always yields exactly one row, so the result of
                // `next()` is not checked before reading the "total" column.
                resultSet.next();
                return resultSet.getInt("total");
            }
        } catch (Exception e) {
            logger.error("DBStatement getTotalRows error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Runs the query request's SQL and turns each result row into a `Row` whose map goes from the
     * lower-cased column name to the column value read as a string.
     */
    @Override
    public List<Result> executeQuery(Request request) {
        try {
            DtsExcludeSyncContext.create();
            DBRequest dbRequest = (DBRequest) request;
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            DBRequest.QueryRequest queryRequest = dbRequest.getQueryRequest();
            ResultSet resultSet = null;
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(queryRequest.getSql())) {

                //组装参数
                List queryList = queryRequest.getParamList();
                // With a null or empty list the SQL runs with nothing bound. JDBC placeholders
                // count from 1, so list element i fills placeholder i+1; for example, [a, b] sets
                // ?1=a and ?2=b.
                if (CollectionUtils.isNotEmpty(queryList)) {
                    int size = queryList.size();
                    for (int i = 0; i < size; i++) {
                        statement.setObject(i + 1, queryList.get(i));
                    }
                }

                resultSet = statement.executeQuery();
                ResultSetMetaData meta = resultSet.getMetaData();
                int metaCount=resultSet.getMetaData().getColumnCount();
                // `getRow()` is 0 before the first `next()`, so this only picks the list's
                // starting capacity. The list still grows as rows are added.
                List<Result> resultList = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    Row row = new Row();
                    Map<String, Object> objectMap = new HashMap<>(metaCount);
                    for (int i = 1; i <= metaCount; i++) {
                        String columnName = meta.getColumnName(i);
                        // Keys are lower-cased, so "NAME" and "name" land on the same key and the
                        // later column wins. `getString` turns every value into text, or null for
                        // SQL NULL.
                        objectMap.put(columnName.toLowerCase(), resultSet.getString(columnName));
                    }
                    row.setMap(objectMap);
                    resultList.add(row);
                }
                return resultList;
            } finally {
                // The result set is not a try-with-resources resource. This finally runs after the
                // statement and connection have already been closed, and closing a `ResultSet`
                // twice is a no-op under JDBC.
                if (resultSet != null) {
                    resultSet.close();
                }
            }

        } catch (Exception e) {
            logger.error("DBStatement executeQuery error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Acts as an upsert. It runs the query request's SQL with its parameters; if at least one row
     * comes back it calls `executeUpdate`, otherwise `executeInsert`, with the same `DBRequest`.
     * It returns true when that write reports more than zero affected rows.
     */
    @Override
    public boolean execute(Request request) {
        try {
            DBRequest dbRequest = (DBRequest) request;
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            DBRequest.QueryRequest queryRequest = dbRequest.getQueryRequest();
            ResultSet resultSet = null;
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(queryRequest.getSql())) {
                //组装参数
                List queryList = queryRequest.getParamList();
                if (CollectionUtils.isNotEmpty(queryList)) {
                    int size = queryList.size();
                    for (int i = 0; i < size; i++) {
                        statement.setObject(i + 1, queryList.get(i));
                    }
                }
                resultSet = statement.executeQuery();
                // The existence check and the write use different connections, and the query's
                // connection stays open until the nested call returns. If the nested call throws,
                // its `KDException` is caught below, logged a second time and wrapped again.
                if (resultSet.next()) {
                    return executeUpdate(dbRequest) > 0;
                } else {
                    return executeInsert(dbRequest) > 0;
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }

        } catch (Exception e) {
            logger.error("DBStatement execute error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Binds the update request's parameters and returns the driver's affected-row count. For
     * example, an UPDATE matching 3 rows returns 3, and 0 means nothing matched.
     */
    @Override
    public int executeUpdate(Request request) {
        try {
            DBRequest dbRequest = (DBRequest) request;
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            DBRequest.UpdateRequest updateRequest = dbRequest.getUpdateRequest();
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(updateRequest.getSql())) {
                //组装参数
                List updateList = updateRequest.getParamList();
                if (CollectionUtils.isNotEmpty(updateList)) {
                    int size = updateList.size();
                    for (int i = 0; i < size; i++) {
                        statement.setObject(i + 1, updateList.get(i));
                    }
                }
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("DBStatement executeUpdate error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Uses the insert part of the request and returns the affected-row count, normally 1 for a
     * single-row INSERT. `execute` uses this value to decide between true and false.
     */
    @Override
    public int executeInsert(Request request) {
        try {
            DBRequest dbRequest = (DBRequest) request;
            //线程内变量赋值
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            DBRequest.InsertRequest insertRequest = dbRequest.getInsertRequest();
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(insertRequest.getSql())) {
                //组装参数
                List insertList = insertRequest.getParamList();
                if (CollectionUtils.isNotEmpty(insertList)) {
                    int size = insertList.size();
                    for (int i = 0; i < size; i++) {
                        statement.setObject(i + 1, insertList.get(i));
                    }
                }
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("DBStatement executeInsert error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Sends many inserts as one JDBC batch over a single connection and a single prepared
     * statement. A null or empty list returns an empty array without loading the driver or
     * connecting.
     */
    @Override
    public int[] executeInsertBatch(List<Request> requests) {
        try {
            if (CollectionUtils.isEmpty(requests)) {
                return new int[0];
            }
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();

            String url = DBHelper.getDbUrl(dbConfig);

            // The SQL is taken from the first request only, so every request's parameters are
            // bound against that one statement text.
            String insertSQL = ((DBRequest) requests.get(0)).getInsertRequest().getSql();
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement ps = connection.prepareStatement(insertSQL)) {
                // Parameters are not cleared between requests. Under JDBC, a placeholder that a
                // later request leaves unset keeps the value from the previous request.
                for (Request request : requests) {
                    DBRequest dbRequest = (DBRequest) request;
                    DBRequest.InsertRequest insertRequest = dbRequest.getInsertRequest();

                    List insertList = insertRequest.getParamList();
                    if (CollectionUtils.isNotEmpty(insertList)) {
                        int size = insertList.size();
                        for (int i = 0; i < size; i++) {
                            ps.setObject(i + 1, insertList.get(i));
                        }
                    }
                    ps.addBatch();
                }
                // The returned array holds one entry per request in list order. Entries may be
                // `Statement.SUCCESS_NO_INFO` when the driver cannot report counts.
                return ps.executeBatch();
            }

        } catch (Exception e) {
            logger.error("DBStatement executeInsert error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Mirrors `executeInsertBatch` but reads each request's update part. The SQL again comes from
     * the first request, and parameter values carry over between requests in the same way.
     */
    @Override
    public int[] executeUpdateBatch(List<Request> requests) {
        try {
            if (CollectionUtils.isEmpty(requests)) {
                return new int[0];
            }
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            String updateSQL = ((DBRequest) requests.get(0)).getUpdateRequest().getSql();
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement ps = connection.prepareStatement(updateSQL)) {
                for (Request request : requests) {
                    DBRequest dbRequest = (DBRequest) request;
                    DBRequest.UpdateRequest updateRequest = dbRequest.getUpdateRequest();

                    List updateList = updateRequest.getParamList();
                    if (CollectionUtils.isNotEmpty(updateList)) {
                        int size = updateList.size();
                        for (int i = 0; i < size; i++) {
                            ps.setObject(i + 1, updateList.get(i));
                        }
                    }
                    ps.addBatch();
                }
                // A failure partway through raises `BatchUpdateException`, which is logged and
                // wrapped like any other error.
                return ps.executeBatch();
            }

        } catch (Exception e) {
            logger.error("DBStatement executeInsert error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }

    /**
     * Binds the delete request's parameters and returns how many rows the DELETE removed, with 0
     * when none matched.
     */
    @Override
    public int executeDelete(Request request) {
        try {
            DBRequest dbRequest = (DBRequest) request;
            DtsExcludeSyncContext.create();
            RequestContext.getOrCreate();
            Class.forName("kd.bos.ksql.shell.Driver");
            DBConfig dbConfig = DBHelper.getDbConfig();
            String url = DBHelper.getDbUrl(dbConfig);
            DBRequest.DeleteRequest deleteRequest = dbRequest.getDeleteRequest();
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 PreparedStatement statement = connection.prepareStatement(deleteRequest.getSql())) {
                //组装参数
                List deleteList = deleteRequest.getParamList();
                if (CollectionUtils.isNotEmpty(deleteList)) {
                    int size = deleteList.size();
                    for (int i = 0; i < size; i++) {
                        statement.setObject(i + 1, deleteList.get(i));
                    }
                }
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("DBStatement executeDelete error:", e);
            throw new KDException(BosErrorCode.sQL, e);
        }
    }
}
