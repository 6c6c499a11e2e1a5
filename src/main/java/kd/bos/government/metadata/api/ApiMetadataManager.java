/*
 * Buffers API metadata writes in memory and flushes them to t_monitor_api_metadata as an upsert
 * from a background daemon thread. save turns each APIMetaData into a DBRequest that carries
 * query, insert and update statements, and appends it under the write lock. The static initializer
 * first normalizes empty app ids. It then starts the thread, which flushes once the buffer holds
 * 1000 entries or more than 120 seconds have passed since the last flush. A flush snapshots the
 * buffer and takes the distributed lock at dLockPath. It runs every update in one batch, then
 * inserts the requests whose update matched no row.
 */
package kd.bos.government.metadata.api;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.dlock.DLock;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * @Description API完整性监管
 */
@SuppressWarnings({"unchecked", "AlibabaConstantFieldShouldBeUpperCase"})
public class ApiMetadataManager {

    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static final String dLockPath = "/dlock/monitor/apiMetadataManager/db/save";
    private static boolean stop = false;

    private static List<Request> list = new ArrayList<Request>(256);

    private static Log log = LogFactory.getLog(ApiMetadataManager.class);

    // The time of the last flush, first set at class load; the worker thread measures its
    // 120-second window from it.
    private static Long lastTime = System.currentTimeMillis();

    static {
        ApiMetadataHistoricalDataClean.updateHystroyData();
        Thread t = new Thread(() -> {
            while (!stop) {
                try {
                    if (list.size() == 0) {
                        TimeUnit.SECONDS.sleep(30);
                        continue;
                    }
                    // Below 1000 entries and within 120 seconds the thread waits another 5
                    // seconds. With 300 entries, a flush 90 seconds on keeps waiting, and one at
                    // 121 seconds triggers a flush.
                    if (list.size() < 1000
                        && System.currentTimeMillis() - lastTime <= 120 * 1000L) {
                        TimeUnit.SECONDS.sleep(5);
                        continue;
                    }
                    toSaveDB();
                    // If toSaveDB throws, lastTime keeps its old value, so the time condition
                    // still holds on the next pass.
                    lastTime = System.currentTimeMillis();
                } catch (Exception e) {
                    log.warn("ApiMetadataManager: run task of save apiMetadata ", e);
                }
            }
        }, "ApiMetadataManager-save");
        t.setDaemon(true);
        t.start();
    }

    private static void toSaveDB() {
        // The buffer is moved into a local copy, so save can keep appending while the database
        // calls run.
        List<Request> copyList = new ArrayList<>(8);
        try {
            lock.readLock().lock();
            copyList.addAll(list);
            list.clear();
        } finally {
            lock.readLock().unlock();
        }
        DLock dLock = DLock.create(dLockPath);
        try {
            if (!dLock.tryLock()) {
                TimeUnit.SECONDS.sleep(5);
                return;
            }

            List<Request> insertList = new ArrayList<>(copyList.size());
            // The update counts line up with copyList by index. A count of 0 means no row matched
            // the cluster, app id and API name, so that request goes into the insert batch.
            int[] updateResultArr = MetadataFactory.getStatement().executeUpdateBatch(copyList);
            for (int i = 0; i < updateResultArr.length; i++) {
                if (updateResultArr[i] == 0) {
                    insertList.add(copyList.get(i));
                }
            }
            MetadataFactory.getStatement().executeInsertBatch(insertList);
        } catch (InterruptedException e) {
            log.warn("ApiMetadataManager.toSaveDB error:", e);
            return;
        } finally {
            dLock.unlock();
        }
    }

    // 加锁
    public static void save(APIMetaData metaData) {
        Request dbRequest = creatAPIMetaDataRequest(metaData);
        try {
            lock.writeLock().lock();
            list.add(dbRequest);
        } finally {
            lock.writeLock().unlock();
        }
    }

    // All three statements are keyed by cluster name, app id and signature. A null app id becomes
    // a single space so it matches the placeholder rows. The insert binds seven values in table
    // column order, with a newly generated id and the current time.
    private static DBRequest creatAPIMetaDataRequest(APIMetaData metaData) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fid from t_monitor_api_metadata where fclustername = ? and fappid = ? and fapiname = ?";
        List<Object> queryList = new ArrayList<>(4);
        String appId = metaData.getAppId() == null ? " " : metaData.getAppId();
        Collections.addAll(queryList, Instance.getClusterName(), appId, metaData.getSignature());
        String insertSql = "insert into t_monitor_api_metadata values(?,?,?,?,?,?,?)";
        List<Object> insertList = new ArrayList<>(6);
        Collections.addAll(insertList, ID.genLongId(), Instance.getClusterName(), appId, metaData.getSignature(), metaData.getType(), LocalDateTime.now(), " ");
        String updateSql = "update t_monitor_api_metadata set ftype= ?,fupdatetime = ? where fclustername= ? and fappid= ? and fapiname = ?";
        List<Object> updateList = new ArrayList<>(5);
        Collections.addAll(updateList, metaData.getType(), LocalDateTime.now(), Instance.getClusterName(), appId, metaData.getSignature());

        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql,queryList));
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql,insertList));
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql,updateList));
        return dbRequest;
    }
}
