/*
 * Locates, tests and connects to the monitoring database. getDbConfig resolves a DBConfig from an
 * in-memory cache, then from the config-center node under the cluster's root path, then through
 * MCApiUtil when mc.server.url is set. Each candidate has its password decoded, and a live JDBC
 * connection must succeed before it is cached or written back. testConnection records the outcome
 * in a system property, and once that property is set dbIsConfigured reads it instead of probing.
 * The other helpers turn a DBConfig into a driver class, a URL and connection properties, or build
 * dialect SQL that lists a table's primary-key columns.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.government.Constant;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 监控存储库工具
 *
 */
@SuppressWarnings({"unchecked", "AlibabaConstantFieldShouldBeUpperCase"})
public class DBHelper {

    private static final Log logger = LogFactory.getLog(DBHelper.class);

    // Passed as connectTimeout, socketTimeout and initialTimeout; each JDBC driver reads these in
    // its own unit.
    private static final int TIMEOUT_DEFAULT = 3000;

    // Serves both as the only cache key in dbConfigMap and as the node name read and written under
    // getRootPath().
    private static final String DB_CONFIG = "dbConfig";


    // Holds at most one entry, under DB_CONFIG; clearCache empties it so the next getDbConfig
    // reloads.
    private static final Map<String, DBConfig> dbConfigMap = new ConcurrentHashMap<>(1);

