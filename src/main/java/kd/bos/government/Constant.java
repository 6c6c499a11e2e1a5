/*
 * Holds the shared names for the governance side: property keys, Elasticsearch index prefixes,
 * ZooKeeper paths and MC service routes. Every value built from Instance.getClusterName() or
 * System.getProperty is fixed once, when the class initializes, so later property changes are not
 * seen here. STORAGE_DAYS_MAX uses Integer.parseInt, so a non-numeric setting makes class
 * initialization fail, while the Integer.getInteger fields fall back to their defaults. The index
 * prefixes start with the lower-cased cluster name, e.g. cluster "Prod" with no suffix property
 * gives "prod-metrics-". Each ZooKeeper path is built on MONITOR_CONFIG_ZK_PATH.
 */
package kd.bos.government;

import kd.bos.govern.GovernConfigs;
import kd.bos.instance.Instance;

/**
 * 治理面常量：索引名称、配置项、配置路径等
 */
public class Constant extends GovernConfigs {

    /**
     * 治理面zk地址配置项
     */
    public static final String GOV_CONFIG_REGION = "gov.zk.url";

    /**
     * 存储接口调用数据
     */
    public static final String API_CALL = "apiCall";

    /**
     * 存储元数据数据
     */
    public static final String API_METADATA = "apiMetadata";

    /**
     * 存储元数据的标示，集群名加apiMetadata
     */
    public static final String API_METADATA_CLUSTER = Instance.getClusterName() + "_" + API_METADATA;

    /**
     * Sword 标识
     */
    public static final String SWORD = "sword";

    /**
     * 集群名称（小写）
     */
    public static final String CLUSTER_NAME = Instance.getClusterName().toLowerCase();

    /**
     * 存储天数
     */
    public static final int STORAGE_DAYS_MAX = Integer.parseInt(System.getProperty("apm.gov.storage.days", "1"));

    /**
     * Holds only the name of the property that STORAGE_DAYS_MAX read at load time, so code that
     * needs the current value can read it again.
     */
    public static final String APM_GOV_STORAGE_DAYS = "apm.gov.storage.days";

    /**
     * 是否异步写入治理面数据
     */
    public static final String APM_STORAGE_ASYNC = "apm.gov.invoke.report.storage.async";

    /**
     * Defaults to "-", so each prefix that appends it ends in a dash; MULTI_TENANT_INDEX_PRE
     * writes its dash directly and ignores this setting.
     */
    private static final String GOV_INDEX_NAME_SUFFIX = System.getProperty("gov.reporter.es.index.suffix", "-");

    /**
     * 全景-服务关系数据索引前缀
     */
    public static final String TOPOLOGY_PRE = CLUSTER_NAME + "-servicerelation" + GOV_INDEX_NAME_SUFFIX;

    /**
     * 全景-服务-实例关系数据索引前缀
     */
    public static final String TOPOLOGY_SERVICE_PRE = CLUSTER_NAME + "-serviceinstancerelation" + GOV_INDEX_NAME_SUFFIX;

    /**
     * 全景中展现的接口调用数据当前索引
     */
    public static final String API_CALL_DATA = CLUSTER_NAME + "-apicalldata" + GOV_INDEX_NAME_SUFFIX;
    /**
     * 限流降级数据索引
     */
    public static final String ARMOR_LINK_DATA = CLUSTER_NAME + "-armorlinkdata" + GOV_INDEX_NAME_SUFFIX;

    /**
     * SWORD span 数据索引
     */
    public static final String SWORD_SPAN_DATA = CLUSTER_NAME + "-span" + GOV_INDEX_NAME_SUFFIX;

    /**
     * 指标数据索引
     */
    public static final String METRIC_INDEX_PRE = CLUSTER_NAME + "-metrics" + GOV_INDEX_NAME_SUFFIX;

    /**
     * 异常数据索引前缀
     */
    public static final String EVENT_DATA_INDEX_PRE = CLUSTER_NAME + "-eventdata" + GOV_INDEX_NAME_SUFFIX;

