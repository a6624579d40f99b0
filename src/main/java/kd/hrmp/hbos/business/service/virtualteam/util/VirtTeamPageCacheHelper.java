package kd.hrmp.hbos.business.service.virtualteam.util;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;

/**
 * Values the plug-ins of one page share (the team page and its attachment plug-in), kept in the
 * cache of that page by its page id.
 */
public class VirtTeamPageCacheHelper {

    /** Keeps the value's text under the key; a null value removes the key. */
    public static void putCache(String key, Object value, String pageId) {
        IPageCache cache = new PageCache(pageId);
        if (value == null) {
            cache.remove(key);
        } else {
            // Kept as text; getCacheAsLong parses it back.
            cache.put(key, value.toString());
        }
    }

    public static String getCache(String key, String pageId) {
        return new PageCache(pageId).get(key);
    }

    /** The value of the key as a number; null when there is none. */
    public static Long getCacheAsLong(String key, String pageId) {
        String value = getCache(key, pageId);
        // An empty value counts as none. Non-numeric text throws NumberFormatException.
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    /**
     * Takes an id for the object of the entity the page is creating and keeps it under the key, so
     * what is attached to the object before it is saved can refer to it.
     */
    public static void cacheIdByPageNumber(String cacheKey, String entityNumber, String pageId) {
        // The id is taken before the object exists. The save operation reads it back from this
        // cache.
        putCache(cacheKey, ORM.create().genLongId(entityNumber), pageId);
    }
}
