/*
 * Checks that starting StorageReporterService registers the four reporters, for Elasticsearch, the
 * database, MC and Kafka, and the Elasticsearch searcher, and that stop clears the started flag.
 * It starts the service itself rather than through TestHost.start.
 */
package kd.bos.government;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.JDBCReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;
import kd.bos.government.storage.impl.elasticsearch.client.ExtensionHighLevelAccessClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.LocalServers;

class StorageReporterServiceTest {

    @BeforeAll
    static void servers() throws Exception {
        // Starts only the local servers on the shared test database, so the service under test is
        // the one this test creates.
        LocalServers.start(TestHost.DATABASE);
    }

    @Test
    void startRegistersTheReportersAndTheSearcher() {
        Service service = new StorageReporterService();
        // The register getters are read afterwards as static state, so the assertions hold only if
        // start filled them.
        service.start();
        assertTrue(service.isStarted());
        assertInstanceOf(ESReporter.class, StorageReporterRegister.getEsImpl());
        assertInstanceOf(JDBCReporter.class, StorageReporterRegister.getDbImpl());
        assertInstanceOf(MCReporter.class, StorageReporterRegister.getMcImpl());
        assertInstanceOf(KafkaReporter.class, StorageReporterRegister.getKafkaImpl());
        assertInstanceOf(ExtensionHighLevelAccessClient.class, StorageSearcherRegister.getEsImpl());
        // After stop only the started flag is checked, not the registers.
        service.stop();
        assertFalse(service.isStarted());
    }
}
