package kd.hrmp.hbos.business.service.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the virtual-team roles that team-role cooperation relations refer to.
 */
public class VirtTeamRoleCptRelServiceHelper {

    /** The virtual-team role (number, name, enable) that a work role stands for by its position id. */
    public static DynamicObject getVirtTeamRoleInfo(Long positionId, String roleEntity) {
        return new HRBaseServiceHelper(roleEntity).queryOriginalOne("id,number,name,enable", positionId);
    }

    /** The business status shown for an enable code: "0" disabled, "1" enabled, "2" pending. */
    public static String getEnableNameByCode(String code) {
        if ("0".equals(code)) {
            return ResManager.loadKDString("已禁用", "VirtTeamRoleCptRelServiceHelper_0", "hrmp-hbos-business");
        }
        if ("1".equals(code)) {
            return ResManager.loadKDString("已启用", "VirtTeamRoleCptRelServiceHelper_1", "hrmp-hbos-business");
        }
        return "2".equals(code) ? ResManager.loadKDString("待启用", "VirtTeamRoleCptRelServiceHelper_2", "hrmp-hbos-business") : null;
    }
}
