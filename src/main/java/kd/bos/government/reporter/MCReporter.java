/*
 * Writes API metadata and monitor database settings to a remote configuration service through
 * MCApiUtil. API metadata is keyed by its signature under a data-center id built from the cluster
 * name plus a suffix. It is stored as JSON only if no value is found for that signature, so an
 * existing entry is never replaced. Database settings are always written as JSON under a fixed key
 * for the bare cluster name. A failure is logged and ends that one save without throwing, so a
 * batch carries on with the next object.
 */
package kd.bos.government.reporter;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.Constant;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.instance.Instance;
import kd.bos.trace.reporter.apicall.APIMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MCReporter implements StorageReporter {

    private static final Log log = LogFactory.getLog(MCReporter.class);

    /**
     * Evaluated once at class load. Only the API metadata path uses it; the DB config path uses
     * the bare cluster name.
     */
    private static final String CLUSTER_NAME = Instance.getClusterName() + Constant.API_METADATA;

    @Override
    public void reporter(GovernPoJo object) {
        if (object instanceof APIMetaData) {
            saveAPIMetaData((APIMetaData) object);
        } else if (object instanceof DBConfig) {
            saveMonitorDbConfig((DBConfig) object);
        }
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        for (GovernPoJo object : objects) {
            if (object instanceof APIMetaData) {
                saveAPIMetaData((APIMetaData) object);
            } else if (object instanceof DBConfig) {
                saveMonitorDbConfig((DBConfig) object);
            }
        }
    }

    private void saveMonitorDbConfig(DBConfig dbConfig) {
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", Instance.getClusterName());
        map.put("key", Constant.MONITOR_DB_CONFIG_ZK_PATH);
        map.put("value", JSON.toJSONString(dbConfig));
        try {
            // The result is ignored; only an exception counts as failure, and it skips the success
            // log.
            MCApiUtil.getMCAPIInfo(Constant.MC_API_SET_MC_DATA, true, null, map);
        } catch (Exception e) {
            if (e instanceof KDException) {
                log.error("The apiMetadata's signature saving db error,errorMessage:" + ((KDException) e).getArgs());
            } else {
                log.error("The apiMetadata's signature saving db error,errorMessage:" + e.getMessage());
            }
            return;
        }
        log.info("The MCReporter.saveMonitorDbConfig saved mc successfully");
    }

    private void saveAPIMetaData(APIMetaData apiMetaData) {
        String signature = apiMetaData.getSignature();
        Map<String, Object> map = new HashMap<>(3);
        map.put("DCID", CLUSTER_NAME);
        map.put("key", signature);
        Object obj = null;
        try {
            // The lookup comes first so that the set call below runs only for unseen signatures.
            obj = MCApiUtil.getMCAPIInfo(Constant.MC_API_GET_MC_DATA, true, null, map);
        } catch (Exception e) {
            // A KDException with code "626" is the only failure not treated as fatal. It leaves
            // obj null and falls through to the write, just like an empty lookup.
            if (!(e instanceof KDException)) {
                log.error("The apiMetadata's signature query db error,errorMessage:" + e.getMessage());
                return;
            } else if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                log.error("The apiMetadata's signature query db error,errorMessage:" + ((KDException) e).getArgs());
                return;
            }
        }

        // A non-null result means the signature is already stored, so nothing is written and
        // nothing is logged.
        if (obj == null) {
            map.put("value", JSON.toJSONString(apiMetaData));
            try {
                MCApiUtil.getMCAPIInfo(Constant.MC_API_SET_MC_DATA, true, null, map);
            } catch (Exception e) {
                if (e instanceof KDException) {
                    log.error("The apiMetadata's signature saving db error,errorMessage:" + ((KDException) e).getArgs());
                } else {
                    log.error("The apiMetadata's signature saving db error,errorMessage:" + e.getMessage());
                }
                return;
            }
            log.info("The apiMetadata's signature saved mc successfully, signature:" + signature);
        }
    }
}
