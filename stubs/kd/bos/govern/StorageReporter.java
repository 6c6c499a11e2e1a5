package kd.bos.govern;

import java.util.List;

/**
 * Stand-in for the platform's reporter interface, through which it hands governance objects on.
 */
public interface StorageReporter {

    void reporter(GovernPoJo object);

    void reporter(List<GovernPoJo> objects);
}
