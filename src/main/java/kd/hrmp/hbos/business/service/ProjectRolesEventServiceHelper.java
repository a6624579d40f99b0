package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * The change events and versions of project roles (history group 899316851740269568). A change
 * of a role (savechange) is recorded by an event whose sourceentity is "projectrolesmod", as the
 * roles' change list shows them; other operations' events name the role entity.
 */
public class ProjectRolesEventServiceHelper {

    static final String HIS_GROUP = "899316851740269568";

    /**
     * One change event for each role (made by the current user now, its change operation the
     * role's changeopertemp), and the change to record: the role from its startdate. The map
     * gets each event id with its role.
     */
    public static List<HistoryObjectInfoMdoel> getHistoryMdoels(String opKey, DynamicObject[] rows, Map<Long, DynamicObject> eventRows,
            ProjectRoleInfoModel model) {
        List<HistoryObjectInfoMdoel> models = new ArrayList<>(rows.length);
        // One time is shared by every event made in the call.
        Date now = new Date();
        for (DynamicObject row : rows) {
            DynamicObject event = ORM.create().newDynamicObject(model.getProjRolesEventPageNumber());
            // The id is made here so eventRows can be keyed by it before anything is saved.
            event.set("id", ORM.create().genLongId(model.getProjRolesEventPageNumber()));
            event.set("sourceapp", "hbos");
            // Only savechange names projectrolesmod. Every other operation names the role entity.
            event.set("sourceentity", "savechange".equals(opKey) ? "projectrolesmod" : model.getProjectRolesPageNumber());
            event.set("sourcebo", row.getPkValue());
            event.set("operateuser", RequestContext.get().getCurrUserId());
            event.set("operatedate", now);
            event.set("createtime", now);
            // A row without changeopertemp leaves the event's changeoper unset.
            if (row.containsProperty("changeopertemp")) {
                event.set("changeoper", row.get("changeopertemp"));
            }
            // Event ids are new, so entries the caller already holds are not overwritten.
            eventRows.put(event.getLong("id"), row);
            // The version takes effect from the role's startdate.
            models.add(new HistoryObjectInfoMdoel(event, row, "startdate"));
        }
        return models;
    }

    /** Saves the events and roles and gives each role a new version in effect. */
    public static void batchSaveAndEffectDataHis(String hisEntity, List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        // The history group is fixed, and the model is not used.
        new EntityHistoryFacade(HIS_GROUP, "id").batchSaveAndEffectDataHis(hisEntity, models);
    }

    /** Removes every version of the roles. */
    public static void batchPhysicalDeletionDataHis(List<Long> roleIds, ProjectRoleInfoModel model) {
        new EntityHistoryFacade(HIS_GROUP, "id").batchPhysicalDeletionDataHis(roleIds);
    }
}
