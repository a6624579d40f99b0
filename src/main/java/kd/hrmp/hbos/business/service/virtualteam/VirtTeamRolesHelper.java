package kd.hrmp.hbos.business.service.virtualteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * The roles of virtual teams (virtteamid the team; enable "0" disabled, "1" enabled, "2" pending).
 */
public class VirtTeamRolesHelper {

    /** Disables the enabled and pending roles of the teams. */
    public static void disableVirtteamRoles(DynamicObject[] teams, VirtTeamInfoModel model, String appId) {
        List<Object> teamIds = new ArrayList<>(teams.length);
        for (DynamicObject team : teams) {
            teamIds.add(team.getPkValue());
        }
        HRBaseServiceHelper roles = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        DynamicObject[] found = roles.query("id,enable", new QFilter[] { new QFilter("virtteamid", "in", teamIds),
                new QFilter("enable", "in", new String[] { "1", "2" }) });
        for (DynamicObject role : found) {
            role.set("enable", "0");
        }
        roles.save(found);
    }
}
