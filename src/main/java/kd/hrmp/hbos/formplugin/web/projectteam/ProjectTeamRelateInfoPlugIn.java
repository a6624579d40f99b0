/*
 * The relate-info page for a project team. After binding, it shows the name, number and
 * establishment date of the team named in custom param "currentObjectPKId", plus counts of its
 * direct and all descendant teams. Clicking "lblotherprojectteam" opens a modal single-select team
 * list. When that list closes with a selection, the relate page configured on the hbss_entitytype
 * record opens for the chosen team in a new main tab, and this page closes. Captions take the form
 * "<title>-<team name>".
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamRelateModel;

/**
 * Desc 组织关联信息设置页面插件
 *
 */
public class ProjectTeamRelateInfoPlugIn extends HRDynamicFormBasePlugin implements ClickListener {
    private static final String LBL_SELECT_OTHER_PROJECTTEAM = "lblotherprojectteam";
    /**
     * Assigned in initialize, and supplies every entity and form id that the queries and the
     * lookup list use.
     */
    private ProjectTeamRelateModel projectTeamRelateModel;

    @Override
    public void initialize() {
        super.initialize();
        initProjRelationModelPageInfo(getProjectTeamRelateModel());
    }

    private void initProjRelationModelPageInfo(ProjectTeamRelateModel projectTeamRelateModel) {
        this.projectTeamRelateModel = projectTeamRelateModel;
    }

    protected ProjectTeamRelateModel getProjectTeamRelateModel() {
        return new ProjectTeamRelateModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { LBL_SELECT_OTHER_PROJECTTEAM });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String caption = e.getFormShowParameter().getCaption();
        String projTeamName = null;
        if (caption != null) {
            // The name is the trimmed text after the first '-'. "Org - Alpha" gives "Alpha", and a
            // caption without '-' gives indexOf -1, so the whole caption is kept. projTeamName is
            // null only when the caption is null.
            projTeamName = caption.substring(caption.indexOf('-') + 1).trim();
        }
        if (projTeamName == null) {
            e.getFormShowParameter().setCaption(
                    ResManager.loadKDString("组织关联信息", "ProjectTeamRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[] {}));
        } else {
            e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("组织关联信息", "ProjectTeamRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[] {}) + "-" + projTeamName);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.fillProjectTeamBaseInfo();
    }

    private void fillProjectTeamBaseInfo() {
        // The param is cast to String and has to hold a numeric team id, because Long.valueOf
        // parses it here and again in the count helpers.
        String currentTeamId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamRelateModel.getProjEntity());
        DynamicObject projectTeamDynObj = serviceHelper.queryOriginalOne("name,number,establishmentdate", Long.valueOf(currentTeamId));
        Label lblName = this.getView().getControl("lblname");
        lblName.setText(projectTeamDynObj.getString("name"));
        Label lblNumber = this.getView().getControl("lblnumber");
        lblNumber.setText(projectTeamDynObj.getString("number"));
        Label lblEstablishDate = this.getView().getControl("lblestablishmentdate");
        Timestamp establishDate = (Timestamp) projectTeamDynObj.get("establishmentdate");
        lblEstablishDate.setText(HRDateTimeUtils.getTrancateDateFromTimestamp(establishDate));
        Label lblSubTeamNum = this.getView().getControl("lbldirectsuborgnum");
        // The direct count covers structure rows whose parent.id equals the team id. The all count
        // covers every row below the team's long number, at any depth.
        lblSubTeamNum.setText(String.valueOf(this.getSubDeptDynamicObjectArray(currentTeamId).length));
        Label lblAllSubOrgNum = this.getView().getControl("lblallsuborgnum");
        lblAllSubOrgNum.setText(String.valueOf(this.getAllSubDeptDynamicObjectArray(currentTeamId).length));

    }

    private DynamicObject[] getAllSubDeptDynamicObjectArray(String projectTeamId) {
        String longNumber = this.getAdminOrgLongNumber(Long.valueOf(projectTeamId));
        // For long number "A!B", this matches "A!B!C" and deeper rows but not the team's own row
        // "A!B".
        QFilter teamLongNumberFilter = new QFilter("structlongnumber", "like", longNumber + "!%");
        QFilter[] orgFilterArray = {teamLongNumberFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamRelateModel.getProjTeamStruct());
        DynamicObject[] subOrgArray = serviceHelper.query("id", orgFilterArray);
        return subOrgArray;
    }

    private String getAdminOrgLongNumber(Long projectTeamId) {
        DynamicObject teamObject = this.getAdminOrgStructureDynamicObject(projectTeamId);
        // Expects a structure row for the team, because toString is called on its field without a
        // check.
        String longNumber = teamObject.get("structlongnumber").toString();
        return longNumber;
    }

    private DynamicObject getAdminOrgStructureDynamicObject(Long projectTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamRelateModel.getProjTeamStruct());
        QFilter orgFilter = new QFilter("projteam.id", "=", projectTeamId);
        QFilter[] orgFilterArray = {orgFilter};
        DynamicObject orgObject = serviceHelper.queryOne("structlongnumber", orgFilterArray);
        return orgObject;
    }

    private DynamicObject[] getSubDeptDynamicObjectArray(String projectTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamRelateModel.getProjTeamStruct());
        QFilter parentTeamFilter = new QFilter("parent.id", "=", Long.valueOf(projectTeamId));
        QFilter[] teamFilterArray = {parentTeamFilter};
        return serviceHelper.query(teamFilterArray);
    }

