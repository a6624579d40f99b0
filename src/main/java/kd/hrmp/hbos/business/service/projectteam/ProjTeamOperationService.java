package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.OperationService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * The server work of the project-team forms' operations (named by their metadata). Every one but
 * delete writes the team (base row, its structure row) and a new version of it in the team's
 * history group, made by a change event whose sourceentity is the entity of the form acted on:
 * <ul>
 * <li>save, saveandnew (team page): a new team takes the id the page reserved in the app cache
 * (operation variable pageId); its structure row follows its parent and number;</li>
 * <li>enable (team page): the team takes effect, with its org team and roles;</li>
 * <li>enable, delete (tree list, on its selected teams): every team must be pending, and for
 * delete not preset, else the whole operation is refused, as the host then acts on every selected
 * team (the list hands a mixed selection to its confirm form instead); enable makes each take
 * effect as the team page does, delete removes their structure rows and versions before the host
 * removes the teams;</li>
 * <li>submitandchange (change form): the team takes the form's values from its startdate, and
 * the form keeps the change event;</li>
 * <li>comfirm_donothing (disband confirm form, operation variable id): the team and the teams
 * below it are disbanded on the form's disbanddate, their roles disabled.</li>
 * </ul>
 */
public class ProjTeamOperationService implements OperationService {

    private final ProjectTeamPageInfoModel pageInfoModel = new ProjectTeamPageInfoModel();

