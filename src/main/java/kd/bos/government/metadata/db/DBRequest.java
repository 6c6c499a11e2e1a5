/*
 * Bundles up to four SQL statements for one Statement call, and any slot may stay null. Each
 * Statement method reads its own slots. In DBStatementTest, execute runs the query and then the
 * update if a row matched, or the insert if none did. executeInsert, executeUpdate and
 * executeDelete, and the two batch methods, run only their own part.
 */
package kd.bos.government.metadata.db;

import java.util.List;

import kd.bos.government.metadata.Request;

/**
 * A database request: the query, insert, update and delete parts that a statement may run, each
 * SQL with its parameters in placeholder order.
 */
public class DBRequest implements Request {

    /**
     * getTotalRows reads this slot with a null SQL and the table name as its only parameter,
     * rather than a statement.
     */
    private QueryRequest queryRequest;
    private InsertRequest insertRequest;
    private UpdateRequest updateRequest;
    private DeleteRequest deleteRequest;

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public InsertRequest getInsertRequest() {
        return insertRequest;
    }

    public void setInsertRequest(InsertRequest insertRequest) {
        this.insertRequest = insertRequest;
    }

    public UpdateRequest getUpdateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(UpdateRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    public DeleteRequest getDeleteRequest() {
        return deleteRequest;
    }

    public void setDeleteRequest(DeleteRequest deleteRequest) {
        this.deleteRequest = deleteRequest;
    }

    /**
     * One SQL statement and its parameters.
     */
    public static class SqlRequest {

        /**
         * May be null, as in the total-rows request.
         */
        private final String sql;
        /**
         * Held as given, not copied. The list may be null when the SQL has no placeholders, as the
         * delete-all and primary-key requests pass.
         */
        private final List<Object> paramList;

        public SqlRequest(String sql, List<Object> paramList) {
            this.sql = sql;
            this.paramList = paramList;
        }

        public String getSql() {
            return sql;
        }

        public List<Object> getParamList() {
            return paramList;
        }
    }

    /**
     * This and the other three subclasses add nothing. Their types only tie a statement to its
     * slot in DBRequest.
     */
    public static class QueryRequest extends SqlRequest {
        public QueryRequest(String sql, List<Object> paramList) {
            super(sql, paramList);
        }
    }

    public static class InsertRequest extends SqlRequest {
        public InsertRequest(String sql, List<Object> paramList) {
            super(sql, paramList);
        }
    }

    public static class UpdateRequest extends SqlRequest {
        public UpdateRequest(String sql, List<Object> paramList) {
            super(sql, paramList);
        }
    }

    public static class DeleteRequest extends SqlRequest {
        public DeleteRequest(String sql, List<Object> paramList) {
            super(sql, paramList);
        }
    }
}
