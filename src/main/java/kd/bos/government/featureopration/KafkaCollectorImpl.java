/*
 * Sends feature-operation events and script payloads to Kafka as JSON strings through two separate
 * producers. record() drops an event unless Kafka is marked active, a feature URL is set and a
 * product instance code is found for the current tenant and account; it then throttles per
 * event-code and instance pair and sends asynchronously. A failed send marks Kafka inactive. A
 * static Timer task, by default once a minute, probes an inactive producer, prunes expired
 * throttle entries and clears the cached instance codes hourly. Configuration observers rebuild
 * the feature producer when its URL, topic or credentials change.
 */
package kd.bos.government.featureopration;

import com.google.common.util.concurrent.RateLimiter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * 特性上报-kafka实现
 */
public class KafkaCollectorImpl implements FeatureOperationDataCollector {
    private static final Log log = LogFactory.getLog(KafkaCollectorImpl.class);
    private static final String KEY_SCRIPT_DATA_KAFKA_URL = "script.data.collect.kafka.url";
    private static final String KEY_SCRIPT_DATA_KAFKA_U = "script.data.collect.kafka.user";
    private static final String KEY_SCRIPT_DATA_KAFKA_P = "script.data.collect.kafka.pwd";
    private static final String KEY_SCRIPT_DATA_KAFKA_TOPIC = "script.data.collect.kafka.topic";

    /**
     * Read at class load and again by the observer registered in the static block.
     */
    private static String scriptTopic = System.getProperty(KEY_SCRIPT_DATA_KAFKA_TOPIC, "bos_script");
    /**
     * Built once during class initialization and null when the script URL is unset or construction
     * fails; no code here reassigns it, so _reportScriptData stays disabled in that case.
     */
    private static KafkaProducer scriptProducer = getScriptProducer();

    private static final String KEY_KAFKA_URL = "feature.operation.data.collect.kafka.url";
    private static final String KEY_KAFKA_TOPIC = "feature.operation.data.collect.kafka.topic";
    private static final String KEY_KAFKA_US = "feature.operation.data.collect.kafka.user";
    private static final String KEY_KAFKA_PD = "feature.operation.data.collect.kafka.pwd";
    private static final String KEY_INTARVAL = "feature.operation.data.collect.kafka.interval";
    private static final String KEY_MAP_MAXSIZE = "feature.operation.data.collect.kafka.map.max";
    private static final String KEY_CLEAN_PERIOD = "feature.operation.data.collect.kafka.clean.period";
    private static final String BLOCK_MS = "feature.operation.data.collect.kafka.maxblockms";
    private static final String REQUEST_TIMEOUT = "feature.operation.data.collect.kafka.requesttimeout";
    private static final String DELIVERY_TIMEOUT = "feature.operation.data.collect.kafka.deliverytimeout";

    /**
     * Maps "eventCode_instanceNumber" to the last send time in milliseconds; isLimit caps its size
     * and the timer prunes it.
     */
    private static final Map<String, Long> eventReportTimeMap = new ConcurrentHashMap<>(1);
    /**
     * Volatile so that record() sees the producer that initKafkaProducer last assigned.
     */
    private static volatile KafkaProducer<String, String> producer = null;
    /**
     * Starts true; a send callback error sets it false and only kafkaConnectDetect sets it back,
     * so every record() call returns early in between.
     */
    private static final AtomicBoolean kafkaActive = new AtomicBoolean(true);
    private static String topic;

    /**
     * Maps "tenantId_accountId" to the product instance code; the timer clears it, so a cached
     * code lasts at most about an hour plus one timer period.
     */
    private static Map<String, String> instanceNumberMap = new ConcurrentHashMap<>();
    /**
     * Zero makes the first timer run clear the cache and store the real time.
     */
    private static long lastClearTime_instanceMap = 0L;
    /**
     * If this class cannot be loaded, the catch below logs the error, and every observer and the
     * initial producer build after it in the try are skipped.
     */
    private static Class<?> licenseHelperClass;

