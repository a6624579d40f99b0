package kd.hrmp.hbos.common.constants;

/**
 * Constants of the project-role pages.
 */
public class ProjectRolesConstants {

    /** The status value of a role form opened to change the role (OperationStatus.EDIT). */
    public static final String ONE = "1";

    /** The status value of a role form opened to view and modify the role (OperationStatus.VIEW). */
    public static final String TWO = "2";
}
