package kd.bos.kafka;

import java.util.Properties;

import kd.bos.kafka.enums.SerializerType;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Stand-in for the platform's Kafka factory: a sender over a real KafkaProducer, with SASL/PLAIN
 * when a user and password are given.
 */
public class KafkaFactory {

    public static IKafkaSender getSender(SerializerType type, String url, String topic, String user, String password) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", url);
        properties.put("key.serializer", type.getSerializerClass());
        properties.put("value.serializer", type.getSerializerClass());
        properties.put("max.block.ms", "3000");
        if (user != null && password != null) {
            properties.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + user + "\" password=\"" + password + "\";");
            properties.put("sasl.mechanism", "PLAIN");
            properties.put("security.protocol", "SASL_PLAINTEXT");
        }
        KafkaProducer<Object, Object> producer = new KafkaProducer<>(properties);
        return message -> producer.send(new ProducerRecord<>(topic, message));
    }
}
