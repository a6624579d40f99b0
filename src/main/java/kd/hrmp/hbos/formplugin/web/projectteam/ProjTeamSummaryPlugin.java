/*
 * Fills the summary panel for one project team, whose id comes from the custom parameter
 * currentObjectPKId. initialize must run first, because it stores the page model whose base and
 * structure entity numbers every query uses. afterBindData then writes the team's name, number and
 * establishment date into labels. It also shows two counts: direct sub-teams, found as structure
 * rows whose parent is the team, and all descendants, found as structure rows whose long number
 * extends the team's own long number.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * 汇总信息－基本信息插件
 */
public class ProjTeamSummaryPlugin extends HRDynamicFormBasePlugin {

    /**
     * Set in initialize; afterBindData and every query helper read it, so it must not be null when
     * they run.
     */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;

    @SuppressWarnings("checkstyle:HiddenField")
    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    /**
     * 获取页面配置信息Model
     *
     * @return
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // 加载页面配置信息
        initProjectTeamPageInfo(getProjectTeamPageInfo());

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化引用数据
        setProjTeamBaseInfo();
    }

    private void setProjTeamBaseInfo() {
        // 通过项目团队id去查询业务对象信息,组织团队id对应的就是当前业务对象id
        String currentTeamId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
            this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        DynamicObject projectTeamDynObj = serviceHelper.queryOne(Long.valueOf(currentTeamId));
        Label lblName = (Label) this.getView().getControl("lblname");
        lblName.setText(projectTeamDynObj.getString("name"));
        Label lblNumber = (Label) this.getView().getControl("lblnumber");
        lblNumber.setText(projectTeamDynObj.getString("number"));
        Label lblEstablishDate = (Label) this.getView().getControl("lblestablishmentdate");
        Timestamp establishDate = (Timestamp) projectTeamDynObj.get("establishmentdate");
        lblEstablishDate.setText(HRDateTimeUtils.getTrancateDateFromTimestamp(establishDate));
        Label lblSubTeamNum = (Label) this.getView().getControl("lbldirectsuborgnum");
        // The queries return whole record arrays, but only their lengths are shown as the counts.
        lblSubTeamNum.setText(String.valueOf(getDirectSubProjTeamDyObjArr(currentTeamId).length));
        Label lblAllSubOrgNum = (Label) this.getView().getControl("lblallsuborgnum");
        lblAllSubOrgNum.setText(String.valueOf(getAllSubProjTeamDyObjArr(currentTeamId).length));
        // The org type field gets fixed localized text for project teams, and updateView is needed
        // to push that value to the displayed control.
        getModel().setValue("orgtype", ResManager.loadKDString("项目团队", "ProjectTeamTreeList_1", "hrmp-hbos-formplugin", new Object[0]));
        this.getView().updateView("orgtype");
    }

    private DynamicObject[] getDirectSubProjTeamDyObjArr(String projectTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
            this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        QFilter parentFilter = new QFilter("parent.id", "=", Long.valueOf(projectTeamId));
        return serviceHelper.query(parentFilter.toArray());
    }

    private DynamicObject[] getAllSubProjTeamDyObjArr(String projectTeamId) {
        String structLongNumber = getProjTeamStructLongNumber(Long.valueOf(projectTeamId));
        // Example: a team whose long number is A!B gets the pattern A!B!%, which matches A!B!C and
        // A!B!C!D but not A!B itself or A!BX, so only true descendants are counted.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", structLongNumber + "!" + "%");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
            this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        return serviceHelper.query("id", structLongNumberFilter.toArray());
    }

    private String getProjTeamStructLongNumber(Long projectTeamId) {
        DynamicObject projTeamDyObj = getProjTeamDyObj(projectTeamId);
        return projTeamDyObj.getString("structlongnumber");
    }

    private DynamicObject getProjTeamDyObj(Long projectTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
            this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        // The structure row is found by its projteam id here, while the direct-children count
        // filters the same entity by parent id.
        QFilter idFilter = new QFilter("projteam.id", "=", projectTeamId);
        DynamicObject projTeamDyObj = serviceHelper.queryOne("structlongnumber", idFilter.toArray());

        return projTeamDyObj;

    }
}
