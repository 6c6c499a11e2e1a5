/*
 * Checks that the registered Kafka reporter writes sword spans to the gov_trace_sword topic as
 * JSON of their fields, whether they are sent singly or inside a mixed batch. The host is started
 * once before the test runs.
 */
package kd.bos.government.reporter;

import static kd.bos.government.TestHost.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.TestHost;
import kd.bos.government.TestKafka;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaReporterTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.start();
    }

    @Test
    void swordSpansReachTheTopicAsJson() {
        StorageReporterRegister.getKafkaImpl().reporter(new SwordSpan(fields("traceId", "k1", "duration", 10)));
        // The API call data in this batch must not reach the topic. The two values read back are
        // expected to be k1 and k3, in sending order.
        StorageReporterRegister.getKafkaImpl().reporter(List.of(new APICallData(fields("traceId", "k2")),
                new SwordSpan(fields("traceId", "k3", "tags", fields("appId", "app")))));
        // Waits up to 20 000 ms for two messages. Their equality with the two spans shows nothing
        // else came first.
        List<String> values = TestKafka.read("gov_trace_sword", 2, 20_000);
        assertEquals(List.of(fields("traceId", "k1", "duration", 10), fields("traceId", "k3", "tags", fields("appId", "app"))),
                values.stream().map(JSON::parseObject).toList());
    }
}
