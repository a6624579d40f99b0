/*
 * Opens a standard list page in a new main tab, showing records of the entity pageNumber filtered
 * to role equal to roleId. The role is looked up first only to build the caption, and roleId is
 * also passed as a custom parameter.
 */
package kd.hrmp.hbos.formplugin.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;

public class WorkRolesPageUtil {

    /**
     * 角色关联员工列表
     */
    public static void openRelationList(Long roleId, String pageNumber, IFormView formView) {
        DynamicObject role = WorkRoleServiceHelper.getRoleByRoleId(roleId);
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId(pageNumber);
        // 角色ID
        formShowParameter.setCustomParam("roleId", roleId);
        QFilter qFilter = new QFilter("role", "=", roleId);
        formShowParameter.getListFilterParameter().setFilter(qFilter);
        // If no role is found, the list still opens with its default caption; otherwise the
        // caption is the role name followed by a localized suffix.
        if (role != null) {
            formShowParameter.setCaption(role.getString("name") + ResManager.loadKDString("-员工", "WorkRolesPageUtil_1",
                    "hrmp-hbos-formplugin", new Object[0]));
        }
        formView.showForm(formShowParameter);
    }
}
