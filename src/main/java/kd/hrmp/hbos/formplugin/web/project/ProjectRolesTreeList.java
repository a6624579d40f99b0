/*
 * Drives the project-role tree list. Clicking an admin-org or project-team node filters the role
 * list, and creating a new role from the list pre-fills the focused team. beforeDoOperation marks
 * the list's show parameter when the new operation runs, and beforeShowBill reads that mark to
 * decide whether to pass the focused team to the bill form. initialize builds a role info model
 * that carries the team base page number used by the enable check.
 */
package kd.hrmp.hbos.formplugin.web.project;

import java.util.ArrayList;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.formplugin.web.projectteam.treelist.ProjectTeamTreeList;

public class ProjectRolesTreeList extends ProjectTeamTreeList {
    /**
     * Values stored as tree node data. buildNodeClickFilter and beforeShowBill compare node data
     * to them to tell the kinds of node apart.
     */
    protected static final String PROJECT_TEAM_FLAG = "projectTeam";
    protected static final String ADMIN_ORG_FLAG = "adminOrg";
    private ProjectRoleInfoModel projectRoleInfoModel;
    public static final String OPERATE_KEY = "operateKey";

    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel) {
        this.projectRoleInfoModel = projectRoleInfoModel;
        this.projectRoleInfoModel.setProjTeamPageNumber(this.getProjTeamPageNumber());
    }

    protected ProjectRoleInfoModel getProjectRoleInfo() {
        return new ProjectRoleInfoModel();
    }

    @Override
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    /**
     * Overridable, so subclasses can point the role model at another team base entity.
     */
    protected String getProjTeamPageNumber() {
        return "hbos_projteambase";
    }

    @Override
    public void initialize() {
        super.initialize();
        this.initProjectRoleInfo(this.getProjectRoleInfo());
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter parentFilter = null;
        // Unlike the lookup subclass, any non-empty node id, the root included, is looked up and
        // filtered by its flag.
        if (!HRStringUtils.isEmpty(focusNodeId)){
            //选中项目团队和行政组织才进行数据过滤
            TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(focusNodeId, 15);
            Object data = treeNode.getData();
            if(ADMIN_ORG_FLAG.equals(data)){
                parentFilter = this.getAdminOrgFilter(focusNodeId, "projteam");
            }else if(PROJECT_TEAM_FLAG.equals(data)){
                parentFilter = this.getProjTeamFilter( "projteam",focusNodeId);
            }
        }
        return parentFilter;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate=(FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the new operation is recorded. The value stays on the list's show parameter, where
        // beforeShowBill reads it.
        if("new".equals(operateKey)){
            this.getView().getFormShowParameter().setCustomParam(OPERATE_KEY,operateKey);
        }
    }
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        BillShowParameter showParameter = event.getParameter();
        ListView source = (ListView)event.getSource();
        FormShowParameter formShowParameter = source.getFormShowParameter();
        if(null !=formShowParameter.getCustomParam(OPERATE_KEY)){
            String customParam = (String)formShowParameter.getCustomParam(OPERATE_KEY);
            if ("new".equals(customParam)){
                // Uses the tree's current focus rather than the event, so the pre-filled team is
                // whichever node is focused when the bill opens.
                String focusNodeId =  treeListView.getTreeView().getTreeState().getFocusNodeId();
                //新增时，选中的节点为可用项目团队则默认带入该项目团队
                TreeNode rootNode = this.getTreeModel().getRoot();
                if(rootNode != null){
                    TreeNode treeNode = rootNode.getTreeNode(focusNodeId, 15);
                    // Any node not flagged as an admin org is treated as a team id and loaded from
                    // the team base entity.
                    if(treeNode != null && !ADMIN_ORG_FLAG.equals(treeNode.getData())){
                        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper(this.projectRoleInfoModel.getProjTeamBasePageNumber());
                        DynamicObject baseDyObj = baseHelper.queryOne(focusNodeId);
                        // A team is passed on only when its enable field is '1'. A disabled team
                        // leaves the new bill without a default team.
                        if("1".equals(baseDyObj.getString("enable"))){
                            showParameter.setCustomParam("projteam",focusNodeId);
                        }
                    }
                }
            }
        }

    }
    @Override
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        // Supplies an empty list of filter fields to the base list.
        return new HRFilterFieldInfo(new ArrayList<>());
    }

    /**
     * Empty override: clicking a hyperlink in the list does nothing here instead of running the
     * inherited handler.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
    /**
     * 重写方法，空实现，不需要该方法处理
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt){
    }
}
