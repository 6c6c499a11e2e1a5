package kd.bos.govern;

/**
 * Stand-in for the platform's governance configuration constants, which the module's own extend.
 */
public class GovernConfigs {
}
