package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.OperationService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The server work of saving the members page of a work group (named by its metadata): the member
 * rows (entry entryentity) become the group's member relations (hbos_grouppersonrel). A row
 * loaded from a relation (its id) writes it back, a new row adds one, and the relations of the
 * group no row holds any more are removed.
 */
public class GroupPersonOperationService implements OperationService {

    /** The fields of a member row and of its relation. */
    private static final String[][] FIELDS = { { "groupperson", "person" }, { "empposorgrel", "empposorgrel" },
        { "pernontsprop", "pernontsprop" }, { "percontact", "percontact" }, { "task", "task" }, { "groupleader", "groupleader" },
        { "groperstatus", "groperstatus" }, { "startdate", "startdate" }, { "outdate", "enddate" } };

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        long groupId = view.getModel().getDataEntity().getLong("workgroup.id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_grouppersonrel");
        List<DynamicObject> rels = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            // A row whose id has no stored relation is treated as new and gets a fresh relation
            // under the group.
            DynamicObject rel = row.getLong("id") == 0 ? null : helper.queryOne(row.getLong("id"));
            if (rel == null) {
                rel = helper.generateEmptyDynamicObject();
                rel.set("workgroup", groupId);
            } else {
                // Only the ids of relations found are kept, and the group's other relations are
                // deleted below.
                ids.add(row.getLong("id"));
            }
            for (String[] field : FIELDS) {
                // Each row field is copied into its relation field; outdate goes into enddate.
                rel.set(field[1], row.get(field[0]));
            }
            rels.add(rel);
        }
        // The delete runs before the save, so relations just created are not yet stored and cannot
        // be caught by the "not in" filter.
        helper.deleteByFilter(new QFilter[] { new QFilter("workgroup", "=", groupId), new QFilter("id", "not in", ids) });
        helper.save(rels.toArray(new DynamicObject[0]));
    }
}
