package kd.hrmp.hbos.business.service.virtualteam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.common.constants.virtualteam.VirtTeamRoleConstants;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * The roles of virtual teams (virtteamid the team; enable "0" disabled, "1" enabled, "2" pending;
 * isdutypers the team's main role). Their versions are kept in the roles' history entity, each made
 * by a change event of the virtual teams; an enabled role acts through its work role (position the role).
 */
public class VirtTeamRolesHelper {

    /** Disables the enabled and pending roles of the teams. */
    public static void disableVirtteamRoles(DynamicObject[] teams, VirtTeamInfoModel model, String appId) {
        List<Object> teamIds = new ArrayList<>(teams.length);
        for (DynamicObject team : teams) {
            teamIds.add(team.getPkValue());
        }
        HRBaseServiceHelper roles = new HRBaseServiceHelper(model.getVirtTeamRolesPage());
        // Disabled roles are left untouched. Only enable is saved, with no event, version or
        // work-role update.
        DynamicObject[] found = roles.query("id,enable", new QFilter[] { new QFilter("virtteamid", "in", teamIds),
                new QFilter("enable", "in", new String[] { "1", "2" }) });
        for (DynamicObject role : found) {
            role.set("enable", "0");
        }
        roles.save(found);
    }

    /** The history entity of the roles. */
    public static HistoryEntityModel getVirtteamRoleModel(VirtTeamInfoModel model) {
        return new HistoryEntityModel(model.getVirtTeamRolesHisPage());
    }

    /** A change event (operation type "2" new, "3" change) of the role by the current user, with its id. */
    public static DynamicObject genEventObj(DynamicObject role, Date date, String opType, VirtTeamInfoModel model) {
        DynamicObject event = ORM.create().newDynamicObject(model.getVirtTeamCHGEventPage());
        event.set("id", ORM.create().genLongId(model.getVirtTeamCHGEventPage()));
        // The source app is fixed, whatever app calls.
        event.set("sourceapp", "odvta");
        event.set("sourceentity", model.getVirtTeamRolesPage());
        event.set("sourcebo", role.getPkValue());
        event.set("operatetype", opType);
        // The change reason comes from the role's own changeoper.
        event.set("changeoper", role.get("changeoper"));
        event.set("operateuser", RequestContext.get().getUserId());
        event.set("operatedate", date);
        event.set("eventcls", "1");
        event.set("status", "1");
        event.set("createtime", date);
        return event;
    }

    /** The work role of the role with the role's number, name, main-role flag and start date (not saved). */
    public static DynamicObject changeWorkRole(DynamicObject role, VirtTeamInfoModel model) {
        DynamicObject workRole = new HRBaseServiceHelper("hbss_workroles").queryOne(new QFilter[] {
                new QFilter("position.id", "=", role.getPkValue()) });
        workRole.set("number", role.getString("number"));
        workRole.set("name", role.getString("name"));
        // The team's main role (isdutypers) becomes the work role's main person in charge.
        workRole.set("mainpeoincharge", role.getBoolean("isdutypers"));
        workRole.set("startdate", role.getDate("startdate"));
        return workRole;
    }

    /** The heads of an export: each field with its caption. */
    public static List<HRExportHeadObject> getHeadData(String[] fields, String[] names) {
        return VirtTeamChangeServiceHelper.getHeadData(fields, names);
    }

    /** The rows that give why they cannot be acted on (notCanOperCourse), in their order (seq), as shown. */
    public static List<Map<String, Object>> getExportData(Map<Long, Map<String, Object>> rows, String[] fields) {
        // Rows without a reason are dropped. The rest are sorted by ascending seq, which must be
        // an Integer.
        return VirtTeamChangeServiceHelper.getExportData(rows.values().stream().filter(r -> r.get("notCanOperCourse") != null)
                .sorted(Comparator.comparing(r -> (Integer) r.get("seq"))).collect(Collectors.toList()), fields);
    }

    /** Enables the pending and disabled roles of the ids whose team is enabled; their work roles follow. */
    public void batchEnable(List<Long> ids, VirtTeamInfoModel model) {
        // All filters must hold. Roles already enabled, or whose team is not enabled, are skipped
        // without notice.
        change(roles(model, new QFilter("id", "in", ids), new QFilter("enable", "in", new String[] { "0", "2" }),
                new QFilter("virtteamid.enable", "=", "1")), "1", model);
    }

    /** Disables the enabled roles of the ids that are not their team's main role; their work roles follow. */
    public void batchDiscard(List<Long> ids, VirtTeamInfoModel model) {
        // A team's main role is never disabled here.
        change(roles(model, new QFilter("id", "in", ids), new QFilter("enable", "=", "1"), new QFilter("isdutypers", "=", false)), "0", model);
    }

    /** Deletes the pending roles of the ids that are not preset, with their versions. */
    public void batchDelete(List<Long> ids, VirtTeamInfoModel model) {
        List<Object> pending = new ArrayList<>();
        // Enabled, disabled and preset roles are skipped.
        for (DynamicObject role : roles(model, new QFilter("id", "in", ids), new QFilter("enable", "=", "2"), new QFilter("issyspreset", "=", false))) {
            pending.add(role.getPkValue());
        }
        new HRBaseServiceHelper(model.getVirtTeamRolesPage()).deleteByFilter(new QFilter[] { new QFilter("id", "in", pending) });
        // The versions of the deleted roles are found by their bo.
        new HRBaseServiceHelper(model.getVirtTeamRolesHisPage()).deleteByFilter(new QFilter[] { new QFilter("bo", "in", pending) });
    }

    private static DynamicObject[] roles(VirtTeamInfoModel model, QFilter... filters) {
        return new HRBaseServiceHelper(model.getVirtTeamRolesPage()).query(filters);
    }

    /** In one transaction: the roles take the enable code, each with a change event and a new version; their work roles follow. */
    private static void change(DynamicObject[] roles, String enable, VirtTeamInfoModel model) {
        // All events of one batch share this timestamp.
        Date now = new Date();
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(roles.length);
        Map<Long, DynamicObject> eventRoles = new LinkedHashMap<>();
        for (DynamicObject role : roles) {
            role.set("enable", enable);
            // Enabling and disabling are both recorded as a change ("3").
            DynamicObject event = genEventObj(role, now, "3", model);
            versions.add(new HistoryObjectInfoMdoel(event, role, "startdate"));
            // Keyed by event id in role order, so the sync can tie each work-role update to its
            // event.
            eventRoles.put(event.getLong("id"), role);
        }
        // Joins the current transaction, or starts one.
        TXHandle tx = TX.required();
        try {
            new SingleEntityHistoryFacade(getVirtteamRoleModel(model), "id").batchSaveAndEffectDataHis(versions);
            // The work roles follow from the roles' startdate.
            DutyWorkRolesSynFacade.updateDutyWorkRoles(VirtTeamRoleConstants.TEAM_TYPE_ID, VirtTeamRoleConstants.ORG_TYPE_ID, eventRoles, "startdate");
        } catch (RuntimeException e) {
            // A failure in either step undoes both, so versions and work roles never disagree.
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }
}
