// Stand-in for the maker's logger interface library (com.tobit.loggerInterface).
package com.tobit.loggerInterface;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs attached to one log entry, kept in insertion order.
 */
public class LogData {

    private final Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Adds the pair unless the key is already present (use {@link #addOrUpdate} to replace).
     */
    public LogData add(String key, Object value) {
        if (!data.containsKey(key)) {
            data.put(key, value);
        }
        return this;
    }

    public LogData addOrUpdate(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Map<String, Object> getData() {
        return Collections.unmodifiableMap(data);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
