/*
 * Forwards SwordSpan trace records to Kafka as JSON strings and ignores every other record type.
 * The Kafka sender is built on first use from system properties and then cached for the life of
 * the class. The trace-specific settings fall back to the general log Kafka settings, which are
 * read at class load. Send failures are logged and swallowed, so reporting never throws.
 */
package kd.bos.government.reporter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.instance.Instance;
import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.enums.SerializerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.util.JSONUtils;

public class KafkaReporter implements StorageReporter {

	private static final Log log = LogFactory.getLog(KafkaReporter.class);
	private static final Map<String, IKafkaSender> senderMap = new ConcurrentHashMap<>(1);

	private static final String LOG_KAFKA_URL = System.getProperty("bootstrap.servers");
	private static final String LOG_KAFKA_USER = System.getProperty("logKafkaUser");
	private static final String LOG_KAFKA_PWD = System.getProperty("logKafkaPwd");

	@Override
	public void reporter(GovernPoJo object) {
		if (object instanceof SwordSpan) {
			this.reportSwordSpanToKafka(object);
		}
	}

	@Override
	public void reporter(List<GovernPoJo> objects) {
		for (GovernPoJo object : objects) {
			if (object instanceof SwordSpan) {
				this.reportSwordSpanToKafka(object);
			}
		}
	}

	private void reportSwordSpanToKafka(Object object) {
		try {
			// Built once under a fixed key, so properties changed after the first successful build
			// are not picked up. A build that throws leaves no entry, so the next span retries it.
			IKafkaSender swordSpanSender = senderMap.computeIfAbsent("swordSender", key -> {
				String swordUrl = System.getProperty("trace.reporter.sword.kafka.url", LOG_KAFKA_URL);
				String swordTopic = System.getProperty("trace.reporter.sword.kafka.topic", Instance.getClusterName() + "_trace_sword");
				String swordUser = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.user", LOG_KAFKA_USER));
				String swordPwd = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.pwd", LOG_KAFKA_PWD));
				return KafkaFactory.getSender(SerializerType.STRING, swordUrl, swordTopic, swordUser, swordPwd);
			});
			swordSpanSender.send(JSONUtils.toString(object));
		} catch (Exception e) {
			log.warn("KafkaReporter.reportSwordSpanToKafka error:", e);
		}
	}

	/**
	 * Decodes credentials with Encrypters; null, meaning nothing is configured, passes through
	 * unchanged.
	 */
	private String getEncrypterStr(String str) {
		if (str != null) {
			str = Encrypters.decode(str);
		}
		return str;
	}
}
