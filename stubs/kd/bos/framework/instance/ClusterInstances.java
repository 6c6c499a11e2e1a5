package kd.bos.framework.instance;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the platform's registered cluster nodes: the children of /{cluster}/instances on
 * the ZooKeeper of the configUrl setting, each an id with its node JSON (appName and the rest).
 */
public class ClusterInstances {

    public static Map<String, String> getAllOriginNodesString() throws Exception {
        ZooKeeper zk = ZooEventifyCenterFactory.getMessageCenter().client("configUrl");
        String root = "/" + Instance.getClusterName() + "/instances";
        Map<String, String> nodes = new HashMap<>();
        try {
            for (String id : zk.getChildren(root, false)) {
                nodes.put(id, new String(zk.getData(root + "/" + id, false, null), StandardCharsets.UTF_8));
            }
        } catch (KeeperException.NoNodeException e) {
            // no node registered yet
        }
        return nodes;
    }
}