    static {
        try {

            licenseHelperClass = Class.forName("kd.bos.servicehelper.license.LicenseServiceHelper");
            topic = System.getProperty(KEY_KAFKA_TOPIC, "feature_operation");
            // Each observer calls initKafkaProducer, which builds a new producer from the current
            // properties and closes the old one.
            ConfigurationUtil.observeChange(KEY_KAFKA_URL, (key, newValue) -> initKafkaProducer());
            // The topic is read again before the rebuild, so the probe and later sends use the new
            // name.
            ConfigurationUtil.observeChange(KEY_KAFKA_TOPIC, (key, newValue) -> {
                topic = System.getProperty(KEY_KAFKA_TOPIC, "feature_operation");
                initKafkaProducer();
            });
            ConfigurationUtil.observeChange(KEY_KAFKA_US, (key, newValue) -> initKafkaProducer());
            ConfigurationUtil.observeChange(KEY_KAFKA_PD, (key, newValue) -> initKafkaProducer());
            // Only the script topic is refreshed; scriptProducer keeps the URL and credentials it
            // had at class load.
            ConfigurationUtil.observeChange(KEY_SCRIPT_DATA_KAFKA_TOPIC
                    , (key, newValue) -> scriptTopic = System.getProperty(KEY_SCRIPT_DATA_KAFKA_TOPIC, "bos_script"));
            // Leaves producer null when the URL is unset, which makes record() return at once.
            initKafkaProducer();
        } catch (Exception e) {
            log.warn("Error observing configuration changes", e);
        }
        /**
         * 连接检测、过期事件清理
         * */
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    kafkaConnectDetect();
                    cleanExpiredEvents();
                    // With the default one-minute period, the first run at one second clears the
                    // cache, and the next clear comes on the 61st run, about 61 minutes later.
                    if (System.currentTimeMillis() - lastClearTime_instanceMap > 60 * 60 * 1000L) {
                        instanceNumberMap.clear();
                        lastClearTime_instanceMap = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    log.warn("Error TimerTask:", e);
                }

            }
        };
        // The first run is one second after class load.
        Timer timer = new Timer("KafkaCollectorImpl-Daemon");
        // Period in minutes, e.g. "5" gives 300000 ms between runs; this sits outside the try, so
        // a non-numeric value makes class initialization fail.
        int periodMin = Integer.parseInt(System.getProperty(KEY_CLEAN_PERIOD, "1"));
        timer.schedule(task, 1000L, 1000L * 60 * periodMin);
    }

    /**
     * Removes entries older than the interval (default 60000 ms, read again for each entry) so
     * stale keys do not fill the cap in isLimit; ConcurrentHashMap allows removal during this
     * iteration.
     */
    private static void cleanExpiredEvents() {
        long num = 0L;
        for (Map.Entry<String, Long> entry : eventReportTimeMap.entrySet()) {
            if (System.currentTimeMillis() - entry.getValue() > Long.parseLong(System.getProperty(KEY_INTARVAL, "60000"))) {
                num++;
                eventReportTimeMap.remove(entry.getKey());
            }
        }
        log.info(String.format("clean success, num: %s, currentsize: %s", num, eventReportTimeMap.size()));
    }


    /**
     * Acts only when kafkaActive is false: a successful partitionsFor on the current topic turns
     * sending back on, and any exception leaves it off until the next timer run.
     */
    private static void kafkaConnectDetect() {
        /**
         * kafka 不可用时尝试获取分区信息，成功则恢复为可用
         */
        try {
            if (!kafkaActive.get()) {
                producer.partitionsFor(topic);
                kafkaActive.set(true);
            }
        } catch (Exception e) {
            log.warn("kafka Connect failed:", e);
        }
        log.info("kafkaActive: " + kafkaActive.get());
    }


    /**
     * 记录特性操作数据，发送到kafka
     *
     * @param data 数据
     */
    public void record(FeatureOperationData data) {


        try {
            // The cheap checks come first, so inactive Kafka, no producer or null data end the
            // call before the license lookup.
            if (!kafkaActive.get() || producer == null
                    || data == null) {
                return;
            }
            // The URL is read on every call, so clearing the property stops sending while the
            // built producer remains.
            if (StringUtils.isEmpty(System.getProperty(KEY_KAFKA_URL))) {
                return;
            }
            // An instance code that cannot be found drops the event.
            String prodInstCode = getprodInstCode();
            if (StringUtils.isEmpty(prodInstCode)) {
                log.warn("instanceNumber is empty");
                return;
            }
            // Fills the instance number only when the caller left it empty.
            if (StringUtils.isEmpty(data.getInstanceNumber())) {
                data.setInstanceNumber(prodInstCode);
            }
            String eventCode = data.getEventCode();
            String instanceNumber = data.getInstanceNumber();
            // For example, event code "login" with instance "A1" gives the key "login_A1".
            String limitKey = eventCode + "_" + instanceNumber;
            //时间窗口内相同事件不重复上报
            if (StringUtils.isEmpty(eventCode)) {
                return;
            }
            // Skips a repeat within the interval, or a new key once the map is full.
            if (isLimit(limitKey)) {
                return;
            }

            // The time is stored before sending, so a send that later fails still suppresses the
            // same key for the interval.
            eventReportTimeMap.put(limitKey, System.currentTimeMillis());
            String dataJsonStr = toJson(data);
            // The record has no key, so the producer picks the partition.
            ProducerRecord producerRecord = new ProducerRecord(topic, dataJsonStr);
            // With acks 0 and no retries the send does not wait for the broker; record() returns
            // at once and the callback only flags Kafka inactive on error.
            producer.send(producerRecord, (metadata, exception) -> {
                if (exception != null) {
                    kafkaActive.set(false);
                    log.warn("KafkaReporter error:", exception);
                }
            });

        } catch (Exception e) {
            log.warn("KafkaReporter error:", e);
        }
    }

    @Override
    public void _reportScriptData(String jsonStr) {
        if (scriptProducer == null) {
            log.info("scriptProducer is null");
            return;
        }
        // Rejects empty payloads and any payload longer than 5000 characters.
        if (StringUtils.isEmpty(jsonStr) || jsonStr.length() > 5000) {
            log.info("jsonStr is null or length > 5000");
            return;
        }
        // Checked on each call, though scriptProducer was built from the URL seen at class load.
        if (StringUtils.isEmpty(System.getProperty(KEY_SCRIPT_DATA_KAFKA_URL))) {
            log.info(KEY_SCRIPT_DATA_KAFKA_URL + " is empty");
            return;
        }
        // tryAcquire without a timeout does not block: a payload with no free permit at 10000 per
        // second is dropped.
        if (!rateLimiter.tryAcquire()) {
            log.info("rateLimit");
            return;
        }
        try {
            ProducerRecord scriptRecord = new ProducerRecord(scriptTopic, jsonStr);
            scriptProducer.send(scriptRecord, (metadata, exception) -> {
                if (exception != null) {
                    log.warn("send error", exception);
                }
            });
        } catch (Exception e) {
            log.error("send error", e);
        }
    }

    /**
     * An empty URL leaves the current producer in place, still in use.
     */
    private static void initKafkaProducer() {
        String url = System.getProperty(KEY_KAFKA_URL);
        if (StringUtils.isEmpty(url)) {
            log.info("kafka url is empty");
            return;
        }
        // Credentials are decoded with Encrypters, and SASL settings are added only when both are
        // present.
        String user = getEncrypterStr(System.getProperty(KEY_KAFKA_US));
        String pwd = getEncrypterStr(System.getProperty(KEY_KAFKA_PD));
        Properties properties = new Properties();
        properties.put("bootstrap.servers", url);
        properties.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.put("acks", "0");
        //禁用重试
        properties.put("retries", 0);
        // The 500 ms defaults for blocking, request and delivery make a failing send end quickly
        // instead of holding the caller.
        String maxBlockms = System.getProperty(BLOCK_MS, "500");
        String requestTimeout = System.getProperty(REQUEST_TIMEOUT, "500");
        String deliveryTimeout = System.getProperty(DELIVERY_TIMEOUT, "500");
        properties.put("max.block.ms", maxBlockms);
        properties.put("request.timeout.ms", requestTimeout);//请求超时时间
        properties.put("delivery.timeout.ms", deliveryTimeout);//消息传递超时时间
        if (user != null && pwd != null) {
            String config = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + user + "\" password=" + "\"" + pwd + "\";";
            properties.setProperty("sasl.jaas.config", config);
            properties.setProperty("sasl.mechanism", "PLAIN");
            properties.setProperty("security.protocol", "SASL_PLAINTEXT");
        }
        // Replaces the previous producer and closes it.
        KafkaProducer<String, String> previous = producer;
        // The new producer is published before the old one is closed, so a concurrent record()
        // uses a live instance.
        producer = new KafkaProducer(properties);
        if (previous != null) {
            previous.close();
        }
    }

    private static String getEncrypterStr(String str) {
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }

    /**
     * A key sent less than the interval ago is limited, e.g. last send at 1000 ms, now at 50000 ms
     * and the 60000 default give 49000 < 60000. A key not yet in the map is also limited once the
     * map holds the cap (default 10000); a key past its interval always passes.
     */
    private boolean isLimit(String limitKey) {
        if (eventReportTimeMap.containsKey(limitKey)) {
            long interval = Long.parseLong(System.getProperty(KEY_INTARVAL, "60000"));
            long currentTimeMillis = System.currentTimeMillis();
            long lastReportTime = eventReportTimeMap.getOrDefault(limitKey, 0L);
            if (currentTimeMillis - lastReportTime < interval) {
                return true;
            }
        }
        if (!eventReportTimeMap.containsKey(limitKey) && eventReportTimeMap.size() >= Integer.parseInt(System.getProperty(KEY_MAP_MAXSIZE, "10000"))) {
            log.info("Over size, skip");
            return true;
        }
        return false;
    }

    /**
     * Builds the JSON by hand in a fixed field order, taking the description and instance number
     * through their truncating getters; null data gives "{}".
     */
    public static String toJson(FeatureOperationData data) {
        if (data == null) {
            return "{}";
        }
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");
        appendJsonField(jsonBuilder, "eventCode", data.getEventCode(), true);
        appendJsonField(jsonBuilder, "zonedDateTime", data.getZonedDateTime(), true);
        appendJsonField(jsonBuilder, "description", data.getDescription(), true);
        appendJsonField(jsonBuilder, "instanceNumber", data.getInstanceNumber(), false);
        jsonBuilder.append("}");
        log.debug("jsonStr:{}", jsonBuilder.toString());
        return jsonBuilder.toString();
    }

    private static void appendJsonField(StringBuilder builder, String fieldName, String value, boolean appendComma) {
        // Each value is written as a JSON string, and null becomes an empty string.
        builder.append("\"").append(fieldName).append("\":\"").append(escapeJsonString(value)).append("\"");
        if (appendComma) {
            builder.append(",");
        }
    }

    private static String escapeJsonString(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    // Other control characters below 0x20 become a backslash-u escape with four
                    // lowercase hex digits, e.g. character 31 gives 001f.
                    if (c <= 0x1F) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Looks up the code reflectively through getProductInfos and takes prodInstCode from the first
     * entry only. When the lookup fails or the code is missing, nothing is cached, so the next
     * call tries again and this call returns null.
     */
    private static String getprodInstCode() {
        RequestContext requestContext = RequestContext.get();
        String key = requestContext.getTenantId() + "_" + requestContext.getAccountId();
        if (!instanceNumberMap.containsKey(key)) {
            try {
                Method method = licenseHelperClass.getDeclaredMethod("getProductInfos");
                List<Map<String, String>> invoke = (List<Map<String, String>>) method.invoke(null);

                if (invoke != null && !invoke.isEmpty()) {
                    Map<String, String> map = invoke.get(0);
                    if (map != null && map.containsKey("prodInstCode")) {
                        String prodInstCode = map.get("prodInstCode");
                        instanceNumberMap.put(key, prodInstCode);
                    }
                }
            } catch (Exception e) {
                log.warn("get prodInstCode error:", e);
            }
        }
        return instanceNumberMap.get(key);
    }

    /**
     * An instance field, so each collector object has its own limit of 10000 permits per second
     * for script data.
     */
    RateLimiter rateLimiter = RateLimiter.create(10000);

    /**
     * Uses the same producer settings as initKafkaProducer, taken from the script URL and
     * credentials; any build error is logged and gives null.
     */
    private static KafkaProducer getScriptProducer() {
        try {
            String url = System.getProperty(KEY_SCRIPT_DATA_KAFKA_URL);
            if (StringUtils.isEmpty(url)) {
                log.info("script data kafka url is empty");
                return null;
            }
            String user = getEncrypterStr(System.getProperty(KEY_SCRIPT_DATA_KAFKA_U));
            String pwd = getEncrypterStr(System.getProperty(KEY_SCRIPT_DATA_KAFKA_P));
            Properties properties = new Properties();
            properties.put("bootstrap.servers", url);
            properties.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            properties.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            properties.put("acks", "0");
            //禁用重试
            properties.put("retries", 0);
            String maxBlockms = System.getProperty(BLOCK_MS, "500");
            String requestTimeout = System.getProperty(REQUEST_TIMEOUT, "500");
            String deliveryTimeout = System.getProperty(DELIVERY_TIMEOUT, "500");
            properties.put("max.block.ms", maxBlockms);
            properties.put("request.timeout.ms", requestTimeout);//请求超时时间
            properties.put("delivery.timeout.ms", deliveryTimeout);//消息传递超时时间
            if (user != null && pwd != null) {
                String config = "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + user + "\" password=" + "\"" + pwd + "\";";
                properties.setProperty("sasl.jaas.config", config);
                properties.setProperty("sasl.mechanism", "PLAIN");
                properties.setProperty("security.protocol", "SASL_PLAINTEXT");
            }
            return new KafkaProducer(properties);
        } catch (Exception e) {
            log.error("getScriptProducer error", e);
            return null;
        }
    }

}
