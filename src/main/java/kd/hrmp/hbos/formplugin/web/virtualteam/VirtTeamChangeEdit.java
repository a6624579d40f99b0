/*
 * Drives the edit form for changing a virtual team. When new data is created, it loads the team's
 * latest history into the model from the "orgId" parameter and sets date limits, defaults and
 * locked fields. While the user edits, it checks the date order and whether a sibling team has the
 * same name. It limits the parent picker to teams of permitted admin orgs in the same structure
 * tree, leaving out the team itself and its descendants. After a successful submit-and-change it
 * switches to view mode and can refresh the tree of a parent list. The entity names come from
 * virtTeamInfoModel, and the permitted org ids are cached in the page cache.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamHistoryEntityFieldValueConverter;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.OrgTeamTreeHelper;

/**
 * 虚拟团队变更
 *
 */
public class VirtTeamChangeEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 虚拟团队模型
     */
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
    /**
     * Operation key handled in afterDoOperation; other operation keys get no post-processing here.
     */
    private static final String SUBMIT_AND_CHANGE = "submitandchange";
    /**
     * Toolbar item key that is hidden once the change succeeds, so the same change can't be
     * confirmed twice.
     */
    private static final String BAR_SUBMIT_AND_CHANGE = "bar_confirmchange";
    // 新增修改修改父团队标识,保存后用于是否需要进行刷新的判断
    private static boolean isChangeParentVirtteam = false;


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Changing either name or parent can give a team the same name as a new sibling, so both
        // run the duplicate check; other fields are ignored.
        switch (fieldKey) {
            case "establishmentdate":
                this.validateEstablishmentDate(e);
                break;
            case "startdate":
                this.validateStartDate(e);
                break;
            case"name":
                this.validateVirTeamName(e);
                break;
            case "parent":
                this.validateVirTeamName(e);
                break;
        }
    }

    /**
     * 成立日期校验,不晚于当前日期
     * @param e
     */
    private void validateEstablishmentDate(PropertyChangedArgs e) {

        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; a cleared field (null new value) skips validation.
        ChangeData changeData = changeSet[0];
        if (null == changeData.getNewValue()) {
            return;
        }
        Date establishmentDate = (Date) changeData.getNewValue();
        Date now = new Date();
        // When the helper reports the establishment date as after today, the field is cleared and
        // the start-date check is skipped, because there is no establishment date left to compare.
        boolean dayAfter = HRDateTimeUtils.dayAfter(establishmentDate, now);
        if (dayAfter) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("成立日期不晚于当前日期，请重新选择。","VirtTeamChangeEdit_0", "hrmp-hbos-formplugin", new Object[0])));
            this.getModel().setValue("establishmentdate",null);
            return;
        }
        // 成立日期更新后更新生效日期
        this.validateStartDate(establishmentDate);
    }

    /**
     * 生效日期校验,不早于成立日期
     * @param establishmentDate
     */
    private void validateStartDate(Date establishmentDate) {
        // Uses the start date already stored in the model; with none set there is nothing to
        // compare.
        Date startDate =  this.getModel().getDataEntity().getDate("startdate");
        if(null == startDate) {
            return;
        }
        // For example, an establishment date on the 10th and a start date on the 9th fail this
        // check, and the start date is cleared.
        boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
        if (dayBefore) {
            this.getView().showErrorNotification(ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。","VirtTeamChangeEdit_1", "hrmp-hbos-formplugin", new Object[0]));
            this.getModel().setValue("startdate",null);
        }
    }

    /**
     * Mirror of the overload above, run when the start date itself changes: it compares the new
     * start date with the stored establishment date and needs both to be present.
     */
    private void validateStartDate(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        if (null == changeData.getNewValue()) {
            return;
        }
        Date startDate = (Date)changeData.getNewValue();
        Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
        if(null == establishmentDate) {
            return;
        }
        boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
        if (dayBefore) {
            this.getView().showErrorNotification(ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。","VirtTeamChangeEdit_2", "hrmp-hbos-formplugin", new Object[0]));
            this.getModel().setValue("startdate",null);
        }
    }

    private void validateVirTeamName(PropertyChangedArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long parentId = dataEntity.getLong("parent.id");
        long virteamId = dataEntity.getLong("virtteam.id");
        String name = dataEntity.getString("name");

        // 根据父团队id查询同级别的虚拟团队
        HRBaseServiceHelper virteamstructHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
        // Siblings are structure rows with the same parent, excluding the current team; their team
        // ids form the set whose names are compared.
        QFilter parentIdQfilter = new QFilter("parent","=",parentId);
        QFilter idQfilter = new QFilter("virtteam", "!=", virteamId);
        DynamicObject[] virteamstructDys = virteamstructHelper.query("virtteam", new QFilter[]{parentIdQfilter.and(idQfilter)});
        List<Long> idList = Lists.newArrayListWithExpectedSize(virteamstructDys.length);
        for (DynamicObject virteamstruct : virteamstructDys) {
            idList.add(virteamstruct.getLong("virtteam.id"));
        }
        HRBaseServiceHelper virteambaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        QFilter idsQfilter = new QFilter("id", "in", idList);
        QFilter nameQfilter = new QFilter("name","=",name);
        // 判断是否存在同名
        boolean isExists = virteambaseHelper.isExists(new QFilter[]{nameQfilter,idsQfilter});
        // Unlike the date checks, a duplicate only shows an error and keeps the value. The refresh
        // flag below is set whether or not a duplicate was found, so any name or parent edit marks
        // the tree for refresh.
        if(isExists){
            this.getView().showErrorNotification(ResManager.loadKDString("名称重复，请重新填写。","VirtTeamChangeEdit_3", "hrmp-hbos-formplugin", new Object[0]));
        }
        // 修改父成功标识
        this.isChangeParentVirtteam = true;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
        // The "orgId" parameter carries the virtual team's id; without it the page is left
        // uninitialized.
        initializeChangePage(orgIdObj);
    }

    private void initializeChangePage(Object orgIdObj) {
        if(Objects.isNull(orgIdObj)){
            return;
        }
        // This id is set into "virtteam" and matched against "bo" of the history records.
        Long orgId = Long.valueOf(orgIdObj.toString());
        // 将当前选中虚拟团队的历史数据装配到数据模型
        VirtTeamHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(this.getModel(), orgId);
        // 设置虚拟团队
        this.getModel().setValue("virtteam",orgId);
        Object value = this.getModel().getValue("parent");
        // A team whose loaded history has no parent keeps the parent field disabled, so it can't
        // be given a parent here.
        if(value==null){
            this.getView().setEnable(false,"parent");
        }
        // 设置生效日期最大日期为当前系统日期
        DateEdit startDate = this.getControl("startdate");
        startDate.setMaxDate(new Date());
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamHisPage());
        QFilter qfilter = new QFilter("bo","=",orgId);
        // Sorting by createtime descending makes queryOne return the most recently created history
        // record. Its start date becomes the minimum start date, so a change can't take effect
        // before that recorded version.
        DynamicObject oldestVirtteam = baseServiceHelper.queryOne("startdate", new QFilter[]{qfilter}, "createtime desc");
        // 设置生效日期最小日期为最近创建的历史记录的生效日期
        startDate.setMinDate(oldestVirtteam.getDate("startdate"));
        // 设置成立日期最大日期为当前日期
        DateEdit establishDate = this.getControl("establishmentdate");
        establishDate.setMaxDate(new Date());
        // 设置操作日期默认为当前日期
        Date curDate =getCurrentDate();
        // The date from getCurrentDate has no time-of-day, and it is null if parsing fails.
        this.getModel().setValue("operatedate", curDate);
        // 设置操作人默认为当前登陆人
        this.getModel().setValue("operater",RequestContext.get().getUserId());
        // 设置编号不可编辑
        this.getView().setEnable(false,"number");
        // 设置操作日期不可编辑
        this.getView().setEnable(false,"operatedate");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes beforeF7Select run whenever the parent picker opens.
        BasedataEdit parentEdit = getView().getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 获取当前用户有权限的所有组织id,缓存到页面缓存后获取
     * @return
     */
    private List<Long> getPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String orgIdsString = this.getPageCache().get("permorgids");
        List<Long> orgIds;
        // The first call on a page asks the hbss service and stores the JSON in the page cache
        // under "permorgids"; later calls on the same page read it back from the cache.
        if(!HRStringUtils.isEmpty(orgIdsString)){
            orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        }else{
            orgIds = (List<Long>)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
                    new Object[] { userId });
            this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        }
        return orgIds;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String feildKey = arg.getProperty().getName();
        if ("parent".equals(feildKey)) {
            ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.setBillFormId(virtTeamInfoModel.getVirtTeamQueryList());
            showParameter.setFormId(virtTeamInfoModel.getVirtTeamF7());
            // The picker opens as a modal lookup of 900×600 px without a title; the later
            // setMultiSelect(false) leaves it single-select.
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("900px");
            cssValue.setHeight("600px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setLookUp(true);
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);

            // 设置父团队过滤条件
            // 根据当前用户获取所有有权限的管理组织
            List<Long> orgIdList = getPermOrgs();
            // 过滤条件-所属行政
            QFilter qFilter = new QFilter("belongadminorg.id", "in", orgIdList);
            // Joined below with the filter of the teams of the same tree.
            showParameter.getListFilterParameter().setFilter(qFilter);

            // 获取同一结构树下除当前团队及其后代外的虚拟团队id
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long virtteamId = dataEntity.getLong("virtteam.id");
            HRBaseServiceHelper virtteamstructHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
            DynamicObject virtteamstruct = virtteamstructHelper.queryOne("structlongnumber", new QFilter[]{new QFilter("virtteam","=",virtteamId)});
            // Segments are split on "!", and the first one is the tree root. For example, with
            // "1!5!9" the all-filter matches "1" and "1!…", which is the whole tree, and the
            // own-filter matches "1!5!9" and "1!5!9!…", which are the node and its descendants.
            String structlongnumber = virtteamstruct.getString("structlongnumber");
            // 截取结构长编码中对应的id
            String[] splitStructlongnumber = HRStringUtils.split(structlongnumber, "!");
            // 包含所有父节点和该节点后代
            QFilter allStructlongnumberQFilter = new QFilter("structlongnumber", "like", splitStructlongnumber[0] + "!%").or(new QFilter("structlongnumber", "=", splitStructlongnumber[0]));
            // 该节点和该节点的后代
            QFilter ownStructlongnumberQfilter = new QFilter("structlongnumber", "like", structlongnumber + "!%").or(new QFilter("structlongnumber", "=", structlongnumber));

            DynamicObject[] allVirtteamstructDys = virtteamstructHelper.query("virtteam", new QFilter[]{allStructlongnumberQFilter});
            List<Long> virtteamIds = Lists.newArrayListWithExpectedSize(allVirtteamstructDys.length);

            for (DynamicObject virtteamstructDy : allVirtteamstructDys) {
                virtteamIds.add(virtteamstructDy.getLong("virtteam.id"));
            }

            // Subtracting the own set from the tree set leaves, in that example, teams 1, 5 and
            // other branches such as "1!7". This stops a team from being placed under itself or
            // under one of its descendants.
            DynamicObject[] ownVirtteamstructDys = virtteamstructHelper.query("virtteam", new QFilter[]{ownStructlongnumberQfilter});
            // 去除当前节点和该节点的后代
            for (DynamicObject virtteamstructDy : ownVirtteamstructDys) {
                virtteamIds.remove(virtteamstructDy.getLong("virtteam.id"));
            }

            QFilter virtteamIdQfilter = new QFilter("id", "in", virtteamIds);
            // The final filter needs both a permitted admin org and an id in the remaining list,
            // and it replaces the org-only filter set above.
            showParameter.getListFilterParameter().setFilter(qFilter.and(virtteamIdQfilter));
        }
    }

    /**
     * 确定变更按钮
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful submit-and-change result changes the page; other operations and failed
        // results leave it unchanged.
        if(SUBMIT_AND_CHANGE.equals(operateKey)){
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                // Marks the model as unchanged before the switch to view mode, so the saved values
                // are not treated as pending edits.
                this.getModel().setDataChanged(false);
                // 隐藏"确认变更"按钮
                this.getView().setVisible(Boolean.FALSE,BAR_SUBMIT_AND_CHANGE);
                // 设置界面状态为查看界面
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "VirtTeamChangeEdit_4", "hrmp-hbos-formplugin", new Object[0]));
                IFormView parentView = this.getView().getParentView();
                // 如果是父级视图是列表页面
                if(parentView instanceof IListView && isChangeParentVirtteam){
                    IListView listView = (IListView) parentView;
                    // 刷新组织树
                    OrgTeamTreeHelper.initializeTree(listView);
                    // 发送listView的动作给this
                    this.getView().sendFormAction(listView);
                }
                this.getView().updateView();
            }
        }
    }

    /**
     * 获取当前日期
     * @return
     */
    private Date getCurrentDate() {
        // Formatting to yyyy-MM-dd and parsing back removes the time-of-day. A ParseException
        // gives null, which is then written to "operatedate".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            return null;
        }
    }

}
