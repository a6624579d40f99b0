package kd.hrmp.hbos.business.service.virtualteam;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * Enables and deletes virtual teams. Only pending teams (enable "2") are acted on; the others of
 * the ids are left as they are.
 */
public class VirtTeamOperateHelper {

    /** The team type and org type of the org team a virtual team stands for. */
    private static final long TEAM_TYPE_ID = 1010L;
    private static final long ORG_TYPE_ID = 1030L;

    /**
     * Enables the pending teams of the ids, in one transaction: each gets an enable event, its
     * version in the history of the virtual teams (from its start date) and its org team.
     */
    public static void batchEnable(List<Long> ids, VirtTeamInfoModel model) {
        // Only pending rows are loaded. Other ids drop out here and are never touched.
        DynamicObject[] teams = pending(ids, model);
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(teams.length);
        Map<Long, DynamicObject> eventTeams = new LinkedHashMap<>();
        for (DynamicObject team : teams) {
            // Set on the same object that is handed to the history save below.
            team.set("enable", "1");
            DynamicObject event = ORM.create().newDynamicObject(model.getVirtTeamCHGEventPage());
            // One timestamp per team, shared by operatedate and createtime.
            Date now = new Date();
            // The id is set now, before any save, because it keys eventTeams.
            event.set("id", ORM.create().genLongId(model.getVirtTeamCHGEventPage()));
            event.set("sourceapp", "odvta");
            event.set("sourceentity", model.getVirtTeamBasePage());
            event.set("sourcebo", team.getPkValue());
            event.set("operatetype", "3");
            event.set("operateuser", RequestContext.get().getUserId());
            event.set("operatedate", now);
            event.set("eventcls", "1");
            event.set("status", "1");
            event.set("createtime", now);
            // startdate names the team's field that the version takes effect from.
            versions.add(new HistoryObjectInfoMdoel(event, team, "startdate"));
            eventTeams.put(event.getLong("id"), team);
        }
        // The history versions and the org teams commit or roll back together.
        TXHandle tx = TX.required();
        try {
            new EntityHistoryFacade("1030", "id").batchSaveAndEffectDataHis(model.getVirtTeamHisPage(), versions);
            OrgTeamSynFacade.addNewOrgTeam(TEAM_TYPE_ID, ORG_TYPE_ID, eventTeams, "startdate");
        } catch (RuntimeException e) {
            tx.markRollback();
            // Rethrown after the rollback is marked, so callers still see the failure.
            throw e;
        } finally {
            // Closed on every path, which ends the transaction either way.
            tx.close();
        }
    }

    /** Deletes the pending teams of the ids with their structure rows and versions. */
    public static void batchDelete(List<Long> ids, VirtTeamInfoModel model) {
        List<Long> teamIds = new ArrayList<>();
        for (DynamicObject team : pending(ids, model)) {
            teamIds.add(team.getLong("id"));
        }
        TXHandle tx = TX.required();
        try {
            // Structure rows first, then the teams, then their versions, all in one transaction.
            new HRBaseServiceHelper(model.getVirtTeamStructPage()).deleteByFilter(new QFilter[] { new QFilter("virtteam", "in", teamIds) });
            new HRBaseServiceHelper(model.getVirtTeamBasePage()).deleteByFilter(new QFilter[] { new QFilter("id", "in", teamIds) });
            new EntityHistoryFacade("1030", "id").batchPhysicalDeletionDataHis(teamIds);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * The rows the operation ("enable" or "delete") cannot act on, for the export of the confirm
     * form: numbered (seq) from 1, their fields as shown, and why (errMsg).
     */
    public static List<Map<String, Object>> getExportData(DynamicObject[] rows, String[] fields, String operation) {
        List<Map<String, Object>> notFit = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Pending rows (enable "2") fit either operation and are left out of the export.
            String reason = reason(row.getString("enable"), operation);
            if (reason == null) {
                continue;
            }
            Map<String, Object> line = new LinkedHashMap<>();
            for (String field : fields) {
                // enable is shown by its business name. Fields the row lacks stay null.
                line.put(field, "enable".equals(field) ? VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(row.getString(field))
                        : row.containsProperty(field) ? VirtTeamChangeServiceHelper.text(row.get(field)) : null);
            }
            // seq is an integer here and counts only the rows that are left out.
            line.put("seq", notFit.size() + 1);
            line.put("errMsg", reason);
            notFit.add(line);
        }
        return notFit;
    }

    private static String reason(String enable, String operation) {
        if ("2".equals(enable)) {
            return null;
        }
        if ("delete".equals(operation)) {
            return ResManager.loadKDString("只能删除待启用的数据！", "VirtTeamOperateHelper_0", "hrmp-hbos-business");
        }
        // For enable, an already-enabled row and a row in any other non-pending state get
        // different messages.
        return "1".equals(enable) ? ResManager.loadKDString("数据为已启用状态！", "VirtTeamOperateHelper_1", "hrmp-hbos-business")
                : ResManager.loadKDString("只有待启用的数据才能操作启用！", "VirtTeamOperateHelper_2", "hrmp-hbos-business");
    }

    private static DynamicObject[] pending(List<Long> ids, VirtTeamInfoModel model) {
        // Both filters must hold: one of the ids and the pending state.
        return new HRBaseServiceHelper(model.getVirtTeamBasePage()).query(new QFilter[] {
                new QFilter("id", "in", ids), new QFilter("enable", "=", "2") });
    }
}
