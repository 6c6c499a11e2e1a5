package kd.bos.armor.transport.command.vo;

import java.util.Map;

import kd.bos.govern.GovernData;

/**
 * Stand-in for the platform's NodeVo governance object.
 */
public class NodeVo extends GovernData {

    public NodeVo(Map<String, ?> fields) {
        super(fields);
    }
}
