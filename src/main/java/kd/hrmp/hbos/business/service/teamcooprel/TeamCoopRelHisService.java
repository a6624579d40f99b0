package kd.hrmp.hbos.business.service.teamcooprel;

import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

/**
 * The cooperation relations of teams.
 */
public class TeamCoopRelHisService {

    /** The numbers and names of the relation pages. */
    public static TeamCoopRelPageInfoModel getTeamCoopRelPageModel() {
        // Each call builds a new model.
        return new TeamCoopRelPageInfoModel();
    }
}
