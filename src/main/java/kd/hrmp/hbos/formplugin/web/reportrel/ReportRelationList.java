/*
 * Shows the reporting relations of one position or one administrative organization, and decides
 * which one from the form id of the grandparent page. That form id is checked against the position
 * page entity and the position relate number from the model: a match on either means position, and
 * anything else means adminorg. The same three-way choice feeds the list filter, the role F7
 * filter, the parameters for the "showchange" page and the enable check before "new". The model is
 * created in initialize, so every later handler depends on initialize having run first. The id
 * used throughout is the "currentObjectPKId" custom parameter of this view.
 */
package kd.hrmp.hbos.formplugin.web.reportrel;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRShowPageUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.common.model.RoleReportRelListModel;

public class ReportRelationList extends HRDataBaseList {

    /**
     * Supplies the form numbers used to tell the position case from the adminorg case, and the
     * form id of the change list; it stays null until initialize assigns it.
     */
    private RoleReportRelListModel roleReportReLListModel;

    @Override
    public void initialize() {
        super.initialize();
        initRoleReportRelListModel(getRoleReportRelListInfo());
    }

    private void initRoleReportRelListModel(RoleReportRelListModel roleReportReLListModel) {
        this.roleReportReLListModel = roleReportReLListModel;
    }

    /**
     * Protected hook, so a subclass can supply a model with other form numbers; the base version
     * returns a default-constructed model.
     */
    protected RoleReportRelListModel getRoleReportRelListInfo() {
        return new RoleReportRelListModel();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        // keep only the reporting types of base data "1010" in the filter combo
        String sql = "select fid from t_hbss_orgteamtype where FBASEDATAID = ?";
        Object[] params = new Object[] { "1010" };
        // Collects every fid returned into a set of strings; when no row matches, the set is empty
        // and the loop below then strips every combo item.
        Set<String> set = HRDBUtil.query(new DBRoute("hbss"), sql, params, new ResultSetHandler<Set<String>>() {
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getString("fid"));
                }
                return set;
            }
        });
        for (FilterColumn curFilterColumn : commonFilterColumns) {
            // Only the reporting type name column is narrowed, and the cast relies on that column
            // being a CommonFilterColumn.
            if ("reportingtype.name".equals(curFilterColumn.getFieldName())) {
                CommonFilterColumn reportTypeNameColumn = (CommonFilterColumn)curFilterColumn;

                // Removing through the iterator lets items be dropped during traversal without a
                // ConcurrentModificationException.
                Iterator<ComboItem> iterator = reportTypeNameColumn.getComboItems().iterator();
                while (iterator.hasNext()) {
                    ComboItem item = iterator.next();
                    // Item values are compared as strings with the fid values; for example, items
                    // with values A and B and a set holding only A leave just A in the combo.
                    if (!set.contains(item.getValue())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Uses the same filter as the role F7 selector, so the list rows and the selectable roles
        // both belong to the current position or adminorg.
        e.addCustomQFilter(getFilter());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "showchange" is handled after an operation; every other key does nothing here.
        switch (operateKey) {
            case "showchange":
                Map<String, Object> paramMap = getParamMap();
                HRShowPageUtils.showWebList(paramMap, this);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the arguments for HRShowPageUtils.showWebList: the change list form id from the
     * model, a new main tab page, and a customParam holding the selected ids under "relation" plus
     * the current id under either "position" or "adminorg".
     */
    private Map<String, Object> getParamMap() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", this.roleReportReLListModel.getReportRelChangeList());
        paramMap.put("showType", ShowType.MainNewTabPage);
        Object[] boIds = getSelectedIds();
        Map<String,Object> customParam = Maps.newHashMapWithExpectedSize(16);
        customParam.put("relation",boIds);
        paramMap.put("customParam",customParam);
        String positionformId = roleReportReLListModel.getPositionPageEntity();
        // Steps up two levels: this view's parent page is fetched without plugins, and that page's
        // parent form id identifies the owning object's form.
        String parentViewId = getView().getFormShowParameter().getParentPageId();
        String formId = getView().getViewNoPlugin(parentViewId).getFormShowParameter().getParentFormId();
        String id = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // positionformId.equals returns false for a null formId, and Objects.equals tolerates
        // nulls, so an unknown grandparent form falls through to the adminorg key.
        if (positionformId.equals(formId)) {
            customParam.put("position",id);
        } else {
            if (Objects.equals(roleReportReLListModel.getPositionRelateNumber(), formId)) {
                customParam.put("position", id);
            } else {
                customParam.put("adminorg", id);
            }
        }
        return paramMap;
    }



    private Object[] getSelectedIds() {

        IListView listView = (IListView) this.getView();
        Object[] selectedIds = listView.getSelectedRows().getPrimaryKeyValues();
        // An empty selection yields null rather than an empty array, so "relation" then carries
        // null to the opened page.
        if (selectedIds.length == 0) {
            return null;
        }
        return selectedIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        // Only "new" is checked; when the owning object is not enabled, the operation is cancelled
        // and the matching error notification is shown.
        if (HRStringUtils.equals(key, "new")) {
            String positionformId = roleReportReLListModel.getPositionPageEntity();
            String parentViewId = getView().getFormShowParameter().getParentPageId();
            String formId = getView().getViewNoPlugin(parentViewId).getFormShowParameter().getParentFormId();
            // The position branches validate against hbos_position and the remaining branch
            // against hbos_adminorg, following the same choice as getFilter.
            if (positionformId.equals(formId)) {
                boolean result = this.parentObjectEnableValidator("hbos_position");
                if (!result) {
                    e.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("岗位未启用，请先启用岗位后重试", "ReportRelationList_1", "hrmp-hbos-formplugin", new Object[0]));
                }
            } else {
                if (Objects.equals(roleReportReLListModel.getPositionRelateNumber(), formId)) {
                    boolean result = this.parentObjectEnableValidator("hbos_position");
                    if (!result) {
                        e.setCancel(true);
                        getView().showErrorNotification(ResManager.loadKDString("岗位未启用，请先启用岗位后重试", "ReportRelationList_1", "hrmp-hbos-formplugin", new Object[0]));
                    }
                } else {
                    boolean result = this.parentObjectEnableValidator("hbos_adminorg");
                    if (!result) {
                        e.setCancel(true);
                        getView().showErrorNotification(ResManager.loadKDString("行政组织未启用，请先启用行政组织后重试", "ReportRelationList_0", "hrmp-hbos-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Returns false when currentObjectPKId is empty; otherwise it parses the id as a Long, which
     * throws on non-numeric text, loads only the enable field of that record, and reports true
     * just when enable is "1".
     */
    private boolean parentObjectEnableValidator(String pageNumber) {
        String id = ((String) getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        if (HRStringUtils.isEmpty(id)) {
            return false;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        DynamicObject dyn = serviceHelper.queryOriginalOne("enable", Long.valueOf(id));
        String enable = dyn.getString("enable");
        if (HRStringUtils.equals("1", enable)) {
            return true;
        }
        return false;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the role name F7 in the filter container is narrowed to the current object.
        if (HRStringUtils.equals("role.name", fieldName)) {
            args.addCustomQFilter(getFilter());
        }
    }

    /**
     * Builds an equality filter on position or adminorg with the id string from the custom
     * parameter, which may itself be null.
     */
    private QFilter getFilter() {

        String positionformId = this.roleReportReLListModel.getPositionPageEntity();
        String parentViewId = getView().getFormShowParameter().getParentPageId();
        String formId = getView().getViewNoPlugin(parentViewId).getFormShowParameter().getParentFormId();
        QFilter filter = null;
        String id = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if (positionformId.equals(formId)) {
            filter = new QFilter("position", "=", id);
        } else {
            if (Objects.equals(roleReportReLListModel.getPositionRelateNumber(), formId)) {
                filter = new QFilter("position", "=", id);
            } else {
                filter = new QFilter("adminorg", "=", id);
            }
        }
        return filter;
    }

}
