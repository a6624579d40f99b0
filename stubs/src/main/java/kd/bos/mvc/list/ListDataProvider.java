// Stand-in for the platform: reads the rows of a list page from the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityName;
    private List<QFilter> filters;
    private String orderBy;

    void configure(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = ORM.create().load(entityName, filters.toArray(new QFilter[0]), orderBy, 0);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
