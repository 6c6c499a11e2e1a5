package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Stand-in for the platform's configuration centre: keeps the listeners a module registers for a
 * setting; this machine's settings do not change at run time, so none is called.
 */
public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> listeners = new ConcurrentHashMap<>();

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