    @Override
    public void execute(FormOperate operate, IFormView view, OperationResult result) {
        // List views carry no single team in their model, so they take a separate path.
        if (view instanceof IListView) {
            executeOnList(operate, view, result);
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        switch (operate.getOperateKey()) {
            case "save":
            case "saveandnew":
                // Only a new team (id 0) is given an id. An existing id is never replaced.
                if (data.getLong("id") == 0) {
                    String appId = view.getModel().getDataEntityType().getAppId();
                    // The key must match the one the team page stored the reserved id under:
                    // account, fixed prefix and the pageId variable.
                    Long id = HRAppCache.get(appId).get(CacheKeyUtil.getAcctId() + ".pagecachehbos_projteambaseprojteambaseid.pageid."
                            + operate.getOption().getVariableValue("pageId"), Long.class);
                    // A missing or zero cached id falls back to a freshly generated one.
                    data.set("id", id == null || id == 0 ? ORM.create().genLongId(pageInfoModel.getProjectTeamBasePageNumber()) : id);
                }
                // This must follow the id assignment, since saveStruct and the struct rows key on
                // projteam.
                data.set("projteam", data.getPkValue());
                // saveStruct runs before record because it sets structnumber on the team, which
                // the new version must carry.
                saveStruct(data);
                record(data, view, "startdate");
                break;
            case "enable":
                enable(data, view);
                break;
            case "submitandchange":
                // The team named by the change form is loaded; the form's own id is never copied
                // onto it.
                DynamicObject team = ORM.create().loadSingle(pageInfoModel.getProjectTeamPageNumber(), data.getLong("projteam.id"));
                for (String field : team.getDataEntityType().getProperties().keySet()) {
                    // id and projteam are skipped so the team keeps its own identity.
                    if (!"id".equals(field) && !"projteam".equals(field) && data.containsProperty(field)) {
                        team.set(field, data.get(field));
                    }
                }
                saveStruct(team);
                // The form keeps the id of the change event that made the new version.
                data.set("event", record(team, view, "startdate").getPkValue());
                break;
            case "comfirm_donothing":
                disband(Long.valueOf(operate.getOption().getVariableValue("id")), data, view);
                break;
            default:
                break;
        }
    }

    private void executeOnList(FormOperate operate, IFormView view, OperationResult result) {
        // On the list, any operation key other than "enable" is handled as delete.
        boolean enable = "enable".equals(operate.getOperateKey());
        DynamicObject[] teams = new HRBaseServiceHelper(pageInfoModel.getProjectTeamPageNumber())
                .query(new QFilter[] { new QFilter("id", "in", operate.getListSelectedData().getPrimaryKeyValues()) });
        List<Long> ids = new ArrayList<>(teams.length);
        for (DynamicObject team : teams) {
            // Every team is checked before anything is written, so the first team that does not
            // fit stops the whole operation with nothing changed.
            if (!"2".equals(team.getString("enable")) || !enable && team.getBoolean("issyspreset")) {
                result.setSuccess(false);
                result.setMessage(enable ? ResManager.loadKDString("只有待启用的数据才能操作启用", "ProjTeamExportServiceHelper_14", "hrmp-hbos-business")
                        : ResManager.loadKDString("只能删除待启用的数据", "ProjTeamExportServiceHelper_10", "hrmp-hbos-business"));
                view.showErrorNotification(result.getMessage());
                return;
            }
            ids.add(team.getLong("id"));
        }
        if (enable) {
            // Each team gets its own change event and its own version.
            for (DynamicObject team : teams) {
                enable(team, view);
            }
            return;
        }
        // The teams' versions go first, then their structure rows.
        new EntityHistoryFacade(pageInfoModel.getProjectTeamCompHisEntity(), "projteam").batchPhysicalDeletionDataHis(ids);
        new HRBaseServiceHelper(pageInfoModel.getProjectTeamStructPageNumber()).deleteByFilter(new QFilter[] { new QFilter("projteam", "in", ids) });
    }

    /** The team takes effect: a new version from its startdate, its org team and its preset role. */
    private void enable(DynamicObject team, IFormView view) {
        // The team is set enabled before record, so the new version stores it enabled.
        team.set("enable", "1");
        DynamicObject event = record(team, view, "startdate");
        // The org team is keyed by the event that enabled the team.
        OrgTeamSynFacade.addNewOrgTeam(1010L, 1020L, Collections.singletonMap(event.getLong("id"), team), "startdate");
        // A null preset gives the default role suffix and name.
        ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(Collections.singletonList(team.getLong("id")),
                new DynamicObject[] { team }, null, pageInfoModel);
    }

    /**
     * The team's structure row: its parent, and its long number under its parent's, which is also
     * the team's structnumber (the F7 trees read it there); the rows below it move along.
     */
    private void saveStruct(DynamicObject team) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(pageInfoModel.getProjectTeamStructPageNumber());
        DynamicObject struct = helper.queryOne(new QFilter[] { new QFilter("projteam", "=", team.getPkValue()) });
        if (struct == null) {
            struct = helper.generateEmptyDynamicObject();
            struct.set("projteam", team.getPkValue());
        }
        // A team with parent id 0 is a root and has no parent prefix.
        DynamicObject parent = team.getLong("parent.id") == 0 ? null
                : helper.queryOne(new QFilter[] { new QFilter("projteam", "=", team.getLong("parent.id")) });
        // For example, parent "A!B" and number "C" give "A!B!C"; a root team numbered "C" gives
        // "C".
        String longNumber = (parent == null ? "" : parent.getString("structlongnumber") + "!") + team.getString("number");
        String old = struct.getString("structlongnumber");
        // A new structure row (no old number) or an unchanged number leaves the rows below
        // untouched.
        if (old != null && !old.isEmpty() && !old.equals(longNumber)) {
            HRBaseServiceHelper teams = new HRBaseServiceHelper(pageInfoModel.getProjectTeamBasePageNumber());
            HRBaseServiceHelper versions = new HRBaseServiceHelper(pageInfoModel.getProjectTeamBaseHisNumber());
            // The trailing "!%" keeps out siblings that only share a prefix: with old "A!B", the
            // row "A!B2" is not matched.
            for (DynamicObject sub : helper.query(new QFilter[] { new QFilter("structlongnumber", "like", old + "!%") })) {
                // The prefix is swapped. For example, old "A!B", new "X!B" and row "A!B!C" give
                // "X!B!C".
                sub.set("structlongnumber", longNumber + sub.getString("structlongnumber").substring(old.length()));
                helper.saveOne(sub);
                DynamicObject subTeam = teams.queryOne(sub.getLong("projteam.id"));
                subTeam.set("structnumber", sub.getString("structlongnumber"));
                teams.saveOne(subTeam);
                // Only the current versions of the teams below are renumbered; their older
                // versions keep the old number.
                for (DynamicObject version : versions.query(new QFilter[] { new QFilter("bo", "=", subTeam.getPkValue()), new QFilter("iscurrentversion", "=", true) })) {
                    version.set("structnumber", subTeam.getString("structnumber"));
                    versions.saveOne(version);
                }
            }
        }
        struct.set("parent", team.getLong("parent.id"));
        struct.set("structlongnumber", longNumber);
        // The team itself is not saved here; the caller's record saves it with this number.
        team.set("structnumber", longNumber);
        helper.saveOne(struct);
    }

