package host;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kd.bos.encrypt.Encrypters;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;

import org.apache.curator.test.TestingServer;
import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The host's part, for the example and the tests: starts Elasticsearch 6.8.1, ZooKeeper and a Kafka
 * broker in this process, makes a fresh database on the machine's PostgreSQL (127.0.0.1:5432), and
 * points the module's settings at them. Call it before any class of the module loads, since the
 * module reads its settings once, at class load.
 */
public class LocalServers {

    public static final String CLUSTER = "gov";

    public static ElasticsearchClusterRunner elasticsearch;

    public static synchronized void start(String database) throws Exception {
        if (elasticsearch != null) {
            return;
        }
        System.setProperty("clusterName", CLUSTER);

        elasticsearch = new ElasticsearchClusterRunner();
        elasticsearch.onBuild((number, settings) -> settings.put("cluster.routing.allocation.disk.threshold_enabled", false))
                .build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName("gov-es").disableESLogger()
                        .basePath(Files.createTempDirectory("es").toString()));
        elasticsearch.ensureYellow();
        System.setProperty("monitor.es.url", "http://127.0.0.1:" + elasticsearch.node().settings().get("http.port"));

        TestingServer zookeeper = new TestingServer(true);
        System.setProperty("gov.zk.url", zookeeper.getConnectString());
        System.setProperty("configUrl", zookeeper.getConnectString());

        EmbeddedKafkaKraftBroker kafka = new EmbeddedKafkaKraftBroker(1, 1);
        kafka.afterPropertiesSet();
        System.setProperty("bootstrap.servers", kafka.getBrokersAsString());
        System.setProperty("script.data.collect.kafka.url", kafka.getBrokersAsString());
        System.setProperty("feature.operation.data.collect.kafka.url", kafka.getBrokersAsString());

        System.setProperty("mc.server.url", "in-process");

        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + database);
        }
        String dbConfig = "{\"enumDbType\":\"PostgreSQL\",\"ip\":\"127.0.0.1\",\"port\":5432,\"dbName\":\"" + database
                + "\",\"userName\":\"postgres\",\"password\":\"" + Encrypters.encode("postgres") + "\",\"isModify\":false}";
        ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("gov.zk.url", CLUSTER + "/runtime/monitor/config",
                "dbConfig", dbConfig);
    }
}
