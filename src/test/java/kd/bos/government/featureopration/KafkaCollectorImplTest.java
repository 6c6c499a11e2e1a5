package kd.bos.government.featureopration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.government.TestHost;
import kd.bos.government.TestKafka;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaCollectorImplTest {

    private static FeatureOperationDataCollector collector;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
        collector = new KafkaCollectorImpl();
    }

    @Test
    void scriptDataIsSentUnlessEmptyTooLongOrWithoutUrl() {
        collector._reportScriptData("");
        collector._reportScriptData("x".repeat(5001));
        String url = System.clearProperty("script.data.collect.kafka.url");
        try {
            collector._reportScriptData("{\"without\":\"url\"}");
        } finally {
            System.setProperty("script.data.collect.kafka.url", url);
        }
        collector._reportScriptData("{\"script\":1}");
        String longest = "y".repeat(5000);
        collector._reportScriptData(longest);
        assertEquals(List.of("{\"script\":1}", longest), TestKafka.read("bos_script", 3, 10_000));
    }

    @Test
    void recordSendsNothingWhileTheLicenceRefuses() {
        RequestContext context = RequestContext.create(true);
        context.setTenantId("t1");
        context.setAccountId("a1");
        collector.record(new FeatureOperationData("event", "description"));
        assertEquals(List.of(), TestKafka.read("feature_operation", 1, 3_000));
    }

    @Test
    void toJsonEscapesAndCuts() {
        FeatureOperationData data = new FeatureOperationData("e\"v\\" + "c".repeat(40), "line\nbreak\ttab\u0001" + "d".repeat(30));
        data.setInstanceNumber("n".repeat(60));
        data.setZonedDateTime("2026-12-12T00:00Z");
        assertEquals("{\"eventCode\":\"e\\\"v\\\\" + "c".repeat(26) + "\",\"zonedDateTime\":\"2026-12-12T00:00Z\","
                + "\"description\":\"line\\nbreak\\ttab\\u0001ddddd\",\"instanceNumber\":\"" + "n".repeat(50) + "\"}",
                KafkaCollectorImpl.toJson(data));
    }
}
