/*
 * Finds out and caches the major version of an Elasticsearch server, keyed by ip:port, by sending
 * one info request through a short-lived RestHighLevelClient built from an ElasticsearchConfig. A
 * static initializer probes the server configured through system properties when the class is
 * first loaded. getVersion serves cached values and probes other servers on demand. Failures for
 * the same server are counted, and on the fourth failed call getVersion stops throwing, caches 6
 * and returns it.
 */
package kd.bos.government.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchUtil {
    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchUtil.class);

    /**
     * Maps ip:port to the major version. The probe getVersion uses stores with putIfAbsent, so the
     * first value recorded for a key is kept.
     */
    private static final Map<String, Byte> versionMap = new ConcurrentHashMap<>();
    /**
     * Counts failed probes per ip:port; nothing here resets a count, so failures need not be
     * consecutive to reach the limit.
     */
    private static final Map<String, AtomicInteger> errorTimes = new ConcurrentHashMap<>();

    static {
        // Runs once at class initialization. Throwable is caught so that a missing URL or an
        // unreachable server does not break loading the class, and getVersion probes again later.
        try {
            ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
            initVersion(elasticsearchConfig);
        } catch (Throwable e) {
            logger.error("get elasticsearch server version error", e);
        }
    }

    public static int getVersion(ElasticsearchConfig elasticsearchConfig) {
        // The key is built exactly as in initVersion, so the lookup after a successful probe finds
        // the stored value; a config without a URL gives null:0.
        String esId = elasticsearchConfig.getIp() + ":" + elasticsearchConfig.getPort();
        Byte version = versionMap.get(esId);
        if (version != null) {
            return version;
        }
        try {
            initVersion(elasticsearchConfig);
        } catch (Exception e) {
            // The first failure stores 1, and the second and third raise it to 2 and 3, each time
            // rethrowing. The fourth finds 3, records version 6 and returns it, so later calls for
            // that key hit the cache.
            AtomicInteger atomicInteger = errorTimes.get(esId);
            if (atomicInteger == null) {
                errorTimes.putIfAbsent(esId, new AtomicInteger(1));
            } else {
                if (atomicInteger.get() < 3) {
                    atomicInteger.incrementAndGet();
                } else {
                    versionMap.putIfAbsent(esId, (byte) 6);
                    return 6;
                }
            }
            logger.error("init version error", e);
            // The cause is passed on only as its message, inside a KDException with the system
            // error code.
            throw new KDException(BosErrorCode.systemError, e.getMessage());
        }
        // Read again from the map because initVersion returns nothing; the Byte is unboxed into
        // the int result.
        return versionMap.get(esId);
    }

    private static void initVersion(String ip, int port, String userName, String np) throws IOException {
        RestHighLevelClient esClient = null;
        try {
            IOReactorConfig.Builder custom = IOReactorConfig.custom();
            IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
            custom.setIoThreadCount(2);
            if (userName != null && np != null) {

                final CredentialsProvider credentialsProvider =
                        new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(userName, np));
                esClient = new RestHighLevelClient(RestClient.builder(new HttpHost(ip, port))
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder
                                    .setDefaultCredentialsProvider(credentialsProvider)
                                    .setDefaultIOReactorConfig(custom.build());
                        }));
            } else {
                esClient = new RestHighLevelClient(RestClient.builder(new HttpHost(ip, port, "http"))
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder
                                    .setDefaultIOReactorConfig(custom.build());
                        }));
            }

            MainResponse info = esClient.info(RequestOptions.DEFAULT);
            byte version = info.getVersion().major;
            versionMap.put(ip + ":" + port, version);
        } finally {
            if (esClient != null) {
                esClient.close();
            }
        }
    }

    /**
     * Builds a client for the config's schema, ip and port, sends one info request and records the
     * major version. Any failure propagates to the caller after the client is closed.
     */
    private static void initVersion(ElasticsearchConfig elasticsearchConfig) throws Exception {
        RestHighLevelClient esClient = null;
        try {
            String userName = elasticsearchConfig.getUserName();
            String password = elasticsearchConfig.getPassword();
            IOReactorConfig.Builder custom = IOReactorConfig.custom();
            // setDefaultMaxIoThreadCount is static, so it also changes the default for IO reactor
            // configs built afterwards; this builder itself is limited to two IO threads.
            IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
            custom.setIoThreadCount(2);
            SSLContext sslContext = null;
            HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
            // For https without a certificate path the platform's default SSL context is used;
            // with a path, trust comes from that PKCS12 store instead. For http sslContext stays
            // null.
            if ("https".equals(elasticsearchConfig.getSchema())) {
                if (StringUtils.isEmpty(elasticsearchConfig.getCertPath())) {
                    sslContext = SSLContexts.createDefault();
                } else {
                    Path trustStorePath = Paths.get(FileUtils.checkFileUrl(elasticsearchConfig.getCertPath()));
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    // The store is opened with the certificate password, which must be set
                    // whenever a path is; a null one makes toCharArray throw.
                    trustStore.load(Files.newInputStream(trustStorePath), elasticsearchConfig.getCertPassword().toCharArray());
                    final SSLContextBuilder sslContextBuilder = SSLContexts.custom()
                            .loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                    hostnameVerifier = NoopHostnameVerifier.INSTANCE;
                }
            }
            final HostnameVerifier finalHostnameVerifier = hostnameVerifier;
            // Credentials are attached only when both user name and password are non-null; an
            // empty string still counts as set.
            if (userName != null && password != null) {

                final CredentialsProvider credentialsProvider =
                        new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(userName, password));
                final SSLContext finalSslContext = sslContext;
                esClient = new RestHighLevelClient(RestClient
                        .builder(new HttpHost(elasticsearchConfig.getIp(), elasticsearchConfig.getPort(), elasticsearchConfig.getSchema()))
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            httpClientBuilder.disableAuthCaching();
                            httpClientBuilder.setSSLContext(finalSslContext);
                            httpClientBuilder.setSSLHostnameVerifier(finalHostnameVerifier);
                            return httpClientBuilder
                                    .setDefaultCredentialsProvider(credentialsProvider)
                                    .setDefaultIOReactorConfig(custom.build());
                        }));
            } else {
                final SSLContext finalSslContext = sslContext;
                esClient = new RestHighLevelClient(RestClient.builder(new HttpHost(elasticsearchConfig.getIp(), elasticsearchConfig.getPort(), elasticsearchConfig.getSchema()))
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            httpClientBuilder.disableAuthCaching();
                            httpClientBuilder.setSSLContext(finalSslContext);
                            httpClientBuilder.setSSLHostnameVerifier(finalHostnameVerifier);
                            return httpClientBuilder
                                    .setDefaultIOReactorConfig(custom.build());
                        }));
            }

            // Only the major number of the reported version is kept.
            MainResponse info = esClient.info(RequestOptions.DEFAULT);
            byte version = info.getVersion().major;
            //do not flush version when version already put
            versionMap.putIfAbsent(elasticsearchConfig.getIp() + ":" + elasticsearchConfig.getPort(), version);
        } finally {
            // Closed on success and failure alike, so each probe releases its connection pool and
            // IO threads.
            if (esClient != null) {
                esClient.close();
            }
        }
    }


}
