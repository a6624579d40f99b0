// Stand-in for the platform: emptiness of a collection or a map.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> items) {
        return items == null || items.isEmpty();
    }
}