    @Override
    public void click(EventObject evt) {

        // Only label clicks are considered, and labels other than the select link fall through the
        // switch.
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            String labelName = label.getKey();
            switch (labelName) {
                case LBL_SELECT_OTHER_PROJECTTEAM:
                    this.openChangeQueryList();
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Callbacks carrying any other action id are ignored.
        if (actionId.equals(LBL_SELECT_OTHER_PROJECTTEAM)) {
            ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
            if (selectRowColl != null && selectRowColl.size() > 0) {
                // The list opens with multi-select off, so only the first row is read.
                ListSelectedRow selectRowInfo = selectRowColl.get(0);
                Long projectTeamId = (Long) selectRowInfo.getPrimaryKeyValue();
                DynamicObject selectedProjTeam = ProjTeamRoleCptRelServiceHelper.getProjTeamById(String.valueOf(projectTeamId), projectTeamRelateModel);
                // The page cache is checked first, and the form's custom param is used only when
                // the cache holds nothing.
                String curRelatedPageName = getPageCache().get("currentRelatePage");
                if (HRStringUtils.isEmpty(curRelatedPageName)) {
                    curRelatedPageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
                }
                // The chosen team's name becomes part of the new page's caption.
                this.showProjectTeamRelatePage(curRelatedPageName, String.valueOf(projectTeamId), selectedProjTeam.getString("name"));
            }
        }
    }

    // 显示不同的组织关联页面
    private void showProjectTeamRelatePage(String currentRelatePageName, String currentObjectPKId, String projTeamName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("currentRelatePage", currentRelatePageName);
        formShowParameter.setCustomParam("currentObjectPKId", currentObjectPKId);
        // 获取关联实体的参数信息
        String relateEntityTypeId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        formShowParameter.setCustomParam("hbss_entitytype_id", relateEntityTypeId);
        Long entityTypeId = Long.valueOf(relateEntityTypeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_entitytype");
        QFilter idFilter = new QFilter("id", "=", entityTypeId);
        QFilter[] idFilterArray = {idFilter};
        DynamicObject entityTypeDynamicObj = serviceHelper.queryOne("id,name,relatepageinfo", idFilterArray);
        // The relatepageinfo field of the entity type record supplies the form id of the page to
        // open.
        String relatePageName = entityTypeDynamicObj.getString("relatepageinfo");
        formShowParameter.setFormId(relatePageName);
        formShowParameter.setCaption(
                ResManager.loadKDString("组织关联信息", "ProjectTeamRelateInfoPlugIn_0", "hrmp-hbos-formplugin", new Object[] {}) + "-" + projTeamName);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
        // 关闭当前页面
        this.getView().close();
    }

    /**
     * 切换组织对话框
     */
    private void openChangeQueryList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setBillFormId(projectTeamRelateModel.getProjTeamQueryList());
        // The bill form id names the queried team entity, and the form id names the tree list form
        // it is shown in.
        parameter.setFormId(projectTeamRelateModel.getProjTeamTreeList());
        // The action id equals the label key, which closedCallBack compares against to handle the
        // selection.
        parameter.setCloseCallBack(new CloseCallBack(this, LBL_SELECT_OTHER_PROJECTTEAM));
        StyleCss formConfig = new StyleCss();
        formConfig.setWidth("960px");
        formConfig.setHeight("580px");
        parameter.getOpenStyle().setInlineStyleCss(formConfig);
        parameter.setMultiSelect(false);
        parameter.setShowTitle(false);
        parameter.setHasRight(true);
        // Lookup mode makes the list return its selected rows on close. closedCallBack reads them
        // as a ListSelectedRowCollection.
        parameter.setLookUp(true);
        this.getView().showForm(parameter);
    }
}
