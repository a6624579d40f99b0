// Stand-in for the platform: the one in-memory H2 database behind every route; tables come from entity metadata.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DB {

    private static Connection connection;

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createTables();
        }
        return connection;
    }

    /** Empties the store: every table dropped and made again from the metadata. */
    public static synchronized void reset() {
        TX.reset();
        try (Statement st = connection().createStatement()) {
            connection.setAutoCommit(true);
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        createTables();
    }

    private static void createTables() {
        for (String number : EntityMetadataCache.allEntityNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (type.getAlias() == null) {
                continue;
            }
            createTable(type, "fid BIGINT PRIMARY KEY");
            for (EntryType entry : type.getEntries().values()) {
                createTable(entry, "fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0");
            }
        }
    }

    private static void createTable(DynamicObjectType type, String keys) {
        execute(null, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keys + ")", null);
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (p.getAlias() != null && !(p instanceof EntryProp) && !"id".equals(p.getName())) {
                execute(null, "ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " "
                        + sqlType(((FieldProp) p).getKind()), null);
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    /** The rows of a result, each a map of column label to value. */
    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                row.put(md.getColumnLabel(i).toLowerCase(), v);
            }
            rows.add(row);
        }
        return rows;
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : rows(rs)) {
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
            }
        }
        return ps;
    }
}
