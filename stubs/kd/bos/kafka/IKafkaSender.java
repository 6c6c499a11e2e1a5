package kd.bos.kafka;

/**
 * Stand-in for the platform's Kafka sender, bound to one topic.
 */
public interface IKafkaSender {

    void send(Object message);
}
