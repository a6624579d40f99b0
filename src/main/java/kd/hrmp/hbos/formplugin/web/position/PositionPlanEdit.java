/*
 * Edit plugin for a position's staffing-plan form. Before binding, it reads the position id from
 * "currentObjectPKId" and loads that position. It then sets the admin organization's plan count
 * and the linked position, and counts the employees assigned to the position with a direct SQL
 * query. Existing records open read-only with an audited bill status. A successful "edit"
 * operation switches the view to editing, and toolbar clicks return it to view mode only while
 * "positionplan" holds a non-negative value.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.sql.ResultSet;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.AdminOrgPlanBusinessServiceHelper;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 描述：<br>
 *     职位编制服务页面表单编辑插件
 */
public class PositionPlanEdit extends HRDataBaseEdit {
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only items of the toolbar keyed "tbmain" reach itemClick below.
        addItemClickListeners("tbmain");
    }

    /**
     * @desc：绑定数据前，填充编制数与人员数
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id must be a numeric string: getPositionPlanInfo uses it as a primary key and
        // Long.parseLong below throws for anything else.
        String objectPKId = (String) formShowParameter.getCustomParam("currentObjectPKId");
        // 获取IDataModel为下文进行修改做准备
        IDataModel model = this.getView().getModel();
        // 获取职位编制数量
        getPositionPlanInfo(model, objectPKId);
        // 通过职位Id获取人员数
        int empNum = getEmployeeNumById(Long.parseLong(objectPKId));
        // 设置在编人员数
        getModel().setValue("orgemployeenum",empNum);


    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Any open status other than ADDNEW is forced to VIEW with bill status AUDIT, so the form
        // starts read-only until an edit succeeds.
        if (!OperationStatus.ADDNEW.equals( this.getView().getFormShowParameter().getStatus())){
            getView().setStatus(OperationStatus.VIEW);
            ((BaseView) getView()).setBillStatus(BillOperationStatus.AUDIT);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Switches to edit mode only when the operation key is "edit" and its result reports
        // success; a failed edit leaves the view read-only.
        if(HRStringUtils.equals(key,"edit")&& e.getOperationResult().isSuccess()){
            getView().setStatus(OperationStatus.EDIT);
            ((BaseView) getView()).setBillStatus(BillOperationStatus.EDIT);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 判断点击了哪个按钮
        String key = evt.getItemKey();
        // Read before the key check, so the cast to Integer applies to every clicked item.
        Integer orgNum = (Integer) this.getModel().getValue("positionplan");
        // The modify button changes no status here; editing is enabled through the "edit"
        // operation in afterDoOperation.
        if("bar_modify".equals(key)){
            return;
        }
        if("bar_close".equals(key)){
            // Close with an empty or negative plan does nothing. With, for example, 3 it invokes
            // the refresh operation.
            if(orgNum==null || orgNum <0){
                return;
            }
            this.getView().invokeOperation("refresh");
        }else {
            // Every other item gets the same check. For example, a plan of 5 returns the form to
            // VIEW with bill status AUDIT, while -1 or empty leaves the current status unchanged.
            if(orgNum == null || orgNum < 0){
                return;
            }
            getView().setStatus(OperationStatus.VIEW);
            ((BaseView) getView()).setBillStatus(BillOperationStatus.AUDIT);
        }
    }


    /**
     * @desc：按职位所属行政组织设置编制数，并关联职位
     * @param model
     * @param objectPKId
     */
    private void getPositionPlanInfo(IDataModel model, String  objectPKId) {
        // Loads the position by primary key from the entity named by the page info model.
        DynamicObject positionDy = HRBaseDaoFactory.getInstance(this.getModelInfo().getBillEntityNumber()).queryOne(objectPKId);
        if(positionDy == null){
            return;
        }
        // The plan count is looked up for the position's admin organization, not for the position
        // itself.
        Long adminorgId = positionDy.getLong("adminorg.id");
        // 使用HBOS根据组织查询拥有的编制信息
        Integer orgPlanNum = AdminOrgPlanBusinessServiceHelper.getAdminOrgPlanCount(adminorgId);
        // 设置值
        model.setValue("orgplannum", orgPlanNum);
        // 为赋给编制单--关联职位赋值
        this.getModel().setValue("position",positionDy.getLong("id"));

    }

    public int getEmployeeNumById(long positionId){
        String sql = "select COUNT(FID) as c from t_hers_empposorgrel where FPOSITIONID = ?";
        Object[] params = new Object[]{positionId};
        DBRoute dbRoute = new DBRoute("hers");
        // COUNT returns a single row, so the handler reads column "c" from it. The 0 fallback
        // covers a result set with no row. The query runs on the "hers" database route.
        int empNum = HRDBUtil.query(dbRoute,sql, params, new ResultSetHandler<Integer>(){
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getInt("c");
                }
                return 0;
            }
        });
        return empNum;
    }
}
