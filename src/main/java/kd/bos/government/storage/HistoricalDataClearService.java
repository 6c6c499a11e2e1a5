/*
 * Runs a daily cleanup on one named background thread. It removes old records from the storage
 * chosen by a system property, then clears API metadata and log rule history.
 */
package kd.bos.government.storage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.StorageType;
import kd.bos.government.Constant;
import kd.bos.government.logrule.LogRuleHistoricalDataClean;
import kd.bos.government.metadata.api.ApiMetadataHistoricalDataClean;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public enum HistoricalDataClearService {

    INSTANCE;

    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type"));

    private static final Storage store = StorageFactory.getStorage(storageType);

    private static final Log logger = LogFactory.getLog(HistoricalDataClearService.class);

    public void start() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor((r) -> new Thread(r, "HistoricalDataClearService"));
        // The first run is one hour after start, then each later run is 24 hours after the
        // previous one finishes, because the delay is fixed rather than the rate.
        executorService.scheduleWithFixedDelay(() -> runTask(), 1, 24, TimeUnit.HOURS);
        logger.info("apm history data clear service start...");
    }

    private void runTask() {
        // Retention days come from a system property read on every run, defaulting to 1.
        store.clearHistoryData(Integer.parseInt(System.getProperty(Constant.APM_GOV_STORAGE_DAYS, "1")));
		ApiMetadataHistoricalDataClean.clear();
		LogRuleHistoricalDataClean.clear();
	}
}
