package kd.hrmp.hbos.business.service.virtualteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamRoleCptRelationInfoModel;

/**
 * Reads and writes the cooperation relations of virtual-team roles. A virtual-team role acts
 * through the work role (hbss_workroles) whose position field holds the role's id.
 */
public class VirtTeamRoleCptRelServiceHelper {

    private static final String WORK_ROLES = "hbss_workroles";

    /**
     * The relation entity number, read once when the class loads.
     */
    private static final String RELATION = new VirtTeamRoleCptRelationInfoModel().getPageVirtRoleRelation();

    /** The virtual-team role (number, name, enable) that a work role stands for by its position id. */
    public static DynamicObject getVirtTeamRoleInfo(Long positionId, String roleEntity) {
        // Looks the role up by id in the given role entity.
        return new HRBaseServiceHelper(roleEntity).queryOriginalOne("id,number,name,enable", positionId);
    }

    /** The work role (id, enable) of the virtual-team role; null when there is none. */
    public static DynamicObject getVirtTeamWorkRoleInfo(long roleId) {
        // A virtual-team role maps to at most the one work role this query returns.
        return new HRBaseServiceHelper(WORK_ROLES).queryOriginalOne("id,enable", new QFilter("position.id", "=", roleId));
    }

    /** The relation; null when it no longer exists. */
    public static DynamicObject getRelationsById(Long id) {
        return new HRBaseServiceHelper(RELATION).queryOne(id);
    }

    /** Deletes the relations with their versions (bo) in the history entity and their attachments under the form. */
    public static void deleteRelations(List<Long> ids, String hisEntity, String attachForm) {
        // Order: relations first, then their versions by bo, then attachments one id at a time.
        new HRBaseServiceHelper(RELATION).deleteByFilter(new QFilter[] { new QFilter("id", "in", ids) });
        new HRBaseServiceHelper(hisEntity).deleteByFilter(new QFilter[] { new QFilter("bo", "in", ids) });
        for (Long id : ids) {
            AttachmentServiceHelper.remove(attachForm, id);
        }
    }

    public static void enableRelations(List<Long> ids, String entity) {
        setEnable(ids, entity, "1");
    }

    public static void disableRelations(List<Long> ids, String entity) {
        setEnable(ids, entity, "0");
    }

    /**
     * Ids not found are skipped. Only the enable field changes; no change event or version is
     * written.
     */
    private static void setEnable(List<Long> ids, String entity, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] relations = helper.query(new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject relation : relations) {
            relation.set("enable", enable);
        }
        helper.save(relations);
    }

    /** The business status shown for an enable code: "0" disabled, "1" enabled, "2" pending. */
    public static String getEnableNameByCode(String code) {
        if ("0".equals(code)) {
            return ResManager.loadKDString("已禁用", "VirtTeamRoleCptRelServiceHelper_0", "hrmp-hbos-business");
        }
        if ("1".equals(code)) {
            return ResManager.loadKDString("已启用", "VirtTeamRoleCptRelServiceHelper_1", "hrmp-hbos-business");
        }
        // Any other code, null included, gives null.
        return "2".equals(code) ? ResManager.loadKDString("待启用", "VirtTeamRoleCptRelServiceHelper_2", "hrmp-hbos-business") : null;
    }
}
