package kd.hrmp.hbos.business.service;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.OperationService;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * The server work of saving a project role (named by the role form's metadata), before the role
 * is written: a main responsible role replaces the team's former one, which stops being the main
 * responsible role; a change (operation variable operateKey "savechange") is recorded by a change
 * event and a new version of the role.
 */
public class ProjectRolesOperationService implements OperationService {

    private final ProjectRoleInfoModel model = new ProjectRoleInfoModel();

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        execute(operate.getOperateKey(), new DynamicObject[] { view.getModel().getDataEntity() }, operate.getOption(), result);
    }

    @Override
    public void execute(String operationKey, DynamicObject[] roles, OperateOption option, OperationResult result) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getProjectRolesPageNumber());
        for (DynamicObject role : roles) {
            // Only a role flagged as main responsible clears the flag on the others in its team.
            // They are saved before this role is written.
            if (role.getBoolean("isdutypers")) {
                DynamicObject[] former = helper.query(new QFilter[] { new QFilter("projteam", "=", role.getLong("projteam.id")),
                    new QFilter("isdutypers", "=", true), new QFilter("id", "!=", role.getPkValue()) });
                for (DynamicObject other : former) {
                    other.set("isdutypers", false);
                }
                helper.save(former);
            }
        }
        // The change is recorded only when the option's operateKey variable is savechange,
        // whatever operationKey is. A null option records nothing.
        if (option != null && "savechange".equals(option.getVariableValue("operateKey"))) {
            ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(model.getProjectRolesHisPageNumber(),
                    ProjectRolesEventServiceHelper.getHistoryMdoels("savechange", roles, new HashMap<>(), model), model);
        }
    }
}
