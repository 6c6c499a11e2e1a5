/*
 * Deletes aged rows from T_MONITOR_LOG_RULE_CONFIG. clear builds a delete whose only bind value is
 * a cutoff date, runs it through the shared Statement from MetadataFactory, and logs and swallows
 * any exception, so callers never see a failure.
 */
package kd.bos.government.logrule;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@SuppressWarnings({"unchecked", "AlibabaConstantFieldShouldBeUpperCase"})
public class LogRuleHistoricalDataClean {

    private static final Log log = LogFactory.getLog(LogRuleHistoricalDataClean.class);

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
        String deleteSql = "delete from T_MONITOR_LOG_RULE_CONFIG where fid in " +
            "(select top 2000,0 fid from T_MONITOR_LOG_RULE_CONFIG where fupdatetime < ?)";
        List<Object> deleteList = new ArrayList<>(1);
        // The cutoff is today minus the months in system property gov.log.rule.Historical.month,
        // default 1; a value of 3 moves it three calendar months back.
        Collections.addAll(deleteList, LocalDate.now().minusMonths(
            Integer.getInteger("gov.log.rule.Historical.month", 1)));
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return dbRequest;
    }
}
