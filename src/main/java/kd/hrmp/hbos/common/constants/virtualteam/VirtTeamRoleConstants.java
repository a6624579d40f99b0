package kd.hrmp.hbos.common.constants.virtualteam;

/**
 * Constants of virtual-team roles.
 */
public class VirtTeamRoleConstants {

    /** The team type (hbss_teamtype) and org type (hbss_orgtype) of the work roles of virtual-team roles. */
    public static final long TEAM_TYPE_ID = 1010L;

    /**
     * Passed together with TEAM_TYPE_ID to the work-role sync.
     */
    public static final long ORG_TYPE_ID = 1030L;
}
