package app.obmeria.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that a screen keeps across its own re-creation, by screen and key; a null value removes
 * the entry.
 */
public class FragCache {

    private static final Map<String, Map<String, String>> cache = new HashMap<>();

    public static synchronized void put(String fragment, String key, String value) {
        Map<String, String> values = cache.computeIfAbsent(fragment, name -> new HashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
