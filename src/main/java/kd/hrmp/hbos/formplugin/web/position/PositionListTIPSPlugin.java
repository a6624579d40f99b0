/*
 * Fills a read-only position tips form with the details of one position, whose id arrives as the
 * custom parameter "position". beforeBindData hands the id to setPositionInfo, which loads the
 * position from the entity named by the page info model and writes names, number, organization,
 * job family and job scheme into labels. Level and grade ranges go through setLabelJobLevel. Two
 * further queries fetch the parent position's name and check whether the position leads any
 * organization region. For each empty value the matching flex panel gets replacement style
 * metadata with a zero left border and zero left margin.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * @desc：职位提示信息表单插件
 */
public class PositionListTIPSPlugin extends HRDynamicFormBasePlugin {

    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }


    /**
     * @desc：绑定数据前，按传入的职位ID填充职位信息
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传入的职位ID
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter must be a decimal number string, because Long.valueOf throws
        // NumberFormatException for anything else.
        String positionId = (String) formShowParameter.getCustomParam("position");
        setPositionInfo(Long.valueOf(positionId));
    }

    /**
     * @desc：通过职位ID设置职位信息
     * @param positionId
     */
    private void setPositionInfo(Long positionId) {
        QFilter idFilter = new QFilter("id","=",positionId);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getModelInfo().getBillEntityNumber());
        // 查询职位信息
        DynamicObject positionInfo = serviceHelper.queryOne("id, name,number ,adminorg.name,company.name, job.id, job.name,lowjoblevel.name,highjoblevel.name,lowjobgrade.name,highjobgrade.name,job.jobscm.name,job.jobfamily.name ",idFilterArray);
        // With no matching row the method returns before any control is read, so every label keeps
        // its designer text and no panel style is changed.
        if(positionInfo == null){
            return;
        }
        // 获取页面中的label控件
        Label labelapName = this.getView().getControl("labelapname");
        Label labelapNumber = this.getView().getControl("labelapnumber");
        Label labelapCompany = this.getView().getControl("labelapcompany");
        Label labelapJob = this.getView().getControl("labelapjob");
        Label labelapAdminorg = this.getView().getControl("labelapadminorg");
        Label labelapJobLevel = this.getView().getControl("labelapjoblevel");
        Label labelapJobGrade = this.getView().getControl("labelapJobgrade");
        Label labelapJobGroup = this.getView().getControl("labelapJobgroup");
        Label labelapParent = this.getView().getControl("labelapparent");
        Label labelapJobScm = this.getView().getControl("labelapjobscm");
        // 读取职位字段值
        String name = positionInfo.getString("name");
        String number = positionInfo.getString("number");
        String companyName = positionInfo.getString("company.name");
        String jobName = positionInfo.getString("job.name");
        String adminorgName = positionInfo.getString("adminorg.name");
        String lowJobLevel = positionInfo.getString("lowjoblevel.name");
        String highJobLevel =  positionInfo.getString("highjoblevel.name");
        String lowJobGrade = positionInfo.getString("lowjobgrade.name");
        String highJobGrade =positionInfo.getString("highjobgrade.name");
        String family = positionInfo.getString("job.jobfamily.name");
        String scm = positionInfo.getString("job.jobscm.name");
        // 为label控件设置值
        setLabelAp(labelapCompany,companyName,"flexcompany");
        setLabelAp(labelapJob,jobName,"flexjob");
        setLabelJobLevel(labelapJobLevel,lowJobLevel,highJobLevel,"flexjoblevel");
        setLabelJobLevel(labelapJobGrade,lowJobGrade,highJobGrade,"flexjobgrade");
        // The leader and parent helpers each run their own query rather than reusing positionInfo,
        // since neither field is in the select list above.
        selLabelLeader(positionId,"flexleader");
        selLabelParent(positionId,labelapParent);
        labelapName.setText(name);
        labelapNumber.setText(number);
        labelapAdminorg.setText(adminorgName);
        setLabelAp(labelapJobGroup,family,"flexjobgroup");
        setLabelAp(labelapJobScm,scm,"flexjobscm");
    }

    /**
     * @desc：设置上级职位
     * @param positionId
     * @param label
     */
    private void selLabelParent(Long positionId,Label label) {
        QFilter idFilter = new QFilter("id","=",positionId);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getModelInfo().getBillEntityNumber());
        // Loads only the parent's name for the same id, in a second round trip to the position
        // entity.
        DynamicObject position = serviceHelper.queryOne("parent.name",idFilterArray);
        label.setText(position.getString("parent.name"));

    }
    /**
     * @desc：职位不是任何组织的负责人职位时，隐藏负责人布局
     * @param positionId
     * @param flexName
     */
    private void selLabelLeader(Long positionId, String flexName) {
        // Matches organization region rows whose admin-leader entry names this position as its
        // leader position.
        QFilter idFilter = new QFilter("haos_adminleader.leaderposition.id","=",positionId);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgregion");
        DynamicObject[] positionArray =  serviceHelper.query(idFilterArray);
        // An empty result means the position is not the leader position of any region, and only
        // then is the leader panel restyled.
        if (positionArray.length <=0){
            flexSetisNullCss(flexName);
        }
    }
    /**
     *@desc：设置职级/职等范围，均为空时隐藏布局
     * @param label
     * @param lowJobLevel
     * @param highJobLevel
     * @param FlexName
     */
    private void setLabelJobLevel(Label label,String lowJobLevel,String highJobLevel,String FlexName) {
        // Example: low "P3" and high "P5" give "P3-P5". Low empty and high "P5" give the localized
        // "{0} and below" text filled with P5. Low "P3" and high empty give "{0} and above" filled
        // with P3. When both are empty the label is left alone and the panel is restyled.
        if (HRStringUtils.isEmpty(lowJobLevel) && HRStringUtils.isEmpty(highJobLevel)){
            flexSetisNullCss(FlexName);
        }else {
            String massage = lowJobLevel+"-"+highJobLevel;
            if (HRStringUtils.isEmpty(lowJobLevel)){
                massage = ResManager.loadKDString("{0}及以下","PositionListTIPSPlugin_0","hrmp-hbos-formplugin",highJobLevel);
            }
            // This check runs after the low check, so when both are empty the else branch is never
            // reached; that case is handled above.
            if (HRStringUtils.isEmpty(highJobLevel)){
                massage = ResManager.loadKDString("{0}及以上","PositionListTIPSPlugin_1","hrmp-hbos-formplugin",lowJobLevel);
            }
            label.setText(massage);
        }

    }

    /**
     *@desc：设置Label的值，值为空时处理布局
     * @param label
     * @param name
     * @param FlexName
     */
    private void setLabelAp(Label label,String name,String FlexName) {
        // Empty values leave the label unchanged and pass the panel key on for restyling instead.
        if (HRStringUtils.isEmpty(name)){
            flexSetisNullCss(FlexName);
        }else {
            label.setText(name);
        }

    }

    /**
     *@desc：更新传入布局的样式元数据（左边框、左外边距置0）
     * @param flex
     */
    private void flexSetisNullCss(String flex){
        // A fresh FlexPanelAp is built that carries only this style and the key.
        // updateControlMetadata then sends the result to the view under the same key.
        // setHidden(false) keeps the panel visible, so only its left border and left margin
        // change.
        FlexPanelAp fPanelAp = new FlexPanelAp();
        Style style = new Style();
        Border border = new Border();
        border.setLeft("0");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setLeft("0");
        style.setMargin(margin);
        fPanelAp.setStyle(style);
        fPanelAp.setKey(flex);
        fPanelAp.setHidden(false);
        this.getView().updateControlMetadata(flex,fPanelAp.createControl());
    }

}
