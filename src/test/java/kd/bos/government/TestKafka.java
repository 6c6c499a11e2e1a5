package kd.bos.government;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Reads a topic of the local broker from its start.
 */
public class TestKafka {

    /**
     * The values on the topic once there are count of them, or all there are after the given wait.
     */
    public static List<String> read(String topic, int count, long waitMillis) {
        Properties properties = new Properties();
        // The broker address comes from the bootstrap.servers system property.
        properties.put("bootstrap.servers", System.getProperty("bootstrap.servers"));
        // A fresh group has no committed offsets, so "earliest" reads the topic from its start on
        // every call.
        properties.put("group.id", UUID.randomUUID().toString());
        properties.put("auto.offset.reset", "earliest");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + waitMillis;
            // Stops at count or the deadline. A whole poll batch is added, so more than count may
            // come back.
            while (values.size() < count && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    values.add(record.value());
                }
            }
        }
        return values;
    }
}
