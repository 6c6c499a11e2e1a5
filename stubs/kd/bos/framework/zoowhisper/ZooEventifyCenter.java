package kd.bos.framework.zoowhisper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the platform's ZooKeeper message centre: node values under a root path, on the
 * ZooKeeper whose address the region key's setting names.
 */
public class ZooEventifyCenter {

    private final Map<String, ZooKeeper> clients = new ConcurrentHashMap<>();

    public String getNodeValue(String regionKey, String rootPath, String nodeKey) throws Exception {
        try {
            byte[] data = client(regionKey).getData(path(rootPath, nodeKey), false, null);
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    public void setNodeWithPersistent(String regionKey, String rootPath, String nodeKey, String value) throws Exception {
        ZooKeeper zk = client(regionKey);
        String path = path(rootPath, nodeKey);
        StringBuilder parent = new StringBuilder();
        for (String part : path.substring(1, path.lastIndexOf('/')).split("/")) {
            parent.append('/').append(part);
            try {
                zk.create(parent.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignored) {
                // made before
            }
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try {
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            zk.setData(path, data, -1);
        }
    }

    /**
     * The connected client for the address that the region key's setting names.
     */
    public ZooKeeper client(String regionKey) throws Exception {
        String url = System.getProperty(regionKey);
        if (url == null) {
            throw new IllegalStateException(regionKey + " is not set");
        }
        ZooKeeper zk = clients.get(url);
        if (zk == null) {
            CountDownLatch connected = new CountDownLatch(1);
            zk = new ZooKeeper(url, 30000, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(30, TimeUnit.SECONDS)) {
                zk.close();
                throw new IllegalStateException("no ZooKeeper at " + url);
            }
            clients.put(url, zk);
        }
        return zk;
    }

    private static String path(String rootPath, String nodeKey) {
        return (rootPath.startsWith("/") ? "" : "/") + rootPath + "/" + nodeKey;
    }
}
