// Stand-in for the platform: finds the metadata of entities and forms on the class path.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = readJson("entity/" + number + ".json");
            if (json == null) {
                throw new IllegalArgumentException("no metadata for entity " + number);
            }
            type = MainEntityType.parse(number, json);
            TYPES.put(number, type);
        }
        return type;
    }

    public static boolean exists(String number) {
        return TYPES.containsKey(number) || EntityMetadataCache.class.getClassLoader().getResource("entity/" + number + ".json") != null;
    }

    /** Builds a type that lives only in a form (its own fields, nothing stored). */
    public static MainEntityType parseFormType(String number, JSONObject json) {
        return MainEntityType.parse(number, json);
    }

    public static JSONObject readJson(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The numbers of every entity whose metadata is on the class path. */
    public static TreeSet<String> allEntityNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("entity");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] names = new File(url.toURI()).list();
                    for (String name : names == null ? new String[0] : names) {
                        if (name.endsWith(".json")) {
                            numbers.add(name.substring(0, name.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }
}
