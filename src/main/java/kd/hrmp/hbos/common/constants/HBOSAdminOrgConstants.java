package kd.hrmp.hbos.common.constants;

import kd.bos.db.DBRoute;

/**
 * Constants of the admin-org and team data.
 */
public class HBOSAdminOrgConstants {

    /** The database route of the org-structure app, where the team tables live. */
    public static final DBRoute DB_ROUTE_HAOS = DBRoute.of("haos");
}
