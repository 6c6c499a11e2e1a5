/*
 * Returns the ZooKeeper address from the gov.zk.url system property, falling back to configUrl
 * when StringUtils.isEmpty rejects it, or null when both are unset.
 */
package kd.bos.government;

import kd.bos.util.StringUtils;

/**
 * 治理面Zookeeper帮助类
 */
public class GovZKFactory {

    /**
     * 存储配置地址
     */
    private static final String GOV_ZK_URL = "gov.zk.url";

    /**
     * zk配置地址，有则用gov的，没有则用configUrl的
     *
     * @return zk地址
     */
    public static String getZKUrl() {
        String govZKUrl = System.getProperty(GOV_ZK_URL);
        if (StringUtils.isEmpty(govZKUrl)) {
            govZKUrl = System.getProperty("configUrl");
        }
        return govZKUrl;
    }

}
