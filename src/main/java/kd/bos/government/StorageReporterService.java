/*
 * A lifecycle service whose start installs the Elasticsearch, JDBC, MC and Kafka reporters and the
 * Elasticsearch searcher into the shared registers, then starts HistoricalDataClearService. Stop
 * only clears the started flag and leaves the registered implementations and the clearing service
 * untouched.
 */
package kd.bos.government;

import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.JDBCReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;
import kd.bos.government.storage.HistoricalDataClearService;
import kd.bos.government.storage.impl.elasticsearch.ExtensionElasticsearchClientFactory;

/**
 * 存储服务
 */
public class StorageReporterService implements Service {

    private boolean started = false;

    @Override
    public String getName() {
        return "StorageReporterService";
    }

    @Override
    public void start() {
        // The flag is set before the registrations, so isStarted reports true even if one of the
        // calls below throws.
        started = true;
        StorageReporterRegister.setEsImpl(new ESReporter());
        StorageReporterRegister.setDbImpl(new JDBCReporter());
        StorageReporterRegister.setMcImpl(new MCReporter());
        StorageReporterRegister.setKafkaImpl(new KafkaReporter());
        StorageSearcherRegister.setEsImpl(ExtensionElasticsearchClientFactory.getStorageExtensionSearcher());

        //定时去清理过期数据
        HistoricalDataClearService.INSTANCE.start();
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
