package kd.hrmp.hbos.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The business states of an object's "enable" field: the stored code and the text shown for it.
 */
public enum BusinessStateEnum {

    /**
     * The codes match those that VirtTeamRoleCptRelServiceHelper.getEnableNameByCode reads.
     */
    UNCREATE("2", "待启用"), ENABLE("1", "已启用"), DISABLE("0", "已禁用");

    private final String code;
    private final String name;

    BusinessStateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The code stored in the enable field. */
    public String getCode() {
        return code;
    }

    /** The text shown for the state. */
    public String getName() {
        // The resource key comes from the code, e.g. "BusinessStateEnum_2". The text is the
        // default.
        return ResManager.loadKDString(name, "BusinessStateEnum_" + code, "hrmp-hbos-common");
    }
}
