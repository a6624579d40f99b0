package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.OperationService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The server work of the cooperation-relation form's operations (named by its metadata):
 * donothing_save and donothing_save_new write the relation, donothing_enable_form and
 * donothing_disable_form enable and disable it.
 */
public class TeamCoopRelOperationService implements OperationService {

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        // The operation acts on the relation open in the form, wrapped as a single row for the
        // helper.
        DynamicObject[] relation = { view.getModel().getDataEntity() };
        OrgTeamCoopRelServiceHelper helper = OrgTeamCoopRelServiceHelper.getInstance(null, view.getEntityId());
        switch (operate.getOperateKey()) {
            case "donothing_enable_form":
                helper.enableOper(relation);
                break;
            case "donothing_disable_form":
                helper.disableOper(relation);
                break;
            // Every key other than the two above saves the relation as it stands, as
            // donothing_save and donothing_save_new do.
            default:
                new HRBaseServiceHelper(view.getEntityId()).saveOne(relation[0]);
        }
        // Reported for every branch, with the id read after the save.
        result.getSuccessPkIds().add(relation[0].getPkValue());
    }
}
