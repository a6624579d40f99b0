// Stand-in for the platform: exports rows to a file (CSV, one column per head) and returns its URL.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HRExportDataHelper {

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> rows, List<HRExportHeadObject> heads)
            throws IOException {
        StringBuilder csv = new StringBuilder();
        List<String> cells = new ArrayList<>();
        for (HRExportHeadObject head : heads) {
            cells.add(quote(head.getColumnAlias()));
        }
        csv.append(String.join(",", cells)).append('\n');
        for (Map<String, Object> row : rows) {
            cells.clear();
            for (HRExportHeadObject head : heads) {
                Object v = row.get(head.getColumnId());
                cells.add(quote(v == null ? "" : v.toString()));
            }
            csv.append(String.join(",", cells)).append('\n');
        }
        Path file = Files.createTempFile(fileName, ".csv");
        Files.write(file, csv.toString().getBytes(StandardCharsets.UTF_8));
        return file.toUri().toString();
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
    }
}
