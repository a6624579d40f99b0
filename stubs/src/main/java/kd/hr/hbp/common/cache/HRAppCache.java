// Stand-in for the platform: the app caches, kept in memory.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache {

    private static final Map<String, Map<String, Object>> APPS = new HashMap<>();

    public static IHRAppCache get(String appId) {
        Map<String, Object> values = APPS.computeIfAbsent(appId, k -> new HashMap<>());
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                Object v = values.get(key);
                if (v == null || type.isInstance(v)) {
                    return type.cast(v);
                }
                return type == String.class ? type.cast(v.toString()) : type.cast(Long.valueOf(v.toString()));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    public static void clearAll() {
        APPS.clear();
    }
}
