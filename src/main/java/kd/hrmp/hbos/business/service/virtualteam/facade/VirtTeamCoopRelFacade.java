package kd.hrmp.hbos.business.service.virtualteam.facade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * The cooperation relations of virtual teams with other org teams (hbos_teamcooprel: org, the
 * team the relation belongs to; cooporgteamid, the team it cooperates with; enable).
 */
public class VirtTeamCoopRelFacade {

    private static final String TEAM_COOP_REL = "hbos_teamcooprel";

    /** Ends (disables) the enabled and pending relations of the teams, on either side. */
    public static void disable(List<Long> teamIds, VirtTeamInfoModel model, String appId) {
        HRBaseServiceHelper relations = new HRBaseServiceHelper(TEAM_COOP_REL);
        // A team may sit on either side of a relation. The enable filter applies to both sides.
        DynamicObject[] found = relations.query("id,enable", new QFilter[] {
                new QFilter("org", "in", teamIds).or(new QFilter("cooporgteamid", "in", teamIds)),
                new QFilter("enable", "in", new String[] { "1", "2" }) });
        for (DynamicObject relation : found) {
            relation.set("enable", "0");
        }
        // Only enable is saved. No version or event is written.
        relations.save(found);
    }
}
