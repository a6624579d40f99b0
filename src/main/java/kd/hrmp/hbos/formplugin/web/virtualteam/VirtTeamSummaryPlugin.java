/*
 * Fills the summary labels of one virtual team: name, number, establishment date, and counts of
 * direct and of all descendant teams. initialize stores a VirtTeamInfoModel, which supplies the
 * entity names for every query here, so it has to be set before afterBindData runs. afterBindData
 * then reads the team id from the "currentObjectPKId" show parameter. It loads the team from the
 * base entity, and counts sub-teams in the structure entity, once by parent id and once by
 * long-number prefix.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @Description 虚拟团队概要信息
 */
public class VirtTeamSummaryPlugin extends HRDynamicFormBasePlugin {

    private VirtTeamInfoModel virtTeamPageInfoModel;

    /**
     * Holds the model from which every query in this class takes its entity name.
     */
    private void initVirtualTeamPageInfo(VirtTeamInfoModel virtTeamPageInfoModel) {
        this.virtTeamPageInfoModel = virtTeamPageInfoModel;
    }

    /**
     * 构建虚拟团队页面信息模型
     *
     * @return 虚拟团队页面信息模型
     */
    protected VirtTeamInfoModel getVirtualTeamPageInfo() {
        // Being protected, this can be overridden to supply a model that names other entities.
        VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
        return virtTeamInfoModel;
    }

    @Override
    public void initialize() {
        // The model is stored before super.initialize, so it is already in place for any later
        // form event.
        initVirtualTeamPageInfo(this.getVirtualTeamPageInfo());
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVirtTeamBaseInfo();
    }


    private void setVirtTeamBaseInfo() {
        // The parameter must be a numeric string, because Long.valueOf throws
        // NumberFormatException on anything else, including null.
        String currentTeamId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamBasePage());
        DynamicObject virtTeamDynObj = serviceHelper.queryOne(Long.valueOf(currentTeamId));

        Label lblName = this.getView().getControl("lblname");
        lblName.setText(virtTeamDynObj.getString("name"));

        Label lblNumber = this.getView().getControl("lblnumber");
        lblNumber.setText(virtTeamDynObj.getString("number"));

        Label lblEstablishDate = this.getView().getControl("lblestablishmentdate");
        // The timestamp is cut down to a date string for display.
        Timestamp establishDate = (Timestamp) virtTeamDynObj.get("establishmentdate");
        lblEstablishDate.setText(HRDateTimeUtils.getTrancateDateFromTimestamp(establishDate));

        Label lblSubTeamNum = this.getView().getControl("lbldirectsuborgnum");
        // Only the array length is shown; the direct count matches on parent.id, while the
        // all-descendants count below matches on the long number.
        lblSubTeamNum.setText(String.valueOf(getDirectSubVirtTeamDyObjArr(currentTeamId).length));

        Label lblAllSubOrgNum = this.getView().getControl("lblallsuborgnum");
        lblAllSubOrgNum.setText(String.valueOf(getAllSubVirtTeamDyObjArr(currentTeamId).length));

        // The org type is always set to the localized "virtual team" text, and updateView
        // refreshes just that field on the page.
        this.getModel().setValue("orgtype", ResManager.loadKDString("虚拟团队",
                "VirtTeamSummaryPlugin_0", "hrmp-hbos-formplugin", new Object[0]));
        this.getView().updateView("orgtype");
    }

    private DynamicObject[] getDirectSubVirtTeamDyObjArr(String virtTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamStructPage());
        // Structure rows whose parent is this team are its direct children; full rows are loaded
        // although the caller uses only the count.
        QFilter parentFilter = new QFilter("parent.id", QCP.equals, Long.valueOf(virtTeamId));
        return serviceHelper.query(parentFilter.toArray());
    }

    private DynamicObject[] getAllSubVirtTeamDyObjArr(String virtTeamId) {
        String structLongNumber = getVirtTeamStructLongNumber(Long.valueOf(virtTeamId));
        // Descendants' long numbers begin with the team's own long number plus "!". So for team
        // "A!B", "A!B!C" and "A!B!C!D" match, but neither "A!B" itself nor "A!BX" does.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", QCP.like, structLongNumber + "!" + "%");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamStructPage());
        // Only id is selected because the caller needs just the number of rows.
        return serviceHelper.query("id", structLongNumberFilter.toArray());
    }

    private String getVirtTeamStructLongNumber(Long virtTeamId) {
        DynamicObject virtTeamDyObj = getVirtTeamDyObj(virtTeamId);
        return virtTeamDyObj.getString("structlongnumber");
    }

    private DynamicObject getVirtTeamDyObj(Long virtTeamId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamStructPage());
        // The team's own structure row is found by virtteam.id, unlike the children, which are
        // found by parent.id.
        QFilter idFilter = new QFilter("virtteam.id", QCP.equals, virtTeamId);
        return serviceHelper.queryOne("structlongnumber", idFilter.toArray());
    }


}
