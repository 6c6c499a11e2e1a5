/*
 * Contract for executing Request objects: single calls return a flag, rows or an affected count,
 * and batch calls an int array.
 */
package kd.bos.government.metadata;

import java.util.List;

public interface Statement {

    boolean execute(Request request);

    List<Result> executeQuery(Request request);

    int executeUpdate(Request request);

    int executeInsert(Request request);

    int[] executeInsertBatch(List<Request> request);

    int[] executeUpdateBatch(List<Request> request);

    int executeDelete(Request request);

    int getTotalRows(Request request);
}
