/*
 * Maintains t_monitor_api_metadata outside the normal save path. clear deletes rows whose
 * fupdatetime is older than a month-based cutoff. updateHystroyData rewrites this cluster's rows
 * that have an empty fappid so they hold a single space, the same placeholder ApiMetadataManager
 * writes when an API has no app id. Each public method builds a DBRequest, runs it through the
 * shared Statement, and logs and swallows any exception.
 */
package kd.bos.government.metadata.api;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@SuppressWarnings({"unchecked", "AlibabaConstantFieldShouldBeUpperCase"})
public class ApiMetadataHistoricalDataClean {

    private static Log log = LogFactory.getLog(ApiMetadataHistoricalDataClean.class);

    public static void clear() {
        try {
            DBRequest dbRequest = getClearHystroyRequest();
            MetadataFactory.getStatement().executeDelete(dbRequest);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    private static DBRequest getClearHystroyRequest() {
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "delete from t_monitor_api_metadata where fid in " +
            "(select top 2000,0 fid from t_monitor_api_metadata where fupdatetime < ?)";
        List<Object> deleteList = new ArrayList<>(1);
        // The cutoff is today minus the months in system property
        // gov.api.metadata.Historical.month, default 2; a value of 6 removes rows last updated
        // more than six months ago.
        Collections.addAll(deleteList, LocalDate.now().minusMonths(
            Integer.getInteger("gov.api.metadata.Historical.month", 2)));
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return dbRequest;
    }

    public static void updateHystroyData() {
        try {
            DBRequest dbRequest = new DBRequest();
            String updateSql = "update t_monitor_api_metadata set fappid= ? where fclustername= ? and fappid= ?";
            List<Object> updateList = new ArrayList<>(3);
            // The bind order follows the placeholders: the new value, the cluster name, then the
            // old value to match.
            Collections.addAll(updateList, " ", Instance.getClusterName(), "");
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
        } catch (Exception e) {
            log.warn("ApiMetadataHistoricalDataClean updateHystroyData exception:", e);
        }
    }

    /**
     * 清理已有的重复数据
     */
    private static DBRequest getClearDuplicateDataRequest() {
        DBRequest dbRequest = new DBRequest();
        String deleteSql = "DELETE FROM t_monitor_api_metadata WHERE fid NOT IN " +
                "(SELECT b.bid FROM (SELECT min(fid) bid FROM t_monitor_api_metadata group BY fappid,fapiname)b)";
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, null));
        return dbRequest;
    }
}
