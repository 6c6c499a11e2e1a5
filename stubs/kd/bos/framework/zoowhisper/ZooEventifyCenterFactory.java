package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's factory of the ZooKeeper message centre.
 */
public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter center = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return center;
    }
}
