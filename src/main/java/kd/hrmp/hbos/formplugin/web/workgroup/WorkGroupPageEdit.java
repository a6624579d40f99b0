/*
 * Drives the edit form for a work group opened from a parent list whose custom params carry the
 * owner's id ("currentObjectPKId") and entity type ("hbss_entitytype_id"). New records get the
 * owner prefilled. The owner field caption and the date error wording depend on the entity type:
 * types in WorkGroupHelper.entityTypes mean admin org, "1150" project team and "1160" virtual
 * team. The start date is capped at the current time and must not precede the owner's
 * establishment date, which is looked up in the entity the page model names. Closing the form, or
 * a successful save, refreshes the parent list.
 */
package kd.hrmp.hbos.formplugin.web.workgroup;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

public class WorkGroupPageEdit extends HRDataBaseEdit {

    /**
     * 工作小组的实体上下文模型
     */
    private WorkGroupPageInfoModel workGroupPageInfoModel;

    private void initWorkGroupPageInfo(WorkGroupPageInfoModel workGroupPageInfoModel) {
        this.workGroupPageInfoModel = workGroupPageInfoModel;
    }

    /**
     * Protected hook for the page model; initialize stores whatever it returns, so overriding it
     * changes which entities getChkshowdate queries.
     */
    protected WorkGroupPageInfoModel getWorkGroupPageInfo() {
        return WorkGroupHelper.getDefaultModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Must run before any propertyChanged call, because getChkshowdate reads
        // workGroupPageInfoModel.
        this.initWorkGroupPageInfo(this.getWorkGroupPageInfo());
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The owner id comes from the parent view's params, not this form's. When it is missing or
        // empty, "adminorg" stays unset.
        String orgTeamId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId");
        if (!HRStringUtils.isEmpty(orgTeamId))
            this.getModel().setValue("adminorg", orgTeamId);
    }


    @Override
    public void beforeBindData(EventObject e) {
        String entityType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("adminorg");
        // entityTypes is checked first. A type matching none of the three branches keeps the
        // control's default caption.
        if (WorkGroupHelper.entityTypes.contains(entityType))
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("所属行政组织", "WorkGroupPageEdit_0", "hrmp-hbos-formplugin", new Object[0])));
        else if (HRStringUtils.equals(entityType, "1150")) {
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("所属项目团队", "WorkGroupPageEdit_1", "hrmp-hbos-formplugin", new Object[0])));
        }else if (HRStringUtils.equals(entityType, "1160")) {
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("所属虚拟团队", "WorkGroupPageEdit_2", "hrmp-hbos-formplugin", new Object[0])));
        }
        DateEdit dateEdit = (DateEdit) this.getControl("startdate");

        // The bound is the current moment, so no future start date can be picked.
        dateEdit.setMaxDate(new Date());

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        IFormView view = this.getView();
        if (HRStringUtils.equals(operateKey, "close")) {
            view.getParentView().invokeOperation("refresh");
            view.sendFormAction(this.getView().getParentView());
        } else if (HRStringUtils.equals(operateKey, "save")) {
            // Save-and-new only refreshes the parent, with no notification, and returns before the
            // plain-save branch so the parent is not refreshed twice.
            if (e.getSource() instanceof SaveAndNew) {
                if (e.getOperationResult().isSuccess()) {
                    view.getParentView().invokeOperation("refresh");
                    view.sendFormAction(this.getView().getParentView());
                }
                return;
            }

            if (e.getOperationResult().isSuccess()) {
                // The notification goes to the parent view, followed by the same refresh and
                // action push as on close.
                view.getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "WorkGroupPageEdit_3", "hrmp-hbos-formplugin", new Object[0]));
                view.getParentView().invokeOperation("refresh");
                view.sendFormAction(this.getView().getParentView());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Runs only when startdate changes to a non-null value. Clearing it below fires this event
        // again, and the null check ends that second pass.
        if (HRStringUtils.equals("startdate", fieldKey) && null != this.getView().getModel().getValue("startdate")) {
            String establisDate = this.getChkshowdate();
            // An empty string means the entity type matched none of the lookups, so no
            // establishment date is checked.
            if ("".equals(establisDate) || establisDate.length() == 0) {
                return;
            }
            // Both dates pass through WorkGroupHelper.dateTran before being compared.
            Date chkshowdate = WorkGroupHelper.dateTran(establisDate);
            Date startdate = (Date) this.getModel().getValue("startdate");
            String orgTeam = "";
            // before is strict: a start date on the establishment day itself passes, and one day
            // earlier is rejected.
            if (WorkGroupHelper.dateTran(startdate).before(chkshowdate)) {
                String entityType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
                if (WorkGroupHelper.entityTypes.contains(entityType))
                    orgTeam = ResManager.loadKDString("行政组织", "WorkGroupPageEdit_5", "hrmp-hbos-formplugin", new Object[0]);
                else if (HRStringUtils.equals(entityType, "1150")) {
                    orgTeam = ResManager.loadKDString("项目团队", "WorkGroupPageEdit_6", "hrmp-hbos-formplugin", new Object[0]);
                }else if (HRStringUtils.equals(entityType, "1160")) {
                    orgTeam = ResManager.loadKDString("虚拟团队", "WorkGroupPageEdit_7", "hrmp-hbos-formplugin", new Object[0]);
                }
            }
            // orgTeam stays empty when the date is valid, so a non-empty value signals a
            // violation.
            if (!"".equals(orgTeam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("工作小组的生效日期必须晚于等于%s的成立日期", "WorkGroupPageEdit_4", "hrmp-hbos-formplugin", new Object[0]), orgTeam));
                // The rejected date is cleared, so the user has to pick a valid one.
                this.getView().getModel().setValue("startdate", null);
                return;
            }
        }

    }

    /**
     * Looks up the owner's establishment date in the entity matching the parent's type. It returns
     * that Date's toString text, or "" for any other type.
     */
    private String getChkshowdate() {
        String entityType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        String orgTeamId = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId");
        QFilter idFilter = new QFilter("id", "=", orgTeamId);
        // The admin org entity is the default; the "1150" and "1160" branches replace it with the
        // project team and virtual team entities.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.workGroupPageInfoModel.getAdminorgPageNumber());
        if (WorkGroupHelper.entityTypes.contains(entityType)) {
            DynamicObject dyn = serviceHelper.queryOne("establishmentdate", new QFilter[]{idFilter});
            Date establisDate = dyn.getDate("establishmentdate");
            // The toString text is turned back into a Date by WorkGroupHelper.dateTran in
            // propertyChanged.
            return establisDate.toString();
        } else if (HRStringUtils.equals(entityType, "1150")) {

                serviceHelper = new HRBaseServiceHelper(this.workGroupPageInfoModel.getProjteambasePageNumber());
                DynamicObject dyn = serviceHelper.queryOne("establishmentdate", new QFilter[]{idFilter});
                Date establisDate = dyn.getDate("establishmentdate");
                return establisDate.toString();

        } else if (HRStringUtils.equals(entityType, "1160")) {
            serviceHelper = new HRBaseServiceHelper(this.workGroupPageInfoModel.getVirtteambasePageNumber());
            DynamicObject dyn = serviceHelper.queryOne("establishmentdate", new QFilter[]{idFilter});
            Date establisDate = dyn.getDate("establishmentdate");
            return establisDate.toString();
        }
        return "";
    }
}
