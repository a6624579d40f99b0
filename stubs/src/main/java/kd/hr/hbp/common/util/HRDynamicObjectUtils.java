// Stand-in for the platform: copies the values of one data object onto another.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every value the target's type holds (its id excepted) from the source. */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, java.util.Collections.emptySet());
    }

    /** As copy, the ignored properties left out. */
    public static void copy(DynamicObject source, DynamicObject target, java.util.Set<String> ignored) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (!"id".equals(e.getKey()) && !ignored.contains(e.getKey()) && target.containsProperty(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
