// Stand-in for the platform: the log of an import run; a row with a message logged has failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new TreeMap<>();

    public void log(Integer row, String message) {
        messages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    /** The messages logged, by row of the sheet. */
    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public boolean isFailed(Integer row) {
        return messages.containsKey(row);
    }
}
