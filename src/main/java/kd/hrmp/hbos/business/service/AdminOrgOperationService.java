package kd.hrmp.hbos.business.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.OperationService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.formplugin.web.adminorg.AdminOrgInfoListPlugIn;

/**
 * The server work of saving admin orgs (named by the metadata of the org bill, the org form and the
 * org change bill; it also runs on the bills the admin-org import saves), before the org is
 * written. A new org takes its id here (on a bill, the one its adminorg field will refer to). The
 * org's row in the org structure (hbos_adminstruct) follows its parent: its long number is its
 * parent's, "!", and its number, and the rows below it move along. A bill that leaves the parent or
 * number empty leaves the stored org's own, as the change leaves the org. The default management
 * strategy chosen on the form (stratgytype, hrbu, inheritedorg, sourceorg), when it is not the
 * org's current one, becomes it in haos_defmanagestratgy and the former one is disabled.
 */
public class AdminOrgOperationService implements OperationService {

    private static final String DEF_MANAGE_STRATGY = "haos_defmanagestratgy";

    private final AdminOrgPageInfoModel model = new AdminOrgPageInfoModel();

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        execute(operate.getOperateKey(), new DynamicObject[] { view.getModel().getDataEntity() }, operate.getOption(), result);
    }

    @Override
    public void execute(String operationKey, DynamicObject[] objects, OperateOption option, OperationResult result) {
        for (DynamicObject data : objects) {
            // An entity that has an adminorg property is taken as a bill that refers to the org.
            // Otherwise the object is the org itself and its own id is used.
            boolean bill = data.getDataEntityType().getProperty("adminorg") != null;
            long orgId = bill ? data.getLong("adminorg.id") : data.getLong("id");
            // A zero id marks a new org. The id is made here so the structure row and the strategy
            // can refer to it, and it is set on the data so the org is later written under the
            // same id.
            if (orgId == 0) {
                orgId = ORM.create().genLongId(model.getAdminOrgPageNumber());
                data.set(bill ? "adminorg" : "id", orgId);
            }
            // Only a bill loads the stored org. Its parent and number fill in whatever the bill
            // leaves empty; with no stored org the bill's values stand.
            DynamicObject org = bill ? ORM.create().loadSingle(model.getAdminOrgPageNumber(), orgId) : null;
            long parentId = data.getLong("parent.id") == 0 && org != null ? org.getLong("parent.id") : data.getLong("parent.id");
            String number = StringUtils.isEmpty(data.getString("number")) && org != null ? org.getString("number") : data.getString("number");
            saveStruct(orgId, parentId, number);
            saveStratgy(orgId, data);
        }
    }

    private void saveStruct(long orgId, long parentId, String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getAdminStructPageNumber());
        DynamicObject struct = helper.queryOne(new QFilter[] { new QFilter("adminorg", "=", orgId) });
        if (struct == null) {
            struct = helper.generateEmptyDynamicObject();
            struct.set("adminorg", orgId);
        }
        // A zero parent, or a parent with no structure row, makes the org a root whose long number
        // is its number alone.
        DynamicObject parent = parentId == 0 ? null : helper.queryOne(new QFilter[] { new QFilter("adminorg", "=", parentId) });
        // For example, parent "01!03" and number "07" give "01!03!07".
        String longNumber = (parent == null ? "" : parent.getString("structlongnumber") + "!") + number;
        String old = struct.getString("structlongnumber");
        // When the long number changes, the rows under the old one take the new prefix. A new row
        // with no old long number has nothing below it.
        if (old != null && !old.isEmpty() && !old.equals(longNumber)) {
            // The "!" keeps "01!030" out when "01!03" moves.
            for (DynamicObject sub : helper.query(new QFilter[] { new QFilter("structlongnumber", "like", old + "!%") })) {
                // The part after the old prefix, including its leading "!", is kept: with old
                // "01!03" and new "02!03", "01!03!07" becomes "02!03!07".
                String moved = longNumber + sub.getString("structlongnumber").substring(old.length());
                sub.set("longnumber", moved);
                sub.set("structlongnumber", moved);
                helper.saveOne(sub);
            }
        }
        // The org's own row is saved after its descendants, and longnumber and structlongnumber
        // always hold the same value.
        struct.set("parent", parentId);
        struct.set("longnumber", longNumber);
        struct.set("structlongnumber", longNumber);
        helper.saveOne(struct);
    }

    private void saveStratgy(long orgId, DynamicObject data) {
        String stratgyType = data.getString("stratgytype");
        // With no strategy type chosen, the stored strategies are left as they are.
        if (stratgyType == null || stratgyType.isEmpty()) {
            return;
        }
        DynamicObject stratgy = AdminOrgInfoListPlugIn.getDefStratgyDynamicObject(orgId, refId(data, "hrbu"),
                refId(data, "inheritedorg"), refId(data, "sourceorg"), stratgyType);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(DEF_MANAGE_STRATGY);
        DynamicObject[] current = helper.query(new QFilter[] { new QFilter("adminorg", "=", orgId), new QFilter("enable", "=", "1") });
        // Nothing is written when exactly one enabled strategy matches the chosen one. Zero or
        // several enabled ones are all disabled and the new one is saved, so afterwards exactly
        // one is enabled.
        if (current.length == 1 && same(current[0], stratgy)) {
            return;
        }
        for (DynamicObject old : current) {
            old.set("enable", "0");
        }
        helper.save(current);
        helper.saveOne(stratgy);
    }

    private static boolean same(DynamicObject old, DynamicObject stratgy) {
        for (String field : new String[] { "hrbu", "inheritedorg", "sourceorg" }) {
            if (old.getLong(field + ".id") != stratgy.getLong(field + ".id")) {
                return false;
            }
        }
        return stratgy.getString("stratgytype").equals(old.getString("stratgytype"));
    }

    /**
     * A zero id means the reference is unset and is passed on as null.
     */
    private static Long refId(DynamicObject data, String field) {
        long id = data.getLong(field + ".id");
        return id == 0 ? null : id;
    }
}
