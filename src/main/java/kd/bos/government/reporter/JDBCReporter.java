/*
 * Saves API metadata through ApiMetadataManager and ignores every other record type. The list form
 * saves each APIMetaData one call at a time, in list order.
 */
package kd.bos.government.reporter;

import java.util.List;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.metadata.api.ApiMetadataManager;
import kd.bos.trace.reporter.apicall.APIMetaData;

public class JDBCReporter implements StorageReporter {

    @Override
    public void reporter(GovernPoJo object) {
        // Any other type, including null, fails the check and is skipped.
        if (object instanceof APIMetaData) {
            ApiMetadataManager.save((APIMetaData) object);
        }
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        for (GovernPoJo object : objects) {
            if (object instanceof APIMetaData) {
                ApiMetadataManager.save((APIMetaData) object);
            }
        }
    }
}
