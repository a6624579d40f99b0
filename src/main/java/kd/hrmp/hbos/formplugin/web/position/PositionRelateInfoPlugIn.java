/*
 * Tab-card plugin that shows one position's summary and lets the user switch to another position's
 * related page. beforeBindData loads the position named by "currentObjectPKId" from hbos_position
 * and fills the labels, hiding the panel of each empty value and always hiding the leader panel.
 * Clicking the "labelposition" label opens the position list with a close callback. closedCallBack
 * takes the first selected row's key and resolves the related page name, then calls
 * showPositionRelatePage. That method looks up the form id in hbss_entitytype, opens it in a new
 * main tab with the same parameters and closes the current view.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 描述：<br>
 *     职位信息Tab卡表单插件
 */
public class PositionRelateInfoPlugIn  extends HRDynamicFormBasePlugin implements ClickListener {
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    /**
     *@desc：添加监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The image controls are registered too, but click reacts only to a Label whose key is
        // "labelposition".
        this.addClickListeners("labelposition","imgdown","imgup");
    }
    /** label监听方法
     * @param evt*/
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            String labelName = label.getKey();
            switch (labelName) {
                case "labelposition":
                    // 弹出职位列表页面
                    ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(this.getModelInfo().getBillEntityNumber(), false, 0, true);
                    // 设置回调方式
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "labelposition"));
                    // The list's selection comes back through closedCallBack under the action id
                    // "labelposition" set just above.
                    this.getView().showForm(formShowParameter);
                break;

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Callbacks with any other action id are ignored.
        if(actionId.equals("labelposition")){
            // 获取参数
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection)e.getReturnData();
            // A cancelled list or an empty selection returns nothing usable, so no page is opened.
            // Only the first selected row is used.
            if (selectRowColl != null && selectRowColl.size() > 0) {
                ListSelectedRow selectRowInfo =  selectRowColl.get(0);
                // The primary key value is cast to Long, so the listed entity's key must be a
                // long.
                Long  orgId = (Long) selectRowInfo.getPrimaryKeyValue();
                // The page cache takes precedence. The custom parameter from when this form was
                // opened is the fallback when the cache holds nothing.
                String curRelatedPageName = this.getPageCache().get("currentRelatePage");
                if (HRStringUtils.isEmpty(curRelatedPageName)) {
                    curRelatedPageName = (String)this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
                }
                // 显示关联业务页面
                showPositionRelatePage(curRelatedPageName,String.valueOf(orgId));
            }
        }
    }

    /**
     * @Description 显示职位关联业务页面
     * @param currentRelatePageName
     * @param currentObjectPKId
     */
    private void showPositionRelatePage(String currentRelatePageName, String currentObjectPKId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The new form receives the related page name, the chosen key as "currentObjectPKId" and
        // the entity type id copied from this view's own parameters.
        formShowParameter.setCustomParam("currentRelatePage",currentRelatePageName);
        formShowParameter.setCustomParam("currentObjectPKId", currentObjectPKId);
        String relateEntityTypeId = (String)this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        formShowParameter.setCustomParam("hbss_entitytype_id",relateEntityTypeId);
        // The copied entity type id must be a numeric string, because Long.valueOf throws
        // otherwise.
        Long entityTypeId = Long.valueOf(relateEntityTypeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_entitytype");
        QFilter idFilter = new QFilter("id","=",entityTypeId);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        DynamicObject entityTypeDynamicObj =serviceHelper.queryOne("id,name,relatepageinfo",idFilterArray);
        // The "relatepageinfo" field of the entity type row holds the form id of the page to open.
        String relatePageName = entityTypeDynamicObj.getString("relatepageinfo");
        formShowParameter.setFormId(relatePageName);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
        // The current view closes right after the new tab is requested, so only the new tab
        // remains for the chosen position.
        this.getView().close();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String objectPKId = (String) formShowParameter.getCustomParam("currentObjectPKId");
        // 获取职位信息
        getPositionInfo(objectPKId);
    }

    /**
     *@desc：查询职位信息并设置到页面label
     * @param objectPKId
     */
    private void getPositionInfo(String objectPKId) {
        // The id is compared as the string received from the parameter, and the query targets
        // hbos_position directly rather than the page info model's entity.
        QFilter idFilter = new QFilter("id","=",objectPKId);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_position");
        DynamicObject positionInfo = serviceHelper.queryOne("id, name,number ,adminorg.name,company.name, job.name,lowjoblevel.name,highjoblevel.name,jobgroup.name,lowjobgrade.name,highjobgrade.name ",idFilterArray);
        Label labelapName = this.getView().getControl("labelapname");
        Label labelapNumber = this.getView().getControl("labelapnumber");
        Label labelapCompany = this.getView().getControl("labelapcompany");
        Label labelapJob = this.getView().getControl("labelapjob");
        Label labelapAdminorg = this.getView().getControl("labelapadminorg");
        Label labelapJobLevel = this.getView().getControl("labelapjoblevel");
        Label labelapJobGrade = this.getView().getControl("labelapJobgrade");
        // 获取职位的名称、编码、公司名称、职位、所属行政组织、职级、职等
        String name = positionInfo.getString("name");
        String number = positionInfo.getString("number");
        String companyName = positionInfo.getString("company.name");
        String jobName = positionInfo.getString("job.name");
        String adminorgName = positionInfo.getString("adminorg.name");
        String lowJobLevel = positionInfo.getString("lowjoblevel.name");
        String highJobLevel =  positionInfo.getString("highjoblevel.name");
        String lowJobGrade = positionInfo.getString("lowjobgrade.name");
        String highJobGrade =positionInfo.getString("highjobgrade.name");
        // Name, number and organization are written unconditionally; the remaining fields go
        // through the empty checks below.
        labelapName.setText(name);
        labelapNumber.setText(number);
        labelapAdminorg.setText(adminorgName);
        // 设置label
        setLabelAp(labelapCompany,companyName,"flexcompany");
        setLabelAp(labelapJob,jobName,"flexjob");
        setLabelJobLevel(labelapJobLevel,lowJobLevel,highJobLevel,"flexjoblevel");
        setLabelJobLevel(labelapJobGrade,lowJobGrade,highJobGrade,"flexjobgrade");
        // 隐藏负责人布局
        selLabelLeader(objectPKId,"flexleader");
    }
    private void selLabelLeader(String objectPKId, String flexLeader) {
        // Ignores objectPKId and always hides the given panel.
        getView().setVisible(Boolean.FALSE,new String[]{flexLeader});
    }
    /**
     * @desc：设置职级/职等范围，均为空时隐藏布局
     * @param label
     * @param lowJobLevel
     * @param highJobLevel
     * @param flexJoblevel
     */
    private void setLabelJobLevel(Label label,String lowJobLevel,String highJobLevel,String flexJoblevel) {
        // Example: "P3" and "P5" give "P3-P5". An empty low gives the localized "{0} and below"
        // text with the high value, and an empty high gives "{0} and above" with the low value.
        // When both are empty the panel is hidden and the label is untouched.
        if (HRStringUtils.isEmpty(lowJobLevel) && HRStringUtils.isEmpty(highJobLevel)){
            flexSetisNullCss(flexJoblevel);
        }else {
            String massage = lowJobLevel+"-"+highJobLevel;
            if (HRStringUtils.isEmpty(lowJobLevel)){
                massage = ResManager.loadKDString("{0}及以下","PositionRelateInfoPlugIn_0","hrmp-hbos-formplugin",highJobLevel);
            }
            if (HRStringUtils.isEmpty(highJobLevel)){
                massage = ResManager.loadKDString("{0}及以上","PositionRelateInfoPlugIn_1","hrmp-hbos-formplugin",lowJobLevel);
            }
            label.setText(massage);
        }

    }
    /**
     * @desc：设置Label的值，值为空时隐藏布局
     * @param label
     * @param name
     * @param FlexName
     */
    private void setLabelAp(Label label,String name,String FlexName) {
        // An empty value hides the panel and leaves the label text as it was.
        if (HRStringUtils.isEmpty(name)){
            flexSetisNullCss(FlexName);
        }else {
            label.setText(name);
        }

    }
    /**
     * @desc：隐藏传入的布局
     * @param flex
     */
    private void flexSetisNullCss(String flex){
        // Hides the panel outright with setVisible, so none of its content is shown.
        getView().setVisible(Boolean.FALSE,new String[]{flex});
    }
}
