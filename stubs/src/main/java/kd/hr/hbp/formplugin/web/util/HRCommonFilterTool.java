// Stand-in for the platform: filters by the admin orgs the current user's permission files grant.
package kd.hr.hbp.formplugin.web.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbss.mservice.IHBSSService;

public class HRCommonFilterTool {

    private static List<Long> permittedOrgs() {
        return IHBSSService.getOrgListFromPermFiles(RequestContext.get().getCurrUserId());
    }

    /** Each item's entity field "in" the permitted orgs, ANDed; null when there is no item. */
    public static QFilter assembleQFilterInfo(HRFilterFieldInfo info) {
        QFilter filter = null;
        for (HRFilterFieldItemInfo item : info.getItems()) {
            QFilter f = new QFilter(item.getEntityField(), "in", permittedOrgs());
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }

    /** The field compared with every admin org the user's permission files grant. */
    public static QFilter getAllAdminPermFilter(long userId, String cp, String field) {
        return new QFilter(field, cp, IHBSSService.getAllOrgListFromPermFiles(userId));
    }

    /** Clears the admin-org field when its org is not one the user may manage, and its picker lists only those orgs. */
    public static void setFieldByAdminPerm(AdminOrgPermModel model) {
        setFiledByAdminPerm(model.getView().getModel(), model.getFieldKey());
        BasedataEdit edit = model.getView().getControl(model.getFieldKey());
        edit.addBeforeF7SelectListener(e -> ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", permittedOrgs())));
    }

    /** Clears the admin-org field when its org is not one the user may manage. */
    public static void setFiledByAdminPerm(IDataModel model, String fieldKey) {
        DynamicObject org = (DynamicObject) model.getValue(fieldKey);
        if (org != null && !permittedOrgs().contains(org.getLong("id"))) {
            model.setValue(fieldKey, null);
        }
    }
}
