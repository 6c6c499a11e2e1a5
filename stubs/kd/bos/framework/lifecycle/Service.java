package kd.bos.framework.lifecycle;

/**
 * Stand-in for the platform's lifecycle service interface: the platform starts and stops each
 * service it loads through it.
 */
public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
