package kd.hrmp.hbos.business.service.orgteam.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Keeps the org teams (hbss_orgteam) in step with the teams of this module. An org team has the
 * id of the team it stands for, so work groups, roles and relations can refer to admin orgs,
 * project teams and virtual teams alike.
 */
public class OrgTeamSynFacade {

    private static final String ORG_TEAM = "hbss_orgteam";

    /**
     * Creates (or brings up to date) the org team of each newly enabled team: number, name, the
     * admin org it belongs to, its team and org type, enabled from the team's date field. The
     * map's keys are the change events that enabled the teams.
     */
    public static Object[] addNewOrgTeam(long teamTypeId, long orgTypeId, Map<Long, DynamicObject> eventTeams, String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ORG_TEAM);
        // One org team per map entry, in the map's iteration order. An empty map saves an empty
        // array.
        DynamicObject[] orgTeams = new DynamicObject[eventTeams.size()];
        int i = 0;
        for (Map.Entry<Long, DynamicObject> e : eventTeams.entrySet()) {
            DynamicObject team = e.getValue();
            // An org team that already has the team's id is updated in place, so enabling again
            // makes no second row.
            DynamicObject orgTeam = helper.queryOne(team.getPkValue());
            if (orgTeam == null) {
                orgTeam = helper.generateEmptyDynamicObject();
                // A new org team takes the team's own id, so both share one key.
                orgTeam.set("id", team.getPkValue());
            }
            orgTeam.set("number", team.getString("number"));
            orgTeam.set("name", team.getString("name"));
            orgTeam.set("adminorg", team.getLong("belongadminorg.id"));
            orgTeam.set("teamtype", teamTypeId);
            orgTeam.set("orgtype", orgTypeId);
            orgTeam.set("startdate", team.getDate(dateField));
            orgTeam.set("event", e.getKey());
            // Always saved enabled, whatever state the team itself is in.
            orgTeam.set("enable", "1");
            orgTeams[i++] = orgTeam;
        }
        return helper.save(orgTeams);
    }
}
