// Stand-in for the platform: flat queries on the store ("path alias" columns, id always present).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * algoKey is ignored in this stub, which builds the whole data set in memory; the platform
     * uses the key to name the data set it builds.
     */
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return ORM.create().query(entityName, fields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, fields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, fields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : ORM.create().query(entityName, fields, filters, orderBy, top)) {
            rows.add(new Row(obj.values()));
        }
        return new DataSet(rows);
    }
}
