/*
 * Runs the form that lists and edits the members of one work group, whose id comes from the
 * "workgroup" custom parameter. Members are loaded into the entry grid on bind. Modify reloads
 * them and switches to edit mode, and cancel reloads them again. Editing is guarded by an
 * app-cache entry keyed "GROUP_ID" plus the group id that holds the page id. Modify sets that
 * entry; cancel, save, close and page release remove it only when it holds this page's id. Add
 * opens a person lookup whose close callback appends rows. Delete and out-group check the member
 * status of the selected rows, and a mixed selection goes to a confirmation form whose callback
 * applies the action to the qualifying rows.
 */
package kd.hrmp.hbos.formplugin.web.workgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 小组成员页面插件
 */
public class GroupPersonFormEdit extends HRDynamicFormBasePlugin {

    /**
     * Key of the member entry grid, used both as the model entry name and as the grid control key.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Action ids for the three close callbacks; closedCallBack uses them to tell which form
     * closed: person lookup, delete confirmation or out-group confirmation.
     */
    private static final String PERSONLIST_CONFIRM = "PersonListConfirm";
    private static final String PERSONDELETE_CONFIRM = "PersonDeleteConfirm";
    private static final String PERSONOUT_CONFIRM = "PersonOutConfirm";

    /**
     * Initial capacities only; lists and sets still grow past them.
     */
    private static final int LIST_DEFAULT_CAPACITY  = 10;
    private static final int HASHSET_DEFAULT_CAPACITY  = 16;
    /**
     * Supplies the page numbers used to query parent records and the form id of the confirmation
     * form; it is set once in initialize.
     */
    private WorkGroupPageInfoModel workGroupPageInfoModel;

    private void initWorkGroupPageInfo(WorkGroupPageInfoModel workGroupPageInfoModel) {
        this.workGroupPageInfoModel = workGroupPageInfoModel;
    }

    /**
     * Being protected, this can be overridden to supply a different model; by default it returns
     * the helper's default model.
     */
    protected WorkGroupPageInfoModel getWorkGroupPageInfo() {
        return WorkGroupHelper.getDefaultModel();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Must run before beforeBindData, because checkParentIsEnable and showForm read page
        // numbers from this model.
        this.initWorkGroupPageInfo(getWorkGroupPageInfo());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route item clicks to this plugin so their operations reach
        // beforeDoOperation and afterDoOperation.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        Toolbar advcontoolbarap = this.getControl("advcontoolbarap");
        advcontoolbarap.addItemClickListener(this);
    }

