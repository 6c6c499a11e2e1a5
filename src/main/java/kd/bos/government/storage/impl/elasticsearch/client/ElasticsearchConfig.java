/*
 * Collects Elasticsearch connection settings from JVM system properties, or takes them directly
 * through the second constructor. The no-argument constructor calls init. init lets
 * getAndSetESConfig pick a property set and read the URL, credentials and TLS settings, then
 * decodes the password and splits the URL into host and port. The getters only expose the fields
 * afterwards. When no URL is configured at all, ip and type stay null and port stays 0.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import kd.bos.encrypt.Encrypters;
import kd.bos.government.Constant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Description:从System.property 获取的配置信息类
 */
public class ElasticsearchConfig {

    private static Log logger = LogFactory.getLog(ElasticsearchConfig.class);

    private String clusterName;
    private String ip;
    private int port;
    private String userName;
    private String password;
    private String type;
    private String schema;
    private String certPath;
    private String certPassword;

    public ElasticsearchConfig() {
        init();
    }

    /**
     * Takes every value as given: nothing is decoded, and type and clusterName stay null.
     */
    public ElasticsearchConfig(String ip, int port, String userName, String password, String schema,
                               String certPath, String certPassword) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
        this.certPath = certPath;
        this.certPassword = certPassword;
    }


    private final void init() {
        String url = getAndSetESConfig();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Only the password is decoded here; the certificate password was already decoded inside
        // getAndSetESConfig.
        if (StringUtils.isNotEmpty(password)) {
            this.password = Encrypters.decode(this.password);
        }
        String text = url;
        // The scheme written in the URL is dropped and never used; schema comes only from the SSL
        // flag. The prefix is stripped only when '://' sits after at least one character.
        int schemeIdx = url.indexOf("://");
        if (schemeIdx > 0) {
            text = url.substring(schemeIdx + 3);
        }
        // The last colon separates the port, e.g. text h:9200 gives ip h and port 9200. Text
        // without a colon becomes the ip and port stays 0. An unparsable port is logged and port
        // stays 0, while ip is still taken from before the colon.
        int portIdx = text.lastIndexOf(":");
        if (portIdx > 0) {
            try {
                this.port = Integer.parseInt(text.substring(portIdx + 1));
            } catch (NumberFormatException e) {
                logger.error("monitor.es.url parse exception ,check it ", e);
            }
            this.ip = text.substring(0, portIdx);
        } else {
            this.ip = text;
        }
        // clusterName is read only when the client type is something other than highLevel,
        // compared ignoring case.
        this.type = System.getProperty(Constant.KEY_ES_CLIENT_TYPE, "highLevel");
        if (!"highLevel".equalsIgnoreCase(this.type)) {
            this.clusterName = System.getProperty(Constant.KEY_ES_CLUSTERNAME);
        }
    }

    /**
     * Properties under gov.reporter.es take precedence; the Constant keys are read only when
     * gov.reporter.es.url is unset or empty. Returns the URL with one trailing slash removed. When
     * neither URL is set it returns an empty string, and only schema has been assigned.
     */
    private String getAndSetESConfig() {
        String url = System.getProperty("gov.reporter.es.url");
        //default schema
        this.schema = "http";
        if(StringUtils.isNotEmpty(url)){
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            this.userName = System.getProperty("gov.reporter.es.user");
            this.password = System.getProperty("gov.reporter.es.pwd");
            // Boolean.getBoolean is true only when the named system property equals true, ignoring
            // case; otherwise schema stays http and no certificate settings are read.
            boolean sslEnable = Boolean.getBoolean("gov.reporter.es.ssl.enable");
            if (sslEnable) {
                this.schema = "https";
                this.certPath = System.getProperty("gov.reporter.es.certificate.path");
                this.certPassword = System.getProperty("gov.reporter.es.certificate.password");
                if (StringUtils.isNotEmpty(this.certPassword)) {
                    this.certPassword = Encrypters.decode(this.certPassword);
                }
            }
        }else{
            url = System.getProperty(Constant.KEY_ES_URL);
            if (StringUtils.isEmpty(url)) {
                logger.error("monitor elasticsearch url is empty.");
                return "";
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            this.userName = System.getProperty(Constant.KEY_ES_USERNAME);
            this.password = System.getProperty(Constant.KEY_ES_PASSWORD);
            boolean sslEnable = Boolean.getBoolean(Constant.ES_SSL_ENABLE);
            if (sslEnable) {
                this.schema = "https";
                this.certPath = System.getProperty(Constant.ES_CERTIFICATE_PATH);
                this.certPassword = System.getProperty(Constant.ES_CERTIFICATE_PD);
                if (StringUtils.isNotEmpty(this.certPassword)) {
                    this.certPassword = Encrypters.decode(this.certPassword);
                }
            }
        }
        return url;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
