package kd.hrmp.hbos.common.constants;

/**
 * Constants of work roles.
 */
public class WorkRolesConstants {

    /** The role type (hbss_roletype) of the main person in charge. */
    public static final Long ROLETYPE_CHARGE = 1010L;
}