    /**
     * 1、小组负责人只能有一个
     * 2、逻辑字段，值默认0
     * 3、枚举字段0|出组；1|在组
     * 枚举值0状态分录行不可以编辑，其余字段可以编辑
     * 5、删除/退出：只有勾选分录行人员状态为“在组”才可以进行删除/退出；其他状态不可删除/退出；
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The group id arrives as a custom parameter of unknown type, so it is converted through
        // its string form; an empty parameter leaves groupId null.
        Object workgroup = view.getFormShowParameter().getCustomParam("workgroup");
        Long groupId = null;
        if (!ObjectUtils.isEmpty(workgroup)) {
            groupId = Long.valueOf(workgroup + "");
        }
        DynamicObject group = WorkGroupHelper.getGroupByGroupId(groupId);
        model.setValue("workgroup", group.getLong("id"));

        // The form always opens read-only, and edit mode is entered only through the modify
        // operation.
        view.setStatus(OperationStatus.VIEW);
        loadGroupPerson(model, groupId);

        // 非标准组织类型时隐藏加入日期
        String orgTeamId = "";
        // The team id is read from this form's own parameters when it has no parent view,
        // otherwise from the parent form's parameters.
        if (ObjectUtils.isEmpty(this.getView().getParentView())) {
            orgTeamId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        } else {
            orgTeamId = (String) this.getView().getParentView().getFormShowParameter()
                    .getCustomParam("currentObjectPKId");
        }
        if (!HRStringUtils.isEmpty(orgTeamId)) {
            // 通过档案id查询工作团队的主业务组织类型
            DynamicObject dyc = WorkGroupHelper.getCurrencyOrgIdByOrgTeamId(Long.valueOf(orgTeamId));
            String orgtype = dyc.getString("orgtype.number");
            // The join-date column stays visible only when the team's main business org type
            // number equals "1010_S"; any other value, including null, hides it.
            if (!HRStringUtils.equals(orgtype, "1010_S")) {
                view.setVisible(Boolean.FALSE, "entrydate");
            }

        }
        // 上级档案未生效时隐藏编辑按钮
        checkParentIsEnable();
        // 生效日期字段最大值为当前日期
        DateEdit dateEdit = this.getControl("startdate");
        // Caps the start date picker at the current moment, so future start dates cannot be
        // picked.
        dateEdit.setMaxDate(new Date());
    }

    /**
     * 页面释放时释放工作小组的编辑锁
     */
    public void pageRelease(EventObject e) {
        // 释放本页面互斥锁
        String groupId = this.getView().getFormShowParameter().getCustomParam("workgroup") + "";
        // Uses the same conditional release as the operations, so closing a page that never took
        // the lock leaves another page's lock in place.
        releaseMutualExclusion(groupId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A failed operation leaves the lock and page state untouched; a null result is treated as
        // success.
        if (!ObjectUtils.isEmpty(result) && !result.isSuccess()) {
            return;
        }
        // The group id is re-read from the custom parameter on each operation instead of being
        // cached in a field.
        Long groupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("workgroup") + "");
        switch (args.getOperateKey()) {
            case "addnew":
                // 打开人员选择列表
                openPersonList(groupId);
                break;
            // Cancel first discards edits by reloading rows, then frees the lock so another page
            // can start editing.
            case "cancel":
                this.handleCancel();
                // 编辑状态 点击取消按钮释放锁
                releaseMutualExclusion(groupId + "");
                break;
            // handleSave switches back to view mode; the lock is then released because editing has
            // ended.
            case "save":
                this.handleSave(args);
                // 保存成功后释放锁
                releaseMutualExclusion(groupId + "");
                break;
            case "close":
                // 释放本页面互斥锁
                releaseMutualExclusion(groupId + "");
                break;
            default:
                break;
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Long groupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("workgroup") + "");
        DynamicObject group = WorkGroupHelper.getGroupByGroupId(groupId);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "deleteentry":
                this.removePerson(args);
                break;
            case "outgroup":
                this.outgroup(args);
                break;
            // isMutualExclusion takes the lock as a side effect when it finds none, so a modify
            // that passes this check holds the lock from here on.
            case "modify":
                // 判断工作小组是否加锁，加锁提示重试，不进入编辑状态
                if (isMutualExclusion(groupId + "")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前工作小组正在编辑中，请稍后再试！",
                            "GroupPersonFormEdit_9", "hrmp-hbos-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }
                this.handleModify(args, group);
                // handleModify may refuse a disabled or pending group; the lock just taken is then
                // released so the group is not left locked with no editor.
                if (args.isCancel()) {
                    releaseMutualExclusion(groupId + "");
                }
                break;
            case "save":
                // handleStartDate sets the "startdateErr" page-cache flag when the focused row's
                // start date is invalid; save is cancelled and the flag cleared so the next save
                // validates afresh.
                this.handleStartDate();
                if (!ObjectUtils.isEmpty(this.getPageCache().get("startdateErr"))) {
                    args.setCancel(true);
                    this.getPageCache().put("startdateErr", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否加锁
     */
    private boolean isMutualExclusion(String groupId) {
        // The lock lives in the "odaom" app cache, so it is shared across pages, not held per
        // page.
        IHRAppCache appCache = HRAppCache.get("odaom");
        // 加锁返回true
        if (!ObjectUtils.isEmpty(appCache.get("GROUP_ID" + groupId, String.class))) {
            return true;
        }
        // 没加锁返回false，并加锁
        String pageId = this.getView().getPageId();
        // Stores this page's id as the lock owner; releaseMutualExclusion compares against it.
        appCache.put("GROUP_ID" + groupId, pageId);
        return false;
    }

    /**
     * 释放互斥锁
     * 需要判断groupId对应缓存的value与当前页面id是否一致
     * 一致时移除该缓存，否则不可移除
     */
    private void releaseMutualExclusion(String groupId) {
        IHRAppCache appCache = HRAppCache.get("odaom");
        // 取出该小组缓存的页面id
        String appIdCache = appCache.get("GROUP_ID" + groupId, String.class);
        String pageId = this.getView().getPageId();
        // A missing entry yields null, and equals then returns false, so nothing is removed.
        if (pageId.equals(appIdCache)) {
            // 释放本页面互斥锁
            appCache.remove("GROUP_ID" + groupId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the leader and start-date fields have handlers; other property changes are ignored
        // here.
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals("groupleader", fieldKey)) {
            this.handleGroupLeader();
        } else if (HRStringUtils.equals("startdate", fieldKey)) {
            this.handleStartDate();
        }
    }

    /**
     * A group whose enable is "0" is disabled and one whose enable is "2" is pending; both cancel
     * the modify. Otherwise the entries are reloaded from storage before edit mode so stale rows
     * are replaced.
     */
    private void handleModify(BeforeDoOperationEventArgs args, DynamicObject group) {
        Long groupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("workgroup") + "");
        // The outer test rejects enable "0" and the inner one rejects "2"; every other enable
        // value reaches the reload and edit mode.
        if (null != group && !group.getString("enable").equals("0")) {
            if (null != group && !group.getString("enable").equals("2")) {
                // Rows are cleared before reloading, because loadGroupPerson only appends rows and
                // would otherwise duplicate every member.
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.loadGroupPerson(this.getModel(), groupId);
                this.pageSet(OperationStatus.EDIT, false);
                // Row locks are applied after the reload because the reload creates new rows that
                // start fully editable.
                this.handleOutPersonNotEdit();
            } else {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("待启用工作小组不能修改小组成员信息",
                        "GroupPersonFormEdit_1", "hrmp-hbos-formplugin", new Object[] {}));
            }
        } else {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("已禁用工作小组不能修改小组成员信息",
                    "GroupPersonFormEdit_0", "hrmp-hbos-formplugin", new Object[] {}));
        }
    }

    /**
     * 上级档案不是生效状态时隐藏编辑按钮
     */
    private void checkParentIsEnable() {
        String orgTeamId = "";
        String entityType = "";
        // The team id and entity type come from the same source as in beforeBindData: own
        // parameters without a parent view, otherwise the parent's.
        if (ObjectUtils.isEmpty(this.getView().getParentView())) {
            orgTeamId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            entityType = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        } else {
            orgTeamId = (String) this.getView().getParentView().getFormShowParameter()
                    .getCustomParam("currentObjectPKId");
            entityType = (String) this.getView().getParentView().getFormShowParameter()
                    .getCustomParam("hbss_entitytype_id");
        }
        if (!HRStringUtils.isEmpty(orgTeamId)) {
            String selectFields = "enable";
            QFilter idFilter = new QFilter("id", "=", orgTeamId);
            // The entity type picks which page number is queried: the helper's entity type set
            // uses the admin org page, "1150" the project team page and "1160" the virtual team
            // page. Any other type leaves the modify button as it is.
            if (WorkGroupHelper.entityTypes.contains(entityType)) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter,
                        workGroupPageInfoModel.getAdminorgPageNumber());
                // Any enable value other than "1", including null, hides the modify button, so the
                // form stays read-only.
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().setVisible(Boolean.FALSE, "bar_modify");
                }
            } else if (HRStringUtils.equals(entityType, "1150")) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter,
                        workGroupPageInfoModel.getProjteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().setVisible(Boolean.FALSE, "bar_modify");
                }
            } else if (HRStringUtils.equals(entityType, "1160")) {
                String enable = WorkGroupHelper.getWorkGroupDyEnable(selectFields, idFilter,
                        workGroupPageInfoModel.getVirtteambasePageNumber());
                if (!HRStringUtils.equals(enable, "1")) {
                    this.getView().setVisible(Boolean.FALSE, "bar_modify");
                }
            }
        }
    }

    /**
     * status true gives the view layout, with modify shown and all editing buttons hidden; false
     * gives the reverse for edit mode.
     */
    private void pageSet(OperationStatus opStatus, Boolean status) {
        IFormView view = this.getView();
        view.setStatus(opStatus);
        view.setVisible(status, "bar_modify");
        view.setVisible(!status, "bar_save");
        view.setVisible(!status, "addnew");
        view.setVisible(!status, "outgroup");
        view.setVisible(!status, "delete");
        view.setVisible(!status, "bar_cancel");
    }

    /**
     * 设置已退出人员的字段不可编辑
     */
    private void handleOutPersonNotEdit() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // The loop index doubles as the grid row index, which holds because the rows are read in
        // entry order.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            String groperstatus = entry.getString("groperstatus");
            // 0是退出，1是在组，groperstatus
            // 退出小组的人员组内角色-当前组内角色；组内任务；生效日期 字段不可以编辑
            if (HRStringUtils.equals(groperstatus, "0")) {
                this.getView().setEnable(Boolean.FALSE, i, "groupleader");
                this.getView().setEnable(Boolean.FALSE, i, "task");
                this.getView().setEnable(Boolean.FALSE, i, "startdate");
            }
        }
    }

    private void loadGroupPerson(IDataModel model, Long groupId) {
        // Appends one entry row per relation record returned for the group, so callers that reload
        // must clear the entry first.
        DynamicObject[] dys = WorkGroupHelper.getAllRelByGroupId(groupId);
        for (int i = 0; i < dys.length; i++) {
            // Each new row's index is used for all of its setValue calls so that the values land
            // on that row.
            int rowIndex = model.createNewEntryRow(ENTRYENTITY);
            model.setValue("groupperson", Long.valueOf(dys[i].getLong("person.id")), rowIndex);
            model.setValue("task", dys[i].getString("task"), rowIndex);
            model.setValue("groupleader", dys[i].getString("groupleader"), rowIndex);
            model.setValue("outdate", dys[i].getString("enddate"), rowIndex);
            model.setValue("groperstatus", dys[i].getString("groperstatus"), rowIndex);
            model.setValue("id", dys[i].getString("id"), rowIndex);
            model.setValue("empposorgrel", dys[i].getString("empposorgrel.id"), rowIndex);
            model.setValue("pernontsprop", dys[i].getString("pernontsprop.id"), rowIndex);
            model.setValue("percontact", dys[i].getString("percontact.id"), rowIndex);
            model.setValue("photo", dys[i].getString("person.headsculpture"), rowIndex);
            //加入日期取人员组织关系中的任职开始日期
            model.setValue("entrydate", dys[i].getDate("empposorgrel.startdate"), rowIndex);
            // 生效日期取工作小组人员关系表中的生效日期字段
            model.setValue("startdate", dys[i].getString("startdate"), rowIndex);
        }
    }

    private void handleSave(AfterDoOperationEventArgs args) {
        // The failure branch keeps edit mode; afterDoOperation returns early on a failed non-null
        // result before reaching this.
        if (args.getOperationResult().isSuccess()) {
            this.pageSet(OperationStatus.VIEW, true);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "GroupPersonFormEdit_2",
                    "hrmp-hbos-formplugin", new Object[] {}));
        } else {
            this.pageSet(OperationStatus.EDIT, false);
        }
    }

    private void handleCancel() {
        IDataModel model = this.getModel();
        Long groupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("workgroup") + "");
        // View mode is restored before the reload; the cleared and reloaded rows drop any unsaved
        // additions, deletions or exits.
        this.pageSet(OperationStatus.VIEW, true);
        model.deleteEntryData(ENTRYENTITY);
        this.loadGroupPerson(model, groupId);
    }

    /**
     * 只有组内状态为在组才可以删除
     * 已退出成员不可删除
     */
    private void removePerson(BeforeDoOperationEventArgs args) {
        EntryGrid groupPersonEntryGrid = this.getView().getControl(ENTRYENTITY);
        // 获取选中的行--人员清单的勾选框，不是焦点
        int[] selectRows = groupPersonEntryGrid.getSelectRows();
        // 只会有一行
        if (selectRows.length == 1) {
            // With exactly one row selected, an exited row ("0") cancels the delete; an in-group
            // row lets it proceed. With no row selected, nothing is checked and the operation is
            // not cancelled here.
            String groperstatus = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]).getString("groperstatus");
            if (HRStringUtils.equals(groperstatus, "0")) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("已退出成员不可删除",
                        "GroupPersonFormEdit_3", "hrmp-hbos-formplugin", new Object[] {}));
                return;
            }
        } else if (selectRows.length > 1) {
            // With several rows, a selection with no exited rows proceeds unchanged. If all are
            // exited the delete is cancelled with an error. A mix is cancelled and routed through
            // the confirmation form, which deletes only the in-group rows.
            Pair<List<Integer>, List<Integer>> resultPair = this.checkGroupPersonSatus(selectRows);
            if (resultPair.getRight().size() != 0) {
                // 提示已退出成员不可删除,都是已退出的数据
                if (resultPair.getLeft().size() == 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("已退出成员不可删除",
                            "GroupPersonFormEdit_3", "hrmp-hbos-formplugin", new Object[] {}));
                    return;
                }
                // 提示不是全部符合条件删除的数据，打开弹窗，弹窗内展示出符合条件的人员信息
                args.setCancel(true);
                // For example, rows 0, 2 and 5 with row 2 exited cancel the delete and pass rows 0
                // and 5 to the confirmation form.
                this.showForm(resultPair, "delete");
            }
        }
    }

    /**
     * 点击退出按钮时，组内状态必须是在组状态，才可以正常退出小组
     */
    private void outgroup(BeforeDoOperationEventArgs args) {
        EntryGrid groupPersonEntryGrid = this.getView().getControl(ENTRYENTITY);
        // 获取选中的行--人员清单的勾选框，不是焦点
        int[] selectRows = groupPersonEntryGrid.getSelectRows();
        // An empty selection only shows a tip and returns without cancelling the operation.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作",
                    "GroupPersonFormEdit_4", "hrmp-hbos-formplugin", new Object[] {}));
            return;
        }
        // A single row is not pre-checked here; handleSingleOutGroup itself leaves an already
        // exited row unchanged.
        if (selectRows.length == 1) {
            // 把在组成员更新为已退出，更新退出日期字段,只会有一条数据
            this.handleSingleOutGroup(selectRows[0]);
        } else if (selectRows.length > 1) {
            // left符合条件的数据，right不符合条件的数据
            Pair<List<Integer>, List<Integer>> resultPair = this.checkGroupPersonSatus(selectRows);
            // 不符合的数据0 ，全部符合条件-处理数据
            if (resultPair.getRight().size() == 0) {
                // When every selected row is in the group, all are marked exited directly, with no
                // confirmation.
                Arrays.stream(selectRows).forEach(row -> {
                    this.handleSingleOutGroup(row);
                });
            } else {
                // An all-exited selection shows an error and returns without setting cancel; a
                // mixed selection is cancelled and confirmed.
                if (resultPair.getLeft().size() == 0) {
                    // 提示已退出成员不可再次退出
                    this.getView().showErrorNotification(ResManager.loadKDString("已退出成员不可再次退出",
                            "GroupPersonFormEdit_5", "hrmp-hbos-formplugin", new Object[] {}));
                    return;
                }
                // 提示不是全部符合条件的数据，打开弹窗，弹窗内展示出符合条件的人员信息
                args.setCancel(true);
                this.showForm(resultPair, "out");
            }
        }
    }

    /**
     * 单个退出
     * 被退出的人员的组内状态变为退出，
     */
    private void handleSingleOutGroup(int selectRows) {
        // Only a row whose status is "1" changes: it gets the current time as exit date and status
        // "0". Any other status leaves the row unchanged.
        String groperstatus = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows).getString("groperstatus");
        if (HRStringUtils.equals(groperstatus, "1")) {
            // 设置退出时间
            this.getModel().setValue("outdate", new Date(), selectRows);
            // 设置退出状态
            this.getModel().setValue("groperstatus", "0", selectRows);
        }
    }

    /**
     * 打开弹窗
     * allnum 所有操作的人员数量
     * fitnum 符合条件的人员数量
     * nofitnum 不符合条件的人员数量
     * opertype 操作类型 delete 删除 out 退出
     */
    private void showForm(Pair<List<Integer>, List<Integer>> resultPair, String operType) {
        // For example, five selected rows with three in the group and two exited pass allnum "5",
        // fitnum "3" and nofitnum "2", plus the three qualifying row indexes under "parameters".
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId(workGroupPageInfoModel.getOperConfirmPageNumber());
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCustomParam("allnum", (resultPair.getLeft().size() + resultPair.getRight().size()) + "");
        baseShowParameter.setCustomParam("fitnum", resultPair.getLeft().size() + "");
        baseShowParameter.setCustomParam("nofitnum", resultPair.getRight().size() + "");
        baseShowParameter.setCustomParam("opertype", operType);
        baseShowParameter.setCustomParam("show_btn_exportexcel", false);
        baseShowParameter.setCustomParam("operation", ResManager.loadKDString("小组成员", "GroupPersonFormEdit_6",
                "hrmp-hbos-formplugin", new Object[] {}));
        // methodname and classname point the confirmation form at handleReturnResult on this
        // class.
        baseShowParameter.setCustomParam("methodname", "handleReturnResult");
        baseShowParameter.setCustomParam("classname", "kd.hrmp.hbos.formplugin.web.workgroup.GroupPersonFormEdit");
        // Only the qualifying row indexes are passed; closedCallBack later reads them back from
        // the returned map under the same key.
        baseShowParameter.setCustomParam("parameters", resultPair.getLeft());
        if (HRStringUtils.equals("delete", operType)) {
            // The callback action id selects the branch that closedCallBack runs, so delete and
            // out-group confirmations are handled apart.
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, PERSONDELETE_CONFIRM));
        } else if (HRStringUtils.equals("out", operType)) {
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, PERSONOUT_CONFIRM));
        }
        this.getView().showForm(baseShowParameter);

    }

    /**
     * Left empty on purpose; the row changes happen in closedCallBack instead.
     */
    public void handleReturnResult(Object o, IFormView formView) {
        // 确认弹窗的回调方法，不做处理
    }

    /**
     * 看看勾选的数据是否满足操作条件，满足：分录行组内状态不是已退出
     * 不满足：不满足的数据操作会报错
     */
    private Pair<List<Integer>, List<Integer>> checkGroupPersonSatus(int[] selectRows) {
        // 符合条件的数据
        List<Integer> canOp = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        // 不符合条件的数据
        List<Integer> notCanOp = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        // Rows with status "0" go to the right list and any other status, including null, goes to
        // the left list, each in selection order.
        for (int i = 0; i < selectRows.length; i++) {
            String groperstatus = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[i]).getString("groperstatus");
            if (HRStringUtils.equals("0", groperstatus)) {
                notCanOp.add(selectRows[i]);
            } else {
                canOp.add(selectRows[i]);
            }
        }
        Pair<List<Integer>, List<Integer>> result = Pair.of(canOp, notCanOp);
        return result;
    }

    private void handleStartDate() {
        // The flag is cleared first so that a stale error from an earlier check cannot cancel a
        // save.
        this.getPageCache().put("startdateErr", null);
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // Only the focused row is validated, whether called from a field change or from save;
        // other rows are not checked here.
        int focusRow = grid.getEntryState().getFocusRow();
        DynamicObject currentRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, focusRow);
        if (currentRowEntity == null) {
            return ;
        }
        Date startdate = currentRowEntity.getDate("startdate");
        if (null == startdate) {
            return ;
        }
        DynamicObject dyc = (DynamicObject)this.getModel().getValue("workgroup");
        Date effectDate = dyc.getDate("startdate");
        // Both dates pass through WorkGroupHelper.dateTran before comparing. For example, a member
        // start date one day before the group's start date fails, while the same day passes.
        if (WorkGroupHelper.dateTran(startdate).before(WorkGroupHelper.dateTran(effectDate))) {
            // 工作小组人员关系表，根据id查询组内状态
            long personId = currentRowEntity.getLong("id");
            // The status is read from stored data by the row's relation id, not from the grid, so
            // a row marked exited in this session still counts by its stored status.
            String groperstatus = WorkGroupHelper.getWorkPersonGroperstatus(personId);
            // 已退出的人员不校验生效日期，不报错，允许保存
            if (HRStringUtils.isNotEmpty(groperstatus) && "0".equals(groperstatus)) {
                return ;
            }
            // Setting the flag is what makes beforeDoOperation cancel a save; the notification
            // alone does not block it.
            this.getPageCache().put("startdateErr", "startdateErr");
            this.getView().showErrorNotification(ResManager.loadKDString("成员加入日期需晚于等于工作小组生效日期",
                    "GroupPersonFormEdit_8", "hrmp-hbos-formplugin", new Object[] {}));
           
            return ;
        }
    }

    private void handleGroupLeader() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // The focused row is taken to be the row whose leader checkbox just changed.
        int focusRow = grid.getEntryState().getFocusRow();
        // entryRow就是该表单的实体分录中当前行数据
        DynamicObject currentRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, focusRow);
        Boolean isGroupLeader = currentRowEntity.getBoolean("groupleader");

        // Clearing the flag needs no action, while setting it clears every other row that is
        // leader, so at most one leader is left.
        if (isGroupLeader) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (i != focusRow) {
                    Boolean groupLeader = entry.getBoolean("groupleader");
                    if (groupLeader) {
                        this.getModel().setValue("groupleader", Boolean.FALSE, i);
                    }
                }
            }
        }
    }

    /**
     * 增加人员
     */
    private void addGroupPerson(List<Map<String, Object>> personList) {
        // The cast is needed because batchCreateNewEntryRow is called on AbstractFormDataModel
        // rather than IDataModel.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("groupperson");
        vs.addField("empposorgrel");
        vs.addField("pernontsprop");
        vs.addField("percontact");
        vs.addField("groupleader");
        vs.addField("groperstatus");
        vs.addField("startdate");
        vs.addField("photo");
        vs.addField("entrydate");
        // Reads each person's org relation, contact, properties, photo and start date through the
        // "hbss_personquery" entity.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_personquery");
        List<Long> ids = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        for (Map<String, Object> map : personList) {
            // Each returned map must hold the person id as a Long under "person"; any other type
            // fails the cast.
            Long personId = (Long)map.get("person");
            ids.add(personId);
        }
        QFilter idfilter = new QFilter("person", "in", ids);
        // The isprimary filter keeps only primary relations, so each person yields at most the
        // rows of a primary assignment.
        QFilter isprimaryFilter = new QFilter("isprimary", "=", "1");

        DataSet dataSet = hrBaseServiceHelper.queryMultiEntityDataSet(
            "id,hbss_percontact.id,hbss_pernontsprop.id,person.headsculpture,person.id,startdate",
            new QFilter[] {idfilter.and(isprimaryFilter)}, "", false, 0, 1);
        Long personId = 0L;
        Long empposorgrel = 0L;
        Long pernontsprop = 0L;
        Long percontact = 0L;
        String photo = "";
        Date startDate = null;
        // Values are added in the same order as the fields registered above: leader "0", status
        // "1", start date now and join date from the relation's start date.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            empposorgrel = row.getLong("id");
            pernontsprop = row.getLong("hbss_pernontsprop.id");
            photo = row.getString("person.headsculpture");
            percontact = row.getLong("hbss_percontact.id");
            startDate = row.getDate("startdate");
            personId = row.getLong("person.id");

            // 组长默认为0|否
            // 组内状态默认为1|在组
            vs.addRow(new Object[] {personId, empposorgrel, pernontsprop, percontact, "0", "1",
                new Date(), photo, startDate});
        }
        // All rows are appended in one batch after the dataset is read; none are created if the
        // query returns nothing.
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
    }

    private void openPersonList(Long groupId) {
        ListShowParameter listShowParameter = this.structureShowParameter();
        List<QFilter> filterList = new ArrayList<>(3);
        // The lookup only lists people whose admin org equals the department id the helper returns
        // for this group.
        Long deptId = WorkGroupHelper.getDepEmpIdsByGroupId(groupId);

        // 判断人员是已经存在小组成员里了，已出组的人员不过滤
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // 现有小组里已经是在组状态的人员
        Set<Long> personIds = new HashSet<>(HASHSET_DEFAULT_CAPACITY);
        // Only members whose status is "1" are excluded from the lookup, so exited members can be
        // chosen again and added as new rows.
        if (null != entryEntity) {
            entryEntity.stream().forEach(entity -> {
                if (entity.getString("groperstatus").equals("1")) {
                    Long personId = entity.getLong("groupperson.id");
                    personIds.add(personId);
                }
            });
        }

        QFilter deptFilter = new QFilter("adminorg", "=", deptId);
        QFilter personFilter = new QFilter("person.id", "not in", personIds);
        // 只取主任职的人员信息
        QFilter isprimaryFilter = new QFilter("isprimary", "=", "1");
        filterList.add(deptFilter);
        filterList.add(personFilter);
        filterList.add(isprimaryFilter);
        listShowParameter.getListFilterParameter().setQFilters(filterList);
        // The selection comes back through closedCallBack under PERSONLIST_CONFIRM.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, PERSONLIST_CONFIRM));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, PERSONLIST_CONFIRM)) {
            // A null return, such as when the lookup closes without a choice, adds nothing.
            List<Map<String, Object>> personList = (List<Map<String, Object>>)event.getReturnData();
            if (null != personList) {
                addGroupPerson(personList);
            }
        } else if (HRStringUtils.equals(actionId, PERSONDELETE_CONFIRM)) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            if (null != returnData) {
                List<Integer> rowList = (List<Integer>)returnData.get("parameters");
                if (null != rowList) {
                    // temp always equals i, so the int array holds the returned row indexes in
                    // their returned order.
                    int[] rows = new int[rowList.size()];
                    int temp = 0;
                    for (int i = 0; i < rowList.size(); i++) {
                        rows[temp++] = rowList.get(i);
                    }
                    // Rows are deleted from the model by index, so the indexes must still refer to
                    // the rows chosen when the form opened.
                    this.getView().getModel().deleteEntryRows(ENTRYENTITY,rows);
                }
            }
        } else if (HRStringUtils.equals(actionId, PERSONOUT_CONFIRM)) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            if (null != returnData) {
                List<Integer> rowList = (List<Integer>)returnData.get("parameters");
                if (null != rowList) {
                    // Each returned row goes through the same status check as a direct out-group,
                    // so only rows still at "1" change.
                    rowList.stream().forEach(row -> {
                        this.handleSingleOutGroup(row);
                    });
                }
            }
        }
    }

    /**
     * 打开人员清单列表
     */
    private ListShowParameter structureShowParameter() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Multi-select lets several people be returned at once, which is why addGroupPerson takes
        // a list.
        listShowParameter.setMultiSelect(true);
        // 带搜索框，人员列表绑定的列表
        listShowParameter.setBillFormId("hbss_personquerylist");
        // 带树的页面
        listShowParameter.setFormId("hbss_empquerytreelist");
        // The open style fixes the modal size at 900 by 600 pixels.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        // The show type is set again after the open style is attached; it is still modal.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Lookup mode makes the list return its selection to the caller when it closes.
        listShowParameter.setLookUp(true);
        // 不显示标题栏
        listShowParameter.setShowTitle(false);
        return listShowParameter;
    }
}
