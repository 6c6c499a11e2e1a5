/*
 * Sends one batch of mixed governance objects through the registered Elasticsearch reporter and
 * checks that each lands in its type's daily index. The write is asynchronous, so each check polls
 * through TestHost.await. The other tests cover the synchronous client path and insert-request
 * validation.
 */
package kd.bos.government.reporter;

import static kd.bos.government.TestHost.await;
import static kd.bos.government.TestHost.fields;
import static kd.bos.government.TestHost.today;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.TestHost;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchInsertStorageRequest;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.apicall.APIMetaData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ESReporterTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    @Test
    void eachObjectLandsInTheDailyIndexOfItsType() throws Exception {
        // Every object gets the same map; its "test" value "mixed" is what await searches for.
        Map<String, Object> data = fields("test", "mixed", "srcService", "svc-a", "durationMicros", 1500);
        List<GovernPoJo> objects = new ArrayList<>();
        objects.add(new TopologyServiceData(data));
        objects.add(new TopologyData(data));
        objects.add(new APICallData(data));
        objects.add(new NodeVo(data));
        objects.add(new SwordSpan(data));
        objects.add(new MetricsPoJo(data));
        // An extension object names its own index prefix, which the reporter records.
        objects.add(new ExtensionGovernPoJo("gov-reporter-ext-", data));
        objects.add(new EventData(data));
        // Nine objects but only eight prefixes are checked below; the index of the APIMetaData
        // object is not looked up.
        objects.add(new APIMetaData(data));
        StorageReporterRegister.getEsImpl().reporter(objects);

        for (String prefix : new String[]{"gov-serviceinstancerelation-", "gov-servicerelation-", "gov-apicalldata-",
                "gov-armorlinkdata-", "gov-span-", "gov-metrics-", "gov-reporter-ext-", "gov-eventdata-"}) {
            // The index name is the prefix followed by today's "yyyy-MM-dd" date. await waits up
            // to 15 s for the bulk write.
            List<SearchHit> hits = await(prefix + today(), "mixed", 1);
            assertEquals(1, hits.size(), prefix);
            assertEquals("doc", hits.get(0).getType());
            // The stored source equals the input map, so the reporter adds and drops no fields.
            assertEquals(data, hits.get(0).getSourceAsMap());
        }
        assertTrue(ESReporter.getExtendIndexPreSet().contains("gov-reporter-ext-"));
    }

    @Test
    void theSyncPathWritesAtOnce() throws Exception {
        List<StorageRequest> requests = new ArrayList<>();
        // Goes through the searcher's client rather than the reporter, so the write does not wait
        // on the bulk processor.
        requests.add(new ElasticsearchInsertStorageRequest("gov-sync-" + today(), "doc").source(fields("test", "sync")));
        ((HighLevelAccessClient) StorageSearcherRegister.getEsImpl()).execute(requests);
        assertEquals(1, await("gov-sync-" + today(), "sync", 1).size());
    }

    @Test
    void validateRejectsARequestWithoutSource() {
        // validate returns null once a source is set.
        assertNull(new ElasticsearchInsertStorageRequest("gov-x", "doc").source(fields("a", 1)).validate());
        List<String> errors = new ElasticsearchInsertStorageRequest("gov-x", "doc").validate().validationErrors();
        assertTrue(errors.contains("source is missing"), errors.toString());
    }
}
