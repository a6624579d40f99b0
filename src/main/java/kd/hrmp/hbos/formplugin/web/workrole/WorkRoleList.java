/*
 * Customizes the work-role list. When opened with a "sourceTypeId" parameter, it renames the
 * "position.name" column using the matching role source type record, unless the id is one of the
 * two kept as is. Every query also drops roles whose source type id is 1020 or 1040. The "bar_new"
 * item is blocked when the admin org passed as "currentObjectPKId" is not enabled.
 * registerListener must subscribe to that item for beforeItemClick to be called for it.
 */
package kd.hrmp.hbos.formplugin.web.workrole;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

public class WorkRoleList extends HRDataBaseList {
    private static final String BAR_NEW = "bar_new";

    protected WorkRolesPageInfoModel getWorkRolesPageInfo() {
        return new WorkRolesPageInfoModel();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        Object sourceTypeId = getView().getFormShowParameter().getCustomParam("sourceTypeId");
        if (null != sourceTypeId) {

            // 来源类型 1050、1060 保留默认列标题
            if ("1050".equals(sourceTypeId) || "1060".equals(sourceTypeId)){
                return;
            }

            DynamicObject sourceTypeDy = getSourceTypeDy(sourceTypeId);
            // Only the first column whose list field key is "position.name" is swapped, at the
            // same index, so the other columns keep their order; the break stops the search after
            // that match.
            for (int i = 0; i < columns.size(); i++) {
                String fieldKey = columns.get(i).getListFieldKey();
                if (HRStringUtils.equals("position.name", fieldKey)) {
                    String fieldName = getFieldNameBySourceType(sourceTypeDy);
                    ListColumn colText = createListColumn("position.name",fieldName,i);
                    args.getListColumns().set(i, colText);
                    break;
                }
            }
        }
    }

    private DynamicObject getSourceTypeDy(Object sourceTypeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolesourcetype");
        // Loads only the name and custom flag of the source type whose primary key is
        // sourceTypeId.
        return helper.queryOne("name,iscustom", sourceTypeId);
    }

    private String getFieldNameBySourceType(DynamicObject roleSourceType) {
        boolean isCustom = roleSourceType.getBoolean("iscustom");
        String sourceTypeName = roleSourceType.getString("name");
        // Non-custom source types get the localized prefix in front of their name; custom types
        // show the name unchanged.
        if (!isCustom) {
            sourceTypeName = ResManager.loadKDString("关联", "WorkRoleList_0", "hrmp-hbos-formplugin") + sourceTypeName;
        }
        return sourceTypeName;
    }

    private ListColumn createListColumn(String key,String caption,int colIndex){
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        // The sequence is the replaced column's index, so the new column sorts into the old one's
        // place.
        col.setSeq(colIndex);
        col.setVisible(11);
        col.setHyperlink(false);
        return col;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters are built first and this one is appended, so both apply.
        super.setFilter(e);
        // 排除来源类型为 1020、1040 的岗位角色
        QFilter sourceTypeFilter = new QFilter("rolesourcetype.id", "not in", Arrays.asList(1020, 1040));
        e.getQFilters().add(sourceTypeFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { BAR_NEW});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        if(HRStringUtils.equals(BAR_NEW,e.getItemKey())){
            // Cancelling the event stops the new-record action after the error is shown.
            if(!isEnabled()) {
                getView().showErrorNotification(
                        ResManager.loadKDString("行政组织未启用，请先启用行政组织后重试", "WorkRoleList_1", "hrmp-hbos-formplugin"));
                e.setCancel(true);
            }

        }
    }

    private boolean isEnabled() {
        // With no "currentObjectPKId" parameter the check is skipped and creation is allowed.
        String adminOrgId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if(adminOrgId!=null) {
            String enable = (String) getAdminorg(adminOrgId).get("enable");
            // Only an enable value of exactly "1" counts as enabled; any other value, including
            // null, blocks creation.
            if(!HRStringUtils.equals("1",enable)) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject getAdminorg(String adminorgId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_adminorg");
        // queryOriginalOne is asked for the enable field only.
        return helper.queryOriginalOne("enable",adminorgId);
    }

}