    /**
     * monitor数据库是否已进行配置的标识
     */
    public static boolean dbIsConfigured() {
        try {
            // The property has three states: unset means no probe has run yet, so getDbConfig is
            // called, and testConnection inside it may set the property.
            String isConfigured = System.getProperty(Constant.MONITOR_DB_IS_CONFIGURED);
            if (isConfigured == null) {
                // Reading the property again catches the case where getDbConfig returned a config
                // whose connection test failed and set it to "false".
                if (getDbConfig() == null || "false".equals(System.getProperty(Constant.MONITOR_DB_IS_CONFIGURED))) {
                    return false;
                }
                System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "true");
                return true;
            }
            // Any value other than "true", ignoring case, counts as false.
            return Boolean.getBoolean(Constant.MONITOR_DB_IS_CONFIGURED);
        } catch (Exception e) {
            // Any exception, such as a failed write-back inside getDbConfig, reads as not
            // configured.
            return false;
        }
    }

    /**
     * 获取存储库配置
     */
    public static DBConfig getDbConfig() throws Exception {
        // When the MC switch property is true, the cache is bypassed and the config is reloaded on
        // every call.
        Boolean isConfFromMc = Boolean.parseBoolean(
                System.getProperty(Constant.MC_CONFIG_SWITCH, "false"));
        DBConfig dbConfigInfo = dbConfigMap.get(DB_CONFIG);
        String jsonDbConfig = null;
        if (dbConfigInfo != null && !isConfFromMc) {
            return dbConfigInfo;
        }
        try {
            ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
            // The node holds the JSON form of DBConfig with the password encoded, which is why it
            // is decoded right after parsing.
            jsonDbConfig = messageCenter.getNodeValue(Constant.GOV_CONFIG_REGION, getRootPath(), DB_CONFIG);
            if (jsonDbConfig != null) {
                dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
                dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
                // A config that fails the test is returned without being cached, so the next call
                // probes again; testConnection has already set the configured property to "false".
                if (!testConnection(dbConfigInfo)) {
                    return dbConfigInfo;
                }
                dbConfigMap.put(DB_CONFIG, dbConfigInfo);
                // 从平台下发的dbConfig需判断是否已被修改,若修改则更新
                if (isConfFromMc && dbConfigInfo.getIsModify()) {
                    updateToZk(dbConfigInfo, jsonDbConfig);
                }
            }
        } catch (Exception e) {
            // A config-center failure is treated like an absent node, so the MC fallback can still
            // run.
            dbConfigInfo = null;
            logger.warn("MonitorDbManager getDbConfig from zk exception", e);
        }
        if (dbConfigInfo == null && StringUtils.isNotEmpty(System.getProperty("mc.server.url"))) {
            logger.info("zk为空，再次去MC中查询存储库配置！");
            Map<String, Object> map = new HashMap<>(3);
            map.put("DCID", Instance.getClusterName());
            map.put("key", Constant.MONITOR_DB_CONFIG_ZK_PATH);
            try {
                // Asks MCApiUtil for this cluster's value under the monitor DB config key; the
                // reply is parsed and decoded the same way as the node value.
                jsonDbConfig = (String) MCApiUtil.getMCAPIInfo(Constant.MC_API_GET_MC_DATA,
                    true, null, map);
                if (jsonDbConfig != null) {
                    dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
                    dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
                    if (!testConnection(dbConfigInfo)) {
                        return dbConfigInfo;
                    }
                }
            } catch (Exception e) {
                dbConfigInfo = null;
                if (e instanceof KDException) {
                    // Any KDException other than code "626" is logged with its args, and every
                    // exception is logged once more below.
                    if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                        logger.error("The MonitorDbManager.getDbConfig query db error,"
                            + "errorMessage:" + ((KDException) e).getArgs(), e);
                    }
                } else {
                    logger.error("The MCReporter.saveMonitorDbConfig "
                        + "query db error,errorMessage:" + e.getMessage(), e);
                }
                logger.error(e);
            }
            // A config fetched through MC that passed the test is written back to the
            // config-center node so later lookups find it there; it is not put in the cache.
            if (dbConfigInfo != null) {
                updateToZk(dbConfigInfo, jsonDbConfig);
            }
        }
        return dbConfigInfo;
    }

    /**
     * 更新本地存储库配置到zk
     */
    private static void updateToZk(DBConfig dbConfigInfo, String jsonDbConfig) throws Exception {
        // When the config is flagged as modified, the flag is cleared and the JSON is rebuilt from
        // the object. Otherwise the JSON passed in is written unchanged.
        if (dbConfigInfo.getIsModify()) {
            dbConfigInfo.setIsModify(false);
            // Only the JSON gets the encoded password; the cached object keeps the decoded one.
            String password = dbConfigInfo.getPassword();
            dbConfigInfo.setPassword(Encrypters.encode(password));
            jsonDbConfig = JSONUtils.toString(dbConfigInfo);
            dbConfigInfo.setPassword(password);
        }
        // Writes under the same region, root path and node name that getDbConfig reads.
        ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
        messageCenter.setNodeWithPersistent(Constant.GOV_CONFIG_REGION, getRootPath(), DB_CONFIG,
            jsonDbConfig);
    }

    /**
     * 获取查询主键sql语句
     */
    public static String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
        // The first branch reads user_constraints, where unquoted names are stored upper-case, so
        // the table name is upper-cased; key columns come back in position order.
        if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
            return
                "/*dialect*/select col.column_name from user_constraints con, user_cons_columns " +
                "col where con.constraint_name = col.constraint_name and con.constraint_type='P' " +
                "and col.table_name = '" + tableName.toUpperCase() + "' order by position";
        } else if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
            // The name is matched as given and limited to the current schema through schema().
            return "/*dialect*/select column_name from information_schema.key_column_usage where " +
                "table_name = '" + tableName + "' and TABLE_SCHEMA = schema() and constraint_name" +
                "= 'PRIMARY'";
        } else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType
                || DBType.KingBase == dbType || DBType.Vastbase == dbType
                || DBType.Gbase == dbType || DBType.Gauss200 == dbType) {
            // The name is lower-cased to match how these catalogs store unquoted identifiers;
            // constraints join key columns on both name and schema.
            return
                "/*dialect*/select kcu.column_name as key_column from information_schema" +
                ".table_constraints tco join information_schema.key_column_usage kcu on kcu" +
                ".constraint_name = tco.constraint_name and kcu.constraint_schema = tco" +
                ".constraint_schema and kcu.constraint_name = tco.constraint_name where tco" +
                ".constraint_type = 'PRIMARY KEY' and kcu.table_name = '" + tableName
                    .toLowerCase() + "' order by kcu.ordinal_position";
        } else if (DBType.SQLServer == dbType) {
            // Uses the sys* catalog tables to find the index key columns of a user table whose
            // index is also a primary-key object.
            return
                "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id " +
                "and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id" +
                "=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects" +
                " where xtype = 'PK' and name = i.name) and o.name= '" + tableName.toUpperCase() + '\'';
        } else if (DBType.YasDB == dbType) {
            // Same query as the first branch but with no ORDER BY, so the column order is not
            // fixed.
            return
                    "/*dialect*/select col.column_name from user_constraints con, user_cons_columns " +
                            "col where con.constraint_name = col.constraint_name and con.constraint_type='P' " +
                            "and col.table_name = '" + tableName.toUpperCase() + "'";
        } else {
            // Any other type fails at once with a RuntimeException naming the type.
            throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
        }

    }

    /**
     * 测试数据库连接
     */
    private static boolean testConnection(DBConfig dbConfigInfo) {
        // Opens a connection and closes it through try-with-resources; success or any failure is
        // recorded in the configured property.
        try (Connection connection = getDBConnection(dbConfigInfo)) {
            System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "true");
            return true;
        } catch (Exception e) {
            System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "false");
            return false;
        }
    }

    // The path is scoped by cluster, so each cluster keeps its own dbConfig node.
    public static String getRootPath() {
        return Instance.getClusterName() + Constant.MONITOR_CONFIG_ZK_PATH;
    }


    /**
     * 获取数据库连接
     */
    public static Connection getDBConnection(DBConfig dbConfig) throws Exception {
        Properties prop = getDBProperties(dbConfig);
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        // The driver is created by reflection and called directly instead of through
        // DriverManager.
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        return driver.connect(prop.getProperty("url"), prop);
    }

    private static Properties getDBProperties(DBConfig dbConfig) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", getDriver(dbConfig.getEnumDbType()));
        prop.setProperty("url", getURL(dbConfig.getEnumDbType(),
            dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName()));
        prop.setProperty("user", dbConfig.getUserName());
        prop.setProperty("password", dbConfig.getPassword());

        // Set for every type except DBType.Oracle; the URL from getURL already carries the
        // database name in all cases.
        if (DBType.Oracle != dbConfig.getEnumDbType()) {
            prop.setProperty("database", dbConfig.getDbName());
        }
        return prop;
    }

    /**
     * 生成驱动类
     */
    private static String getDriver(DBType dbType) {
        String driver;
        // Each listed case maps to its driver class; any other type, including DBType.MySQL and
        // DBType.TiDB, falls to com.mysql.cj.jdbc.Driver.
        switch (dbType) {
            case Oracle:
                driver = "oracle.jdbc.driver.OracleDriver";
                break;
            case SQLServer:
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                break;
            case Gbase:
                driver = "org.gbase.Driver";
                break;
            case PostgreSQL:
                driver = "org.postgresql.Driver";
                break;
            case DM:
                driver = "dm.jdbc.driver.DmDriver";
                break;
            case KingBase:
                driver = "com.kingbase8.Driver";
                break;
            case TDSQL:
                driver = "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
                break;
            case Vastbase:
                driver = "cn.com.vastbase.Driver";
                break;
            case YasDB:
                driver = "com.yashandb.jdbc.Driver";
                break;
            case GaussDB:
                driver = "com.huawei.opengauss.jdbc.Driver";
                break;
            case OceanBase_Oracle:
                driver = "com.oceanbase.jdbc.Driver";
                break;
            default:
                driver = "com.mysql.cj.jdbc.Driver";

        }
        return driver;
    }

    /**
     * 生成URL
     */
    private static String getURL(DBType dbType, String ip, int port, String instance) {
        String url;

        // A null or empty database name becomes "", so URLs end in "/" rather than "/null".
        if (StringUtils.isEmpty(instance)) {
            instance = "";
        }
        switch (dbType) {
            case Oracle:
                url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + instance;
                break;
            case SQLServer:
                // The encrypt and trustServerCertificate options are appended only when
                // DataSourceURLs.sqlServerUnusedTLS is set.
                url = "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + instance
                    + (DataSourceURLs.sqlServerUnusedTLS ?
                    ";encrypt=false;trustServerCertificate=true" : "");
                break;
            case Gbase:
                url = "jdbc:gbase://" + ip + ":" + port + "/" + instance;
                break;
            case PostgreSQL:
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + instance;
                break;
            case DM:
                // A comma in ip selects the cluster form, which names the server group with
                // DataSourceURLs.dmClusterServerName and leaves out the database name. For
                // example, ip "h1,h2" with port 5236 gives "(h1,h2:5236)" after the group name.
                if (isCluster(ip)) {
                    url = "jdbc:dm://" + DataSourceURLs.dmClusterServerName + "?"
                        + DataSourceURLs.dmClusterServerName + "=(" + ip + ":" + port + ")";
                } else {
                    url = "jdbc:dm://" + ip + ":" + port + "/" + instance;
                }
                break;
            case KingBase:
                url = "jdbc:kingbase8://" + ip + ":" + port + "/" + instance;
                break;
            case TDSQL:
                // Several hosts switch to the loadbalance URL, with the same host, port and
                // database layout.
                if (isCluster(ip)) {
                    url = "jdbc:tdsql-mysql:loadbalance://" + ip + ":" + port + "/" + instance;
                } else {
                    url = "jdbc:tdsql-mysql://" + ip + ":" + port + "/" + instance;
                }
                break;
            case Vastbase:
                url = "jdbc:vastbase://" + ip + ":" + port + "/" + instance;
                break;
            case YasDB:
                // These three cases return at once instead of assigning url, with the same
                // host:port/database shape.
                return "jdbc:yasdb://" + ip + ":" + port + "/" + instance;
            case GaussDB:
                return "jdbc:opengauss://" + ip + ":" + port + "/" + instance;
            case OceanBase_Oracle:
                return "jdbc:oceanbase://" + ip + ":" + port + "/" + instance;
            default:
                url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
        }
        return url;
    }


    // Any comma in the ip field marks a multi-host address.
    private static boolean isCluster(String ip) {
        return ip.contains(",");
    }

    /**
     * 获取数据库连接url
     */
    public static String getDbUrl(DBConfig dbConfig) {
        DBType dbType = dbConfig.getEnumDbType();
        String ip = dbConfig.getIp();
        int port = dbConfig.getPort();
        String db = dbConfig.getDbName();

        // This goes through DataSourceURLs rather than getURL; for a cluster, hosts and port are
        // passed as one string, so "h1,h2" with 3306 becomes "h1,h2:3306".
        boolean isCluster = isCluster(dbConfig.getIp());

        if (isCluster) {
            String clusterDbUrl = ip + ":" + port;
            return DataSourceURLs.genClusterUrl(dbType, clusterDbUrl, db);
        } else {
            return DataSourceURLs.genURL(dbType, ip, port, db);
        }
    }


    // The configured system property is left as it is, so dbIsConfigured keeps its last answer.
    public static void clearCache() {
        dbConfigMap.clear();
    }
}