    /** Saves the team with a new version in effect from its date field, made by a new change event of the form. */
    private DynamicObject record(DynamicObject team, IFormView view, String dateField) {
        DynamicObject event = ORM.create().newDynamicObject(pageInfoModel.getProjectTeamChgEvent());
        // operatedate and createtime share one timestamp.
        Date now = new Date();
        event.set("id", ORM.create().genLongId(pageInfoModel.getProjectTeamChgEvent()));
        event.set("sourceapp", view.getModel().getDataEntityType().getAppId());
        // On a list, the bill form id is used, so sourceentity names the team's form and not the
        // list.
        event.set("sourceentity", view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId());
        event.set("sourcebo", team.getPkValue());
        event.set("operateuser", RequestContext.get().getUserId());
        event.set("operatedate", now);
        event.set("createtime", now);
        // changeoper is copied only when the acting form has that field.
        if (view.getModel().getDataEntity().containsProperty("changeoper")) {
            event.set("changeoper", view.getModel().getDataEntity().get("changeoper"));
        }
        new EntityHistoryFacade(pageInfoModel.getProjectTeamCompHisEntity(), "id").batchSaveAndEffectDataHis(
                pageInfoModel.getProjectTeamBaseHisNumber(), Collections.singletonList(new HistoryObjectInfoMdoel(event, team, dateField)));
        return event;
    }

    private void disband(long teamId, DynamicObject form, IFormView view) {
        HRBaseServiceHelper structs = new HRBaseServiceHelper(pageInfoModel.getProjectTeamStructPageNumber());
        DynamicObject struct = structs.queryOne(new QFilter[] { new QFilter("projteam", "=", teamId) });
        List<Long> ids = new ArrayList<>(Collections.singletonList(teamId));
        // The teams below are found through their long numbers under this team's.
        for (DynamicObject sub : structs.query(new QFilter[] { new QFilter("structlongnumber", "like", struct.getString("structlongnumber") + "!%") })) {
            ids.add(sub.getLong("projteam.id"));
        }
        // Without a disbanddate the team is disbanded as of now.
        Date disbandDate = form.getDate("disbanddate") == null ? new Date() : form.getDate("disbanddate");
        for (DynamicObject team : new HRBaseServiceHelper(pageInfoModel.getProjectTeamPageNumber())
                .query(new QFilter[] { new QFilter("id", "in", ids), new QFilter("enable", "in", new String[] { "1", "2" }) })) {
            team.set("enable", "0");
            team.set("disbanddate", disbandDate);
            // Each team gets its own event, with the disband date as the version's start.
            record(team, view, "disbanddate");
        }
        HRBaseServiceHelper roles = new HRBaseServiceHelper(pageInfoModel.getProjectRoleInfoModel().getProjectRolesPageNumber());
        // Roles are disabled for every listed team, including ones that were already disabled.
        for (DynamicObject role : roles.query(new QFilter[] { new QFilter("projteam", "in", ids), new QFilter("enable", "in", new String[] { "1", "2" }) })) {
            role.set("enable", "0");
            roles.saveOne(role);
        }
    }
}