    /**
     * 中台多租户数据分别存储索引前缀
     */
    public static final String MULTI_TENANT_INDEX_PRE = CLUSTER_NAME + "-multitenant-";

    /**
     * Sword 索引配置项
     */
    public static final String SWORD_INDEX_PRE = "trace.sword.es.index";


    /**
     * 最大查询日志范围
     */
    public static final int SEARCH_RANGE_MAX = Integer.getInteger("monitor.log.maxSearchRange", 5);

    /**
     * es 地址
     */
    public static final String KEY_ES_URL = "monitor.es.url";
    /**
     * es 用户名
     */
    public static final String KEY_ES_USERNAME = "monitor.es.user";
    /**
     * es 密码
     */
    public static final String KEY_ES_PASSWORD = "monitor.es.password";

    /**
     * ES证书地址
     */
    public static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";

    /**
     * ES证书密码
     */
    public static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
    /**
     * ES是否启用SSL验证
     */
    public static final String ES_SSL_ENABLE = "monitor.es.ssl.enable";
    /**
     * es 客户端类型
     */
    public static final String KEY_ES_CLIENT_TYPE = "monitor.es.client.type";

    /**
     * es 集群名称
     */
    public static final String KEY_ES_CLUSTERNAME = "monitor.es.clustername";


    /**
     * 监控配置-判断是否已经配置过数据管理策略
     */
    public static final String MONITOR_DB_IS_CONFIGURED = "isDBConfigured";

    /**
     * Only the property key is held here; nothing in this class reads its value.
     */
    public static final String MC_CONFIG_SWITCH = "monitor.db.mcconf.switch";

    /**
     * 监控配置-配置路径
     */
    public static final String MONITOR_CONFIG_ZK_PATH = "/runtime/monitor/config";

    /**
     * Resolves to "/runtime/monitor/config/dbConfig", whose last segment is repeated by
     * MONITOR_DB_CONFIG_ZK_PATH_NODEKEY.
     */
    public static final String MONITOR_DB_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/dbConfig";

    /**
     * Bare node name, equal to the last segment of MONITOR_DB_CONFIG_ZK_PATH, so the two must
     * change together.
     */
    public static final String MONITOR_DB_CONFIG_ZK_PATH_NODEKEY = "dbConfig";

    /**
     * RPC配置路径
     */
    public static final String MONITOR_RPC_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/rpcConfig";

    /**
     * Includes the trailing dot so a caller can append a name directly, e.g. "mservice.rpc." plus
     * "timeout".
     */
    public static final String MONITOR_RPC_CONFIG_PREFIX = "mservice.rpc.";

    /**
     * Resolves to "/runtime/monitor/config/govConfig".
     */
    public static final String MONITOR_GOV_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/govConfig";

    /**
     * 统一配置服务地址信息
     */
    public static final String MONITOR_UNIFIED_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/unifiedConfig";

    /**
     * armor 流控配置地址
     */
    public static final String MONITOR_ARMOR_FLOW_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/armorRule/flowRule";
    /**
     * armor 降级配置地址
     */
    public static final String MONITOR_ARMOR_DEGRADE_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/armorRule/degradeRule";

    /**
     *  限流场景配置地址
     */
    public static final String MONITOR_LIMIT_SCENE_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/limitConfig";

/**
 * Resolves to "/runtime/monitor/config/logRuleConfig" and follows any change to
 * MONITOR_CONFIG_ZK_PATH.
 */
public static final String MONITOR_LOG_RULE_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/logRuleConfig";

    /**
     * MC 获取mc值
     */
    public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";

    /**
     * MC 设置mc值
     */
    public static final String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";

    /**
     * 配置修改定时任务，查询多少分钟之内修改的配置
     */
    public static final int MONITOR_CONFIG_SCHEDULE_QUERY_WITHIN_MINUTES = Integer.getInteger("monitor.config.schedule.query.within.minutes", 5);

    /**
     * 配置修改定时任务，配置修改定时任务间隔秒
     */
    public static final int MONITOR_CONFIG_SCHEDULE_EXECUTE_SECONDS = Integer.getInteger("monitor.config.schedule.execute.seconds", 120);

}
