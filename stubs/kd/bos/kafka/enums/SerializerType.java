package kd.bos.kafka.enums;

/**
 * Stand-in for the platform's Kafka serializer types.
 */
public enum SerializerType {

    STRING("org.apache.kafka.common.serialization.StringSerializer");

    private final String serializerClass;

    SerializerType(String serializerClass) {
        this.serializerClass = serializerClass;
    }

    public String getSerializerClass() {
        return serializerClass;
    }
}
