package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * The roles of teams that take effect: the team's pending roles are enabled with it, and a team
 * without a main responsible role gets the preset one.
 */
public class ProjTeamGenerateRolesHelper {

    /**
     * Enables the pending roles of the teams and adds the preset main responsible role (source
     * "2") to each team that has none. presetRoles names the preset role (number suffix and name
     * of its first row); null gives the default "_01" / 负责人. The result holds the ids of the
     * roles written.
     */
    public static OperationResult generateProjTeamRolesAndPreset(List<Long> teamIds, DynamicObject[] teams,
            DynamicObject[] presetRoles, ProjectTeamPageInfoModel pageInfoModel) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(pageInfoModel.getProjectRoleInfoModel().getProjectRolesPageNumber());
        List<DynamicObject> changed = new ArrayList<>();
        // Every pending role of the listed teams is enabled, whether or not its team is in teams.
        for (DynamicObject role : helper.query(new QFilter[] { new QFilter("projteam", "in", teamIds), new QFilter("enable", "=", "2") })) {
            role.set("enable", "1");
            changed.add(role);
        }
        // Only the first preset row is read. For example, team number "PT001" with suffix "_01"
        // gives role number "PT001_01".
        String suffix = presetRoles == null || presetRoles.length == 0 ? "_01" : presetRoles[0].getString("number");
        String name = presetRoles == null || presetRoles.length == 0
                ? ResManager.loadKDString("负责人", "ProjTeamGenerateRolesHelper_0", "hrmp-hbos-business")
                : presetRoles[0].getString("name");
        for (DynamicObject team : teams) {
            // Any stored role with isdutypers counts, whatever its enable state, so the preset
            // role is never added next to one.
            if (helper.isExists(new QFilter[] { new QFilter("projteam", "=", team.getPkValue()), new QFilter("isdutypers", "=", true) })) {
                continue;
            }
            DynamicObject role = helper.generateEmptyDynamicObject();
            role.set("number", team.getString("number") + suffix);
            role.set("name", name);
            role.set("projteam", team.getPkValue());
            role.set("isdutypers", true);
            role.set("source", "2");
            role.set("startdate", team.getDate("startdate"));
            role.set("enable", "1");
            changed.add(role);
        }
        // Only success ids are filled; nothing here marks the result as failed.
        OperationResult result = new OperationResult();
        // One save covers the enabled roles and the new ones. With nothing changed, an empty array
        // is saved.
        for (Object id : helper.save(changed.toArray(new DynamicObject[0]))) {
            result.getSuccessPkIds().add(id);
        }
        return result;
    }
}
