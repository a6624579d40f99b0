package kd.hrmp.hbos.business.service.virtualteam;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.OperationService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * The server work of the virtual-team forms' operations (named by their metadata). Each writes the
 * team, its structure row and a new version of it in the history of the virtual teams, made by a
 * change event whose sourceentity is the entity of the form acted on:
 * <ul>
 * <li>save, saveandnew (team page): a new team takes the id the page reserved in its cache (operation
 * variable virtteam_pageid, cache key hbos_virtteambase_virtteambaseid);</li>
 * <li>submitandchange (change bill): the team takes the bill's values from its startdate, and the
 * bill keeps the change event.</li>
 * </ul>
 * A team's structure long number is its parent's, "!", and its id; the rows below it move along.
 */
public class VirtTeamOperationService implements OperationService {

    /**
     * Holds only entity numbers. It carries no state between operations.
     */
    private final VirtTeamInfoModel model = new VirtTeamInfoModel();

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        DynamicObject data = view.getModel().getDataEntity();
        // Change bill: the bill carries values for an existing team and is not a team itself.
        if ("submitandchange".equals(operate.getOperateKey())) {
            DynamicObject team = ORM.create().loadSingle(model.getVirtTeamBasePage(), data.getLong("virtteam.id"));
            for (String field : team.getDataEntityType().getProperties().keySet()) {
                // The team keeps its own id and its self-reference. Only fields the bill also
                // defines are copied, so team fields the bill lacks keep their values.
                if (!"id".equals(field) && !"virtteam".equals(field) && data.getDataEntityType().getProperty(field) != null) {
                    team.set(field, data.get(field));
                }
            }
            saveStruct(team);
            // The bill records the change event that made the new version.
            data.set("event", record(team, view).getPkValue());
            // Returns here so the id reservation below never runs for a bill.
            return;
        }
        // Id 0 means a team not yet saved.
        if (data.getLong("id") == 0) {
            Long id = VirtTeamPageCacheHelper.getCacheAsLong("hbos_virtteambase_virtteambaseid",
                    (String) operate.getOption().getVariableValue("virtteam_pageid"));
            // Takes the id the page reserved, so attachments made before the save point to this
            // team. Without a reservation, a fresh id is used.
            data.set("id", id == null ? ORM.create().genLongId(model.getVirtTeamBasePage()) : id);
        }
        // A team's virtteam is its own id.
        data.set("virtteam", data.getPkValue());
        saveStruct(data);
        record(data, view);
    }

    private void saveStruct(DynamicObject team) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getVirtTeamStructPage());
        DynamicObject struct = helper.queryOne(new QFilter[] { new QFilter("virtteam", "=", team.getPkValue()) });
        if (struct == null) {
            struct = helper.generateEmptyDynamicObject();
            struct.set("virtteam", team.getPkValue());
        }
        long parentId = team.getLong("parent.id");
        // With no parent, or a parent that has no structure row yet, the team becomes a root.
        DynamicObject parent = parentId == 0 ? null : helper.queryOne(new QFilter[] { new QFilter("virtteam", "=", parentId) });
        // Example: parent "5" and team 20 give "5!20"; a root team 20 gives "20".
        String longNumber = (parent == null ? "" : parent.getString("structlongnumber") + "!") + team.getPkValue();
        String old = struct.getString("structlongnumber");
        // A new row (null or empty old value) has no rows below it to move.
        if (old != null && !old.isEmpty() && !old.equals(longNumber)) {
            for (DynamicObject sub : helper.query(new QFilter[] { new QFilter("structlongnumber", "like", old + "!%") })) {
                // Keeps the tail below the old prefix. Example: old "10!20", new "5!20";
                // "10!20!40" becomes "5!20!40".
                sub.set("structlongnumber", longNumber + sub.getString("structlongnumber").substring(old.length()));
                helper.saveOne(sub);
            }
        }
        struct.set("parent", parentId);
        struct.set("structlongnumber", longNumber);
        helper.saveOne(struct);
    }

    /** Saves the team with a new version in effect from its startdate, made by a new change event of the form. */
    private DynamicObject record(DynamicObject team, IFormView view) {
        DynamicObject event = ORM.create().newDynamicObject(model.getVirtTeamCHGEventPage());
        Date now = new Date();
        event.set("id", ORM.create().genLongId(model.getVirtTeamCHGEventPage()));
        event.set("sourceapp", view.getModel().getDataEntityType().getAppId());
        event.set("sourceentity", view.getEntityId());
        event.set("sourcebo", team.getPkValue());
        // Operation type "3" (change) is written on every path, new teams included.
        event.set("operatetype", "3");
        event.set("operateuser", RequestContext.get().getUserId());
        event.set("operatedate", now);
        event.set("createtime", now);
        // Only forms with a changeoper field pass it on to the event.
        if (view.getModel().getDataEntity().containsProperty("changeoper")) {
            event.set("changeoper", view.getModel().getDataEntity().get("changeoper"));
        }
        // The version takes effect from the team's startdate.
        new EntityHistoryFacade("1030", "id").batchSaveAndEffectDataHis(model.getVirtTeamHisPage(),
                Collections.singletonList(new HistoryObjectInfoMdoel(event, team, "startdate")));
        return event;
    }
}
