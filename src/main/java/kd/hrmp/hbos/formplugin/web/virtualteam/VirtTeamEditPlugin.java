/*
 * Drives the edit and view form of a virtual team. On opening, it reads an operation status
 * ("view" or "new") from the show parameters, caches it under this page's ID, and sets which
 * fields and toolbar buttons are visible or editable. In view mode it fills the model from the
 * rows with datastatus "1" of several history and base entities, whose names come from a
 * VirtTeamInfoModel; in new mode it prefills dates, the parent or admin org, and the next sort
 * index. Modify, enable and change are intercepted before they run, while save, disband,
 * save-and-new and other operations are handled after they run, updating buttons and refreshing
 * the parent list's tree. Outside view status, field changes re-check the establishment, start and
 * disband dates, and the cached status changes to "modify" or "enable" as the user acts.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamOperateHelper;
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.OrgTeamTreeHelper;

/**
 * 单据界面插件
 */
public class VirtTeamEditPlugin extends HRDataBaseEdit implements UploadListener, BeforeF7SelectListener {

    /**
     * Used only by getCurrentDate, to record a failure to parse today's date back from its
     * formatted text.
     */
    private static final Log logger = LogFactory.getLog(VirtTeamEditPlugin.class);

    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISBAND = "bar_disband";

    private static final String BAR_CHANGE = "bar_change";
    /**
     * One key serves two purposes: it is the custom show-parameter name read on opening, and the
     * page-cache entry that later handlers read and overwrite.
     */
    private static final String OPERATION_STATUS = "operationStatus";
    private static final String BAR_SAVEANDNEW = "bar_saveandnew";
    private static final String BAR_MODIFY = "bar_modify";
    private static final String INDEX = "index";
    private static final String BELONGADMINORG = "belongadminorg";
    private static final String VIEW = "view";
    private static final String SUMMARYAP = "summaryap";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String FLEXPANELRIGHTCONTAINER = "flexpanelrightcontainer";
    /**
     * Form ID of the disband warning popup, reused as the close-callback action ID so
     * closedCallBack can recognise its result.
     */
    private static final String PAGE_HBOS_VIRTTEAMDISC_POP = "hbos_virtteamdisc_pop";
    /**
     * Supplies every entity, form and list name the plugin queries or opens. It is assigned once
     * in initialize and read by nearly all later callbacks, so none of them may run before
     * initialize.
     */
    private VirtTeamInfoModel virtTeamPageInfoModel;

    /**
     * 初始化虚拟团队单据页面相关信息
     */
    private void initVirtualTeamPageInfo(VirtTeamInfoModel virtTeamPageInfoModel){
        this.virtTeamPageInfoModel = virtTeamPageInfoModel;
    }
    
    /**
     * Protected, so a subclass can override it to point the same form logic at a different set of
     * entity and page names; here it returns a default model.
     */
    protected VirtTeamInfoModel getVirtualTeamPageInfo() {
    	return new VirtTeamInfoModel();
    }

    @Override
    public void initialize() {

        // The model is set before super.initialize, so it is already present when the base class
        // starts the lifecycle that leads to registerListener, beforeBindData and the other
        // callbacks that read it.
        this.initVirtualTeamPageInfo(this.getVirtualTeamPageInfo());
        super.initialize();

    }

    @Override
    public void beforeBindData(EventObject e) {
        // The right-hand panel and the disband button start hidden; viewOperationConfig shows them
        // again when the record is opened for viewing.
        super.beforeBindData(e);
        // 隐藏右侧信息及解散按钮
        getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELRIGHTCONTAINER});
        getView().setVisible(Boolean.FALSE,new String[]{BAR_DISBAND});
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null) {
            // 对记录的操作 有 查看、新增、编辑
            Object operationStatus = parameter.getCustomParam(OPERATION_STATUS);
            // The status is cached per page ID because later events such as propertyChanged,
            // loadVirtualTeamData and the after-save handler cannot reach the show parameters the
            // same way. When the parameter is absent, null is cached, and propertyChanged then
            // treats the page as editable.
            VirtTeamPageCacheHelper.putCache(OPERATION_STATUS, operationStatus, this.getView().getPageId());
            // Any status other than "view" or "new" skips both configurations and gets only the
            // date caps below.
            if (VIEW.equals(operationStatus)) {
                // 设置查看状态下的表单单据
                this.viewOperationConfig(parameter);
            } else if ("new".equals(operationStatus)) {
                // 设置新增状态下的表单单据
                this.newOperationConfig(parameter);
            }
            
            // 生效日期、解散日期控件的时间控制
            dateFieldsConfig();
           
        }
    }

    /**
     * 新增状态初始化时的一些配置项
     */
    private void newOperationConfig(FormShowParameter parameter) {

        // The node type and ID come from whatever the opener passed. An "adminOrg" node prefills
        // belongadminorg and an "orgTeam" node prefills parent, each only if that record's enable
        // is "1". A null or unknown node type leaves both fields empty.
        Object nodeType = parameter.getCustomParam("nodeType");
        Object nodeId = parameter.getCustomParam("nodeId");

        if (nodeType != null) {
            if (HRStringUtils.equals("adminOrg", nodeType.toString())) {
                // 左侧树形为行政组织时
                if (this.isAdminOrgEnabled(nodeId)){
                    getModel().setValue(BELONGADMINORG, nodeId);
                }
            } else if (HRStringUtils.equals("orgTeam", nodeType.toString())) {
                // 左侧树形为虚拟团队时
                if(this.isVirtTeamEnabled(nodeId)){
                    getModel().setValue("parent", nodeId);
                }
            }
        }
        // 隐藏汇总及附件 及相关按钮
        getView().setVisible(Boolean.FALSE,
                new String[]{"summaryap", BAR_MODIFY, "bar_change", BAR_ENABLE, "disbanddate"});
        // getCurrentDate gives today at midnight, so the establishment and start dates begin
        // equal, which matches the rule that the start date must not precede establishment.
        Date currentDate = getCurrentDate();
        getModel().setValue("establishmentdate", currentDate);
        getModel().setValue("startdate", currentDate);
        // 赋默认值
        this.setIndex();
        // 设置界面数据未发生改变
        getModel().setDataChanged(false);
    }
    
    /**
     * 生效日期、解散日期控件的时间控制
     */
    private void dateFieldsConfig() {
    	
    	// 成立日期最大值不能超过当前时间
        DateEdit establishmentDate = (DateEdit) this.getControl("establishmentdate");
        // Each picker is capped at the current moment, so future days cannot be chosen;
        // setStartDate and checkStartDate also reject future dates typed or set later.
        establishmentDate.setMaxDate(new Date());
        
        // 生效日期最大值不能超过当前时间
    	DateEdit startDate = (DateEdit) this.getControl("startdate");
    	startDate.setMaxDate(new Date());
    	
    	// 解散日期最大值不能超过当前时间
    	DateEdit disbandDate = (DateEdit) this.getControl("disbanddate");
    	disbandDate.setMaxDate(new Date());
    }

    /**
     * 查看状态下单据的配置项
     */
    private void viewOperationConfig(FormShowParameter parameter) {
        // 查看状态时的custom参数 左侧树的主键
        Object primaryKey = parameter.getCustomParam("currentObjectPKId");
        // 显示右侧信息
        getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELRIGHTCONTAINER});
        // The model is loaded first because the enable value read just below, and the
        // establishment date used for the minimum dates, both come from the loaded data. Fields
        // are then locked as read-only.
        this.loadVirtualTeamData(primaryKey);
        this.elementAndButtonConfig(false);
        String enable = getModel().getDataEntity().getString("enable");

        // Button layout by stored enable value: "1" shows only disband among the actions and hides
        // the disband date; "2" shows modify and enable; any other value hides every editing
        // button and shows the disband date.
        if ("1".equals(enable)) {
            // 启用
            getView().setVisible(Boolean.TRUE, new String[]{BAR_DISBAND});
            // 修改 保存 保存并新增 启用隐藏
            getView().setVisible(Boolean.FALSE, new String[]{BAR_MODIFY, "bar_save", BAR_SAVEANDNEW, BAR_ENABLE, "disbanddate"});

        } else if ("2".equals(enable)) {
            // 待启用
            getView().setVisible(Boolean.TRUE, new String[]{BAR_MODIFY, BAR_ENABLE});
            // 保存 保存并新增 解散日期隐藏
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save", BAR_SAVEANDNEW, "disbanddate"});

        } else {
            // 待解散、已解散 不显示任何按钮
            getView().setVisible(Boolean.FALSE,
                    new String[]{BAR_MODIFY, "bar_save", BAR_SAVEANDNEW, BAR_ENABLE});
            //解散日期展示
            getView().setVisible(Boolean.TRUE, new String[]{"disbanddate"});
        }
        
        // 设置生效日期、解散日期的最小值为成立日期
        Date establishmentDate = (Date) getModel().getValue("establishmentdate");
        // The start and disband pickers cannot go earlier than the loaded establishment date. If
        // that date is null, the minimum is set to null.
        DateEdit startDateEdit = (DateEdit) this.getControl("startdate");
        startDateEdit.setMinDate(establishmentDate);
        DateEdit disbandDateEdit = (DateEdit) this.getControl("disbanddate");
        disbandDateEdit.setMinDate(establishmentDate);
        
        // 设置界面数据未发生改变
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面带过来的参数
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null) {
            Object operationStatus = parameter.getCustomParam(OPERATION_STATUS);
            // In view status the attachment panel is greyed out and the summary subform is
            // embedded; other statuses leave both as beforeBindData set them.
            if (VIEW.equals(operationStatus)) {
                // 查看状态下的汇总附件灰色
                getView().setEnable(Boolean.FALSE, new String[]{ATTACHMENTPANELAP});
                this.loadSummary();
            } else if ("new".equals(operationStatus)) {
                // A change page is opened with an orgId custom parameter (see openChangePage).
                // Only when that parameter is missing does this ask VirtTeamPageCacheHelper to
                // store an ID under the given cache key for this page.
                Object orgId = parameter.getCustomParam("orgId");
                // 获取当前所在编号单号的虚拟团队 id  写到缓存
                if (orgId == null) {
                    VirtTeamPageCacheHelper.cacheIdByPageNumber("hbos_virtteambase_virtteambaseid", virtTeamPageInfoModel.getVirtTeamBasePage(), getView().getPageId());
                }

            }
        }
    }

    /**
     * 加载汇总页面
     */
    private void loadSummary(){
        // 汇总区域可见
        getView().setVisible(Boolean.TRUE, new String[]{SUMMARYAP});
        // The summary form is shown inside the summaryap container, not as a separate window, and
        // receives the team's virtteam.id as its currentObjectPKId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamSummaryPage());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SUMMARYAP);
        showParameter.setCustomParam("currentObjectPKId",getModel().getDataEntity().getString("virtteam.id"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the parent field's lookup, so that beforeF7Select can replace
        // that field's list form, size and filter.
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("parent");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 查看状态下加载当前虚拟团队的页面相关信息
     */
    private void loadVirtualTeamData(Object primaryKey){
        // 获取历史表公共忽略字段
        List<String> hisCommonIgnoreNameList = HistoryEntityUtils.getCompareIgnoreKeyList();
        // 设置历史表字段数据
        this.setHisValue(primaryKey,hisCommonIgnoreNameList);
        // 设置底表字段数据
        this.setNonHisValue(primaryKey,hisCommonIgnoreNameList);
        // 设置联系相关字段数值  需移除基础信息-历史信息的数据实体 同名字段
        this.setContactHisValue(primaryKey,hisCommonIgnoreNameList);
        // 设置组织关系字段数值 首先需移除 左侧树展示信息内的字段 其次需移除基础信息-历史信息的数据实体 同名字段
        this.setStructHisValue(primaryKey,hisCommonIgnoreNameList);
        
        // 查看查询设置id值
        String operationStatus = VirtTeamPageCacheHelper.getCache(OPERATION_STATUS,getView().getPageId());
        // The four loaders above run in this order, and each writes with setValue, so a field
        // found in more than one entity keeps the value from the later loader. The enable value
        // read here therefore comes from that combined data.
        String enableStatus = getModel().getDataEntity().getString("enable");
        // For a team awaiting enable ("2") opened for viewing, the model's id is replaced with the
        // id of the base-entity row whose virtteam.id matches. The model's primary key then points
        // at that base row.
        if(VIEW.equals(operationStatus) && "2".equals(enableStatus)){
            HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamBasePage());
            QFilter virtTeamIdFilter = new QFilter("virtteam.id", "=", getModel().getDataEntity().getLong("virtteam.id"));
            DynamicObject virtTeamDyObj = helper.queryOne(virtTeamIdFilter.toArray());
            getModel().getDataEntity().set("id",virtTeamDyObj.getLong("id"));
        }

    }

    /**
     * 新增状态下设置排序号的默认值
     */
    private void setIndex(){
        // A team with no parent reads as 0 here, and that choice decides which group of siblings
        // the next index is counted in.
        long parentId = getModel().getDataEntity().getLong("parent.id");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamStructPage());
        DataSet dataSet = null;
        QFilter[] filters;
        // With a parent, the siblings are the struct rows under that parent. Without one, they are
        // the top-level rows (parent = 0) of the same admin org. For example, with parent 0 and
        // admin org 5, the query filters parent = 0 and virtteam.belongadminorg.id = 5.
        if(parentId != 0){
            filters = new QFilter("parent","=",parentId).toArray();
        }else{
            long admonOrgId =  getModel().getDataEntity().getLong("belongadminorg.id");
            QFilter parentFilter = new QFilter("parent","=",parentId);
            QFilter belongAdminOrgFilter = new QFilter("virtteam.belongadminorg.id","=",admonOrgId);
            filters = new QFilter[]{parentFilter,belongAdminOrgFilter};
        }
        try {
            // Sorting descending and keeping the top row yields the largest existing index. A
            // largest value of 7 sets index to 8, a value of 999999 stays at 999999 as a ceiling,
            // and no siblings at all leaves the index field untouched.
            dataSet = serviceHelper.queryDataSet("VirtualTeamEditPlugin.setIndex","virtteam.index",filters," virtteam.index desc ").top(1);
            if(dataSet != null && dataSet.hasNext()){
                Integer index = dataSet.next().getInteger("virtteam.index");
                if(index == 999999){
                    getModel().setValue(INDEX,999999);
                }else{
                    getModel().setValue(INDEX,index + 1);
                }
            }
        }finally {
            // Closing in finally releases the dataset even when the query or the setValue calls
            // throw.
            if(dataSet != null){
                // 关闭数据集
                dataSet.close();
            }
        }
    }

    /**
     * 首先需移除 左侧树展示信息内的字段 其次需移除基础信息-历史信息的数据实体 同名字段
     * @param primaryKey
     * @param ignoreNameList
     */
    private void setStructHisValue(Object primaryKey, List<String> ignoreNameList) {
        // getStructIgnoreList returns a new list on each call, so adding the common ignore names
        // here does not change the list the caller shares with the other loaders.
        List<String> structIgnoreList = this.getStructIgnoreList();
        structIgnoreList.addAll(ignoreNameList);
        //获取虚拟团队组织关系历史数据数据实体所有字段
        List<String> structHisFieldNameList = this.getFieldsNameList(this.virtTeamPageInfoModel.getVirtTeamStructHisPage(), structIgnoreList);
        String structHisSelectProperties = String.join(",", structHisFieldNameList);
        // Struct and contact history rows are matched on the "virtteam" field, while base history
        // and non-history rows are matched on "bo". Each is also limited to datastatus "1".
        DynamicObject structHisData = this.getHisData( structHisSelectProperties, virtTeamPageInfoModel.getVirtTeamStructHisPage(), "virtteam", primaryKey);
        for(String hisField : structHisFieldNameList){
            // Each selected column is copied into the model field of the same name, so the loaded
            // entity's field names must exist on this form's entity.
            getModel().setValue(hisField,structHisData.get(hisField));
        }
    }

    /**
     * 移除基础信息-历史信息的数据实体 同名字段
     * @param primaryKey
     * @param ignoreNameList
     */
    private void setContactHisValue(Object primaryKey, List<String> ignoreNameList) {
        //获取虚拟团队联系信息历史数据实体所有字段
        List<String> contactHisFieldNameList = this.getFieldsNameList( this.virtTeamPageInfoModel.getVirtContactHisPage(), ignoreNameList);
        String contactHisSelectProperties = String.join(",", contactHisFieldNameList);
        // Contact history uses only the common ignore list, so it can overwrite fields already set
        // from base history and the non-history entity.
        DynamicObject contactHisData = this.getHisData(contactHisSelectProperties,  this.virtTeamPageInfoModel.getVirtContactHisPage(), "virtteam", primaryKey);
        for(String hisField : contactHisFieldNameList){
            getModel().setValue(hisField,contactHisData.get(hisField));
        }
    }

    /**
     * 虚拟团队底表信息
     * @param primaryKey
     * @param ignoreNameList
     */
    private void setNonHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 虚拟团队底表的所有字段
        List<String> nonHisFieldNameList = this.getFieldsNameList(virtTeamPageInfoModel.getVirtTeamNonHisPage(), ignoreNameList);
        String baseNonHisSelectProperties = String.join(",", nonHisFieldNameList);
        // getHisData is reused for the non-history entity as well, so it is filtered the same way,
        // on "bo" and datastatus "1".
        DynamicObject baseNonHisData = this.getHisData(baseNonHisSelectProperties, virtTeamPageInfoModel.getVirtTeamNonHisPage(), "bo", primaryKey);
        for(String hisField : nonHisFieldNameList){
            getModel().setValue(hisField, baseNonHisData.get(hisField));
        }
    }

    /**
     * 虚拟团队-历史信息单
     * 设置历史表字段数据
     * @param primaryKey
     * @param ignoreNameList
     */
    private void setHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 查询对应历史单据类型字段所有的数据实体
        List<String> hisFieldNameList = this.getFieldsNameList(virtTeamPageInfoModel.getVirtTeamHisPage(), ignoreNameList);
        String baseHisSelectProperties = String.join(",", hisFieldNameList);
        DynamicObject baseHisData = this.getHisData(baseHisSelectProperties, virtTeamPageInfoModel.getVirtTeamHisPage(), "bo", primaryKey);
        for(String hisField : hisFieldNameList){
            getModel().setValue(hisField, baseHisData.get(hisField));
        }
    }

    /**
     * 获取当前单据类型下的字段数据实体
     * @return
     */
    private List<String> getCurrentPageFieldList(){
        // Passing null as the ignore list returns every field of this form's own entity. Those
        // names double as control keys when fields are enabled or disabled together.
        String currentPageEntityName = getModel().getDataEntity().getDataEntityType().getName();
        return this.getFieldsNameList(currentPageEntityName,null);
    }
    /**
     * 获取组织关系与虚拟团队底表的公共字段(组织字段)
     * @return
     */
    private List<String> getStructIgnoreList(){
        // These fields are skipped when loading struct history, so the struct entity does not
        // overwrite tree-related values with the same names that the other loaders set.
        List<String> structIgnoreList = new ArrayList<>();
        structIgnoreList.add("sortcode");
        structIgnoreList.add("fullname");
        structIgnoreList.add("longnumber");
        structIgnoreList.add("level");
        structIgnoreList.add("isleaf");
        structIgnoreList.add("bo");
        structIgnoreList.add("virtteam");
        structIgnoreList.add("createadminorg");
        structIgnoreList.add("structlongnumber");

        return structIgnoreList;
    }

    /**
     * 判断行政组织是否为启用状态
     * @param adminOrId 行政组织id
     * @return
     */
    private boolean isAdminOrgEnabled(Object adminOrId){

        // Admin orgs are checked in the haos_adminorg entity. The query succeeds only for a row
        // with this id and enable "1", so a disabled or missing org gives false.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        QFilter idFilter = new QFilter("id",QCP.equals,adminOrId);
        DynamicObject adminOrgDy = serviceHelper.queryOne("id",new QFilter[]{enableFilter,idFilter});
        if(adminOrgDy == null){
            return false;
        }
        return true;
    }

    /**
     * 判断虚拟团队是否为启用状态
     * @param virtTeamId
     * @return
     */
    private boolean isVirtTeamEnabled(Object virtTeamId){
        // Same test as isAdminOrgEnabled, but run against the virtual team base entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamBasePage());
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        QFilter idFilter = new QFilter("id",QCP.equals,virtTeamId);
        DynamicObject virtTeamDy = serviceHelper.queryOne("id",new QFilter[]{enableFilter,idFilter});
        if(virtTeamDy == null){
            return false;
        }
        return true;
    }

    /**
     * 获取历史页面对应的历史数据
     * @param selectProperties 查询的字段
     * @param entityName 对应的历史实体名称
     * @param mainEntityId 历史实体主表id
     * @param mainEntityPrimaryKey 主表唯一标识
     * @return 动态类对象
     */
    private DynamicObject getHisData(String selectProperties, String entityName, String mainEntityId, Object mainEntityPrimaryKey){
        // The row is matched on the given link field plus datastatus "1". queryOne returns one
        // such row, or null when none exists.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter baseFilter = new QFilter(mainEntityId, QCP.equals, mainEntityPrimaryKey);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.queryOne(selectProperties,new QFilter[]{baseFilter,statusFilter});
    }

    /**
     * 获取数据实体下的所有字段名称 并移除忽略字段
     * @param entityTypeName 数据实体名称
     * @param ignoreFieldNameList 忽略字段
     * @return
     */
    private List<String> getFieldsNameList (String entityTypeName, List<String> ignoreFieldNameList){
        // A null or empty ignore list returns the map's keys directly. Otherwise each property's
        // getName is compared against the list, so an ignored name drops every property that
        // carries it.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityTypeName);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
        if(ignoreFieldNameList == null || ignoreFieldNameList.isEmpty()){
            return new ArrayList<>(allFields.keySet());
        }else{
            List<String> resultFieldList = new ArrayList<>();
            for (IDataEntityProperty property : allFields.values()) {
                String propertyName = property.getName();
                if(!ignoreFieldNameList.contains(propertyName)){
                    resultFieldList.add(propertyName);
                }
            }
            return resultFieldList;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Every operation, whatever its key, receives this page's ID as the option variable
        // virtteam_pageid.
        formOperate.getOption().setVariableValue("virtteam_pageid", this.getView().getPageId());
        switch (formOperate.getOperateKey()){
            // The three donothing_* keys are cancelled before the platform runs them, and the
            // plugin then performs its own change, modify or enable logic in their place.
            case "donothing_change":
                // 取消操作
                args.setCancel(true);
                // 变更操作
                this.openChangePage();
                break;
            case "donothing_modify":
                args.setCancel(true);
                // 修改操作
                this.doModify();
                break;
            case "donothing_enable":
                args.setCancel(true);
                // 启用操作
                this.doEnable();
                break;
            default:
                break;
        }
    }

    /**
     * 执行启用操作后执行的操作
     */
    private void doEnable() {
        // The enable value is re-read from the stored base row instead of the form model, so the
        // "2"-only check reflects what is saved.
        DynamicObject dataEntity = getModel().getDataEntity();
        Long virtTeamId = dataEntity.getLong("virtteam.id");
        DynamicObject virtTeam = this.getVirtTeamBaseById(virtTeamId);
        String enable = virtTeam.getString("enable");
        if(!HRStringUtils.equals(enable,"2")){
            this.getView().showErrorNotification(ResManager.loadKDString("数据已为启用状态","VirtTeamEditPlugin_10","hrmp-hbos-formplugin",new Object[0]));
            return;
        }
        List<Long> virtTeamIds = new ArrayList<>(1);
        virtTeamIds.add(virtTeamId);
        try {
            // The single team is passed as a one-element list. Any exception from batchEnable is
            // shown in an error dialog with its message, and in that case neither the buttons nor
            // the cached status change.
            VirtTeamOperateHelper.batchEnable(virtTeamIds,virtTeamPageInfoModel);
            getView().showSuccessNotification(ResManager.loadKDString("启用成功", "VirtTeamEditPlugin_0",  "hrmp-hbos-formplugin", new Object[0]));
            // 启用之后的一些页面配置化处理
            VirtTeamPageCacheHelper.putCache(OPERATION_STATUS, "enable", this.getView().getPageId());
            // After enabling, disband and change become available, and the cached status "enable"
            // means later field changes are validated again, not skipped as in view.
            getView().setVisible(Boolean.TRUE, new String[]{BAR_DISBAND,BAR_CHANGE});
            // 隐藏修改按钮
            getView().setVisible(Boolean.FALSE, new String[]{BAR_MODIFY,"bar_save",BAR_SAVEANDNEW,BAR_ENABLE});
        } catch (Exception e) {
            getView().showErrMessage(e.getMessage(), ResManager.loadKDString("启用失败","VirtTeamEditPlugin_1","hrmp-hbos-formplugin",new Object[0]));
        }
    }

    /**
     * 执行修改操作后 页面存在保存、保存并新增以及其它一些页面配置的变化
     */
    private void doModify() {
        // 待启用的数据可以修改
        DynamicObject dataEntity = getModel().getDataEntity();
        Long virtTeamId = dataEntity.getLong("virtteam.id");
        DynamicObject virtTeam = this.getVirtTeamBaseById(virtTeamId);
        // If no base row exists, modify does nothing and shows no message.
        if(virtTeam == null){
            return;
        }
        String enable = virtTeam.getString("enable");
        if(!HRStringUtils.equals(enable,"2")){
            this.getView().showErrorNotification(ResManager.loadKDString("只能修改待启用的数据","VirtTeamEditPlugin_11","hrmp-hbos-formplugin",new Object[0]));
            return;
        }
        // Passing true unlocks all fields and the attachments, hides modify, and shows save and
        // save-and-new; the next line then hides save-and-new again for this flow.
        this.elementAndButtonConfig(true);
        // 隐藏启用按钮 保存并新增
        getView().setVisible(Boolean.FALSE, new String[]{BAR_ENABLE,BAR_SAVEANDNEW});
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The key comes from the show parameter when the page was opened from the tree, and
        // otherwise from the model's virtteam.id.
        Object primayKey = showParameter.getCustomParam("currentObjectPKId");
        if(primayKey == null){
            primayKey = getModel().getDataEntity().get("virtteam.id");
        }
        // 设置主键id
        if(null != primayKey){
            // The virtual team page entity is looked up by virtteam.id, and its id is written into
            // the model so the data entity carries that row's key. If no row is found, the id is
            // left unchanged.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtualTeamPage());
            QFilter virtTeamIdFilter = new QFilter("virtteam.id", "=", Long.valueOf(primayKey.toString()));
            DynamicObject virtTeamDyObj = helper.queryOne(virtTeamIdFilter.toArray());
            if(null != virtTeamDyObj){
                // 设置底表
                getModel().getDataEntity().set("id",virtTeamDyObj.getLong("id"));
            }
        }
        // 编号是否需要生成配置
        this.numberConfig();
        // 设置已修改状态
        VirtTeamPageCacheHelper.putCache(OPERATION_STATUS, "modify", this.getView().getPageId());
    }

    /**
     * 执行变更操作后页面跳转至变更
     */
    private void openChangePage() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Long virtTeamId = dataEntity.getLong("virtteam.id");
        // enable is checked twice: first on the base row found by the model's virtteam.id, then on
        // the row loaded by primaryKey below. Either check failing stops the change.
        DynamicObject virtTeam = this.getVirtTeamBaseById(virtTeamId);
        String enableStatus = virtTeam.getString("enable");
        if(!HRStringUtils.equals(enableStatus, "1")){
            this.getView().showErrorNotification(ResManager.loadKDString("变更操作仅支持变更启用数据","VirtTeamEditPlugin_12","hrmp-hbos-formplugin",new Object[0]));
            return;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        // 清除原主键信息
        parameter.setPkId(null);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object primaryKey = showParameter.getCustomParam("currentObjectPKId");
        if(primaryKey == null){
            primaryKey = getModel().getDataEntity().get("virtteam.id");
        }
        // Passing orgId also tells afterBindData and the save-and-new handler not to cache an ID
        // for the new page.
        parameter.setCustomParam("orgId", primaryKey);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamPageInfoModel.getVirtTeamBasePage());
        DynamicObject virtTeamDyObj = serviceHelper.queryOriginalOne("enable,name", primaryKey);
        if(virtTeamDyObj != null){
            String enable = virtTeamDyObj.getString("enable");
            if(!Objects.equals(enable,"1")){
                this.getView().showTipNotification(ResManager.loadKDString("变更操作仅支持变更启用数据","VirtTeamEditPlugin_2","hrmp-hbos-formplugin",new Object[0]));
                return;
            }
            // The caption is the localized "change-" prefix followed by the team name, and is set
            // only when the base row was found.
            parameter.setCaption(ResManager.loadKDString("变更-","VirtTeamEditPlugin_3","hrmp-hbos-formplugin",new Object[0]) + virtTeamDyObj.getString("name"));
        }
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(virtTeamPageInfoModel.getVirtTeamCHGPage());
        // The change tab is tied to this form's parent list form and page, not to this form.
        parameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
        parameter.setParentPageId(this.getView().getParentView().getPageId());
        this.getView().showForm(parameter);
        // This form is closed right after the change page opens, so the change tab takes its
        // place.
        this.getView().close();
    }

    /**
     * 实体界面元素是否可编辑
     */
    private void elementAndButtonConfig(boolean modifyConfig){
        // 获取单据的所有字段
        List<String> currentPageFieldList = getCurrentPageFieldList();
        // Enabling or disabling uses the entity's field names as control keys, and the same flag
        // drives the attachment panel and the save buttons.
        getView().setEnable(modifyConfig, currentPageFieldList.toArray(new String[0]));
        getView().setEnable(modifyConfig, new String[]{ATTACHMENTPANELAP});
        // 修改按钮是否可见
        getView().setVisible(!modifyConfig, new String[]{BAR_MODIFY});
        // 保存 保存并新增
        getView().setVisible(modifyConfig, new String[]{"bar_save",BAR_SAVEANDNEW});
        // The change button depends on the model's enable value: visible for "1" and hidden for
        // anything else.
        String enable = getModel().getDataEntity().getString("enable");
        if("1".equals(enable)){
            getView().setVisible(Boolean.TRUE, new String[]{BAR_CHANGE});
        }else{
            getView().setVisible(Boolean.FALSE, new String[]{BAR_CHANGE});
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // A save that succeeds re-locks the form and tells the parent list to refresh its tree
            // for the saved admin org; a failed or missing result changes nothing.
            case "save":
                // 保存
                if (operationResult != null && operationResult.isSuccess()) {
                    // 保存成功后单据体和查看页面单据体不一致
                    this.elementAndButtonConfigAfterSave();
                    Long belongAdminOrgId = getModel().getDataEntity().getLong("belongadminorg.id");
                    // The parent view is cast to IListView; when it exists, sendFormAction pushes
                    // the tree changes made through OrgTeamTreeHelper to its client.
                    IListView parentView = (IListView) this.getView().getParentView();
                    if(parentView != null){
                        OrgTeamTreeHelper.doAfterNewOrgTeam(parentView,belongAdminOrgId);
                        // 如果新增的记录的组织类型为之前没有的，切换组织类型为该新增组织
                        this.getView().sendFormAction(parentView);
                        }
                }
            break;
            // Disband is handled after the operation has run: it requires a stored enable of "1",
            // and showWarnForm further requires a successful result before showing the warning
            // popup.
            case "donothing_discard":
                // 解散
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Long virtTeamId = dataEntity.getLong("virtteam.id");
                DynamicObject virtTeam = this.getVirtTeamBaseById(virtTeamId);
                String enable = virtTeam.getString("enable");
                if(!HRStringUtils.equals(enable,"1")){
                    this.getView().showErrorNotification(ResManager.loadKDString("只能解散已启用数据","VirtTeamEditPlugin_10","hrmp-hbos-formplugin",new Object[0]));
                    return;
                }
                this.showWarnForm(args);
                break;
            // The "new" key is handled as save-and-new: the fields are unlocked again and the
            // view-only parts are hidden for the next record.
            case "new":
                // 保存并新增
                this.elementAndButtonConfigAfterSaveAndNew();
                break;
            case "enable":
                // 启用
                if (operationResult != null && operationResult.isSuccess()) {
                    getView().setVisible(Boolean.FALSE, new String[]{BAR_ENABLE,BAR_MODIFY});
                }
                break;
            // Any other operation key refreshes the parent list's tree, without checking whether
            // the operation succeeded.
            default:
                IListView parentView = (IListView) this.getView().getParentView();
                if(parentView != null){
                    // 刷新左侧树
                    OrgTeamTreeHelper.refreshTree(parentView);
                    this.getView().sendFormAction(parentView);
                }
                break;
        }
    }

    /**
     * 根据单据是否需要编号决定编号字段是否可编辑
     */
    private void numberConfig(){
        // The bos_coderule entity is checked for an enabled rule whose bizobjectid is the virtual
        // team form. If such a rule exists, the number field is disabled.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_coderule");
        QFilter qFilter = new QFilter("bizobjectid", "=", virtTeamPageInfoModel.getVirtualTeamPage());
        qFilter.and("enable" , "=", "1");
        boolean codeRuleExistFlag = serviceHelper.isExists(qFilter);
        getView().setEnable(!codeRuleExistFlag, new String[]{"number"});
    }

    /**
     * 保存并新增时页面的配置
     */
    private void elementAndButtonConfigAfterSaveAndNew(){
        // 获取单据的所有字段
        List<String> currentPageFieldList = getCurrentPageFieldList();
        // 单据字段可编辑
        getView().setEnable(Boolean.TRUE, currentPageFieldList.toArray(new String[0]));
        // 单据附件可编辑
        getView().setEnable(Boolean.TRUE, new String[]{ATTACHMENTPANELAP});
        // 根据单据类型 编号是否需要生成 设置编号只读
        this.numberConfig();
        // 隐藏汇总区域、修改按钮以及变更按钮、启用按钮
        getView().setVisible(Boolean.FALSE, new String[]{"summaryap",BAR_MODIFY, "bar_change",BAR_ENABLE});
        // 展示保存并新增按钮
        getView().setVisible(Boolean.TRUE, new String[]{"bar_save",BAR_SAVEANDNEW});
        // As in afterBindData, a page opened with orgId does not cache an ID for the new record.
        Object  customParam = this.getView().getFormShowParameter().getCustomParam("orgId");
        // 获取当前所在编号单号的虚拟团队 id  写到缓存
        if (customParam == null) {
            VirtTeamPageCacheHelper.cacheIdByPageNumber("hbos_virtteambase_virtteambaseid", virtTeamPageInfoModel.getVirtTeamBasePage(), getView().getPageId());
        }
    }

    /**
     * 保存后 当前页面的修改 保存 保存并新增按钮不可见 当前页面隐藏
     */
    private void elementAndButtonConfigAfterSave(){
        // 保持当前操作状态为编辑状态 右侧展示
        getView().setVisible(Boolean.TRUE, new String[]{FLEXPANELRIGHTCONTAINER});
        // 按钮以及单据头编辑相关的一些配置  保存过后单据不可编辑
        this.elementAndButtonConfig(false);
        // 保存后启用按钮可见
        getView().setVisible(Boolean.TRUE, new String[]{BAR_ENABLE});
        // 从缓存中获取到单据的操作状态 做相关处理
        Long pkValue ;
        // Both "view" and "new" set the form's PK to virtteam.id. Any other cached status, such as
        // "modify" or "enable", leaves the PK as it was.
        String operationStatus = VirtTeamPageCacheHelper.getCache(OPERATION_STATUS,getView().getPageId());
        if(VIEW.equals(operationStatus)){
            // 获取当前虚拟团队 id
            pkValue = getModel().getDataEntity().getLong("virtteam.id");
            ((BaseShowParameter) this.getView().getFormShowParameter()).setPkId(pkValue);
        }else if("new".equals(operationStatus)){
            // In new mode the team id is read from "virtteam.id", the same as in view
            // mode.
            pkValue = getModel().getDataEntity().getLong("virtteam.id");
            ((BaseShowParameter) this.getView().getFormShowParameter()).setPkId( pkValue);
        }
    }

    private void showWarnForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // The popup appears only after a successful operation result; a null or failed result ends
        // here.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamDiscPopPage());
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // 国际化有关参数
        String langValue = String.valueOf(RequestContext.get().getLang().getLocale());
        StyleCss styleCss = new StyleCss();
        // 英文国际化设置宽度为840，中文默认为420
        if ("en_US".equals(langValue)) {
            styleCss.setWidth("840px");
        } else {
            styleCss.setWidth("420px");
        }
        styleCss.setHeight("300px");
        openStyle.setInlineStyleCss(styleCss);
        showParameter.setStatus(OperationStatus.VIEW);
        // The callback action is this popup's form ID. A true result in closedCallBack then opens
        // the confirm form.
        showParameter.setCloseCallBack(new CloseCallBack(this, PAGE_HBOS_VIRTTEAMDISC_POP));
        String number = getModel().getDataEntity().getString("number");
        String pageVirtteamBase = virtTeamPageInfoModel.getVirtTeamBasePage();
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper(pageVirtteamBase);
        // The base row is found by the model's number. If nothing matches, the popup is not shown,
        // and the disband flow stops silently.
        DynamicObject curDy = baseHelper.queryOne(new QFilter[]{new QFilter("number", "=", number)});
        if (null == curDy) {
            return;
        }
        showParameter.setCustomParam("id", curDy.getLong("id"));
        getView().showForm(showParameter);
    }

    /**
     * 显示解散确认对话框
     */
    private void showConfirmForm() {
        // The confirm form opens in edit status with the virtteam id. Its close callback,
        // "hbos_virtteamdiscard", refreshes this page and shows success when it returns true.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamDiscardPage());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hbos_virtteamdiscard"));
        DynamicObject virtTeam = getModel().getDataEntity().getDynamicObject("virtteam");
        long id = virtTeam.getLong("id");
        showParameter.setCustomParam("id", id);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Disbanding takes two dialogs: the warning popup returns true to open the confirm form,
        // and the confirm form returns true to refresh. A null return, or false, stops the flow.
        switch (closedCallBackEvent.getActionId()) {
            case "hbos_virtteamdiscard":
                if (null == closedCallBackEvent.getReturnData()) {
                    return;
                }
                if ((Boolean) closedCallBackEvent.getReturnData()) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("解散成功",
                            "VirtTeamEditPlugin_4", "hrmp-hbos-formplugin",
                            new Object[0]));
                }
                break;
            case PAGE_HBOS_VIRTTEAMDISC_POP:
                if (null == closedCallBackEvent.getReturnData()) {
                    return;
                }
                if ((Boolean) closedCallBackEvent.getReturnData()) {
                    this.showConfirmForm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 获取当前页面的操作状态
        String operationStatus = VirtTeamPageCacheHelper.getCache(OPERATION_STATUS, getView().getPageId());
        // In view status, changes are neither validated nor cascaded, so the many setValue calls
        // made while loading the record do not clear or rewrite fields.
        if(VIEW.equals(operationStatus)){
            return;
        }else{
            // 变更属性key
            String propertyName = args.getProperty().getName();
            // Each watched field triggers its own check or cascade. Establishment date also
            // re-runs the disband-date check through setStartDate.
            switch (propertyName) {
                // 成立日期
                case "establishmentdate":
                    // 设置生效日期值
                    this.setStartDate();
                    break;
                // 解散日期
                case "disbanddate":
                    // 检验解散日期合规性
                    this.checkDisbandDate();
                    break;
                // 上级团队
                case "parent":
                    this.setParentValue();
                    break;
                // 生效日期
                case "startdate":
                    this.checkStartDate();
                    break;
                // 行政组织
                case BELONGADMINORG:
                    this.setBelongAdminOrgValue();
                default:
                    break;
            }
        }
    }

    /**
     * 改变行政组织之后，需要清空，上级组织
     */
    private void setBelongAdminOrgValue() {
        // Clearing parent inside beginInit/endInit does not fire propertyChanged for parent, so
        // setParentValue does not run again; updateView then redraws the control.
        getModel().beginInit();
        getModel().setValue("parent", null);
        getModel().endInit();
        this.getView().updateView("parent");
    }

    /**
     * 校验生效日期：不能晚于今天，且不能早于成立日期
     */
    private void checkStartDate() {
        // Two separate checks can each clear the start date: a day after today, or a day earlier
        // than the establishment date. For example, establishment on the 10th and start on the 8th
        // shows the second error.
        Date startDate = (Date) getModel().getValue("startdate");
        if(startDate != null){
            Date currentDate = getCurrentDate();
            if(startDate.after(currentDate)){
                String errorTip = ResManager.loadKDString("不支持创建未来的虚拟团队，请选择今天及以前的日期", "VirtTeamEditPlugin_5",  "hrmp-hbos-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTip);
                getModel().setValue("startdate", null);
            }

            // 需晚于等于成立日期
            Date establishmentDate = (Date)getModel().getValue("establishmentdate");
            if(establishmentDate != null && establishmentDate.after(startDate)) {
                String errorTip = ResManager.loadKDString("生效日期需晚于等于成立日期，请重新选择", "VirtTeamEditPlugin_6", "hrmp-hbos-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTip);
                getModel().setValue("startdate", null);
            }

        }
    }


    /**
     * Formatting now as yyyy-MM-dd and parsing it back drops the time of day, so a call at 15:30
     * returns today at 00:00. If parsing fails, the error is logged and null is returned.
     */
    private Date getCurrentDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * 设置上级组织值
     */
    private void setParentValue() {
        // The admin org is copied from the chosen parent when it is enabled, and cleared
        // otherwise. This runs inside beginInit so that the change to belongadminorg does not
        // trigger setBelongAdminOrgValue, which would clear the parent just chosen.
        DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
        if (parentDyObj == null) {
            return;
        }
        DynamicObject adminOrg = parentDyObj.getDynamicObject(BELONGADMINORG);
        this.getModel().beginInit();
        // Reads the parent's admin org id to test whether it is enabled.
        if (this.isAdminOrgEnabled(adminOrg.get("id"))) {
            getModel().setValue(BELONGADMINORG,adminOrg);
        }else{
            getModel().setValue(BELONGADMINORG,null);
        }
        this.getModel().endInit();
        this.getView().updateView(BELONGADMINORG);
    }

    /**
     * 设置生效日期
     */
    private void setStartDate() {
        // The checks run in order. An establishment date before the parent's clears it and stops.
        // A future date clears both dates. Otherwise the start date follows establishment, the
        // disband date is re-checked, and both pickers get establishment as their minimum. For
        // example, parent established on the 5th and this team on the 3rd shows the parent error.
        Date establishmentDate = (Date) getModel().getValue("establishmentdate");
        // 校验成立日期
        if (establishmentDate != null) {
            // 生效日期不能晚于当前日期  解散日期不能晚于成立日期 成立日期与生效日期必须一致
            DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
            if (!HRObjectUtils.isEmpty(parentDyObj)){
                Date parentEstablishmentDate = parentDyObj.getDate("establishmentdate");
                if (parentEstablishmentDate != null) {
                    // 不能早于上级虚拟团队
                    if(establishmentDate.compareTo(parentEstablishmentDate) < 0){
                        String errorTip = ResManager.loadKDString("需晚于上级虚拟团队的成立日期，请重新填写", "VirtTeamEditPlugin_9",  "hrmp-hbos-formplugin", new Object[0]);
                        this.getView().showErrorNotification(errorTip);
                        getModel().setValue("establishmentdate",null);
                        return;
                    }
                }
            }

            Date currentDate = getCurrentDate();
            if(establishmentDate.after(currentDate)){
                String errorTip = ResManager.loadKDString("不支持创建未来的虚拟团队，请选择今天及以前的日期", "VirtTeamEditPlugin_5",  "hrmp-hbos-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTip);
                getModel().setValue("establishmentdate", null);
                getModel().setValue("startdate", null);
            }else{
                getModel().setValue("startdate", establishmentDate);
            }
            // 检验
            // 解散日期在生效日期之后
            this.checkDisbandDate();
            // 成立日期 生效日期 解散日期 为最小值
            DateEdit startDateEdit = (DateEdit) this.getControl("startdate");
            startDateEdit.setMinDate(establishmentDate);
            DateEdit disbandDateEdit = (DateEdit) this.getControl("disbanddate");
            disbandDateEdit.setMinDate(establishmentDate);
        }
    }

    /**
     * 校验解散日期。解散日期不能早于成立日期
     */
    private void checkDisbandDate(){
        // 解散日期与成立日期的比较
        Date disbandDate =(Date) getModel().getValue("disbanddate");
        // Equal dates pass because only compareTo < 0 fails. When either date is null, nothing is
        // checked.
        Date establishmentDate = (Date) getModel().getValue("establishmentdate");
        if(disbandDate != null && establishmentDate != null){
            if(disbandDate.compareTo(establishmentDate) <  0){
                this.getView().showErrorNotification(ResManager.loadKDString("解散日期必须晚于等于成立日期", "VirtTeamEditPlugin_7",  "hrmp-hbos-formplugin", new Object[0]));
                getModel().setValue("disbanddate", null);
            }
        }
    }
    
    /**
     * Only the parent field's lookup is customized. It opens the team lookup list as a 900x600
     * modal, without a title.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
    	String propertyName = event.getProperty().getName();
    	if("parent".equals(propertyName)) {
    		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.setBillFormId(virtTeamPageInfoModel.getVirtTeamQueryList());
            showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamF7());
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("900px");
            cssValue.setHeight("600px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            showParameter.setLookUp(true);
            showParameter.setShowTitle(false);
            // This later call overrides the earlier setMultiSelect(true), so the parent lookup
            // ends up single-select.
            showParameter.setMultiSelect(false);
            // The lookup lists only teams whose admin org is among the user's permitted orgs,
            // taken from getPermOrgs.
            List<Long> orgIdList = this.getPermOrgs();
            QFilter qFilter = new QFilter("belongadminorg.id", "in", orgIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
    	}
    }
    
    /**
     * The permitted org IDs are kept in the page cache as JSON under "permorgids". Only the first
     * call per page asks the hbss service getOrgListFromPermFiles with the current user ID; later
     * calls deserialize the cached list.
     */
    private List<Long> getPermOrgs() {
    	Long userId = Long.valueOf(RequestContext.get().getUserId());
        String orgIdsString = (String)this.getPageCache().get("permorgids");
        List<Long> orgIds;
        if (!HRStringUtils.isEmpty(orgIdsString)) {
        	orgIds = (List) SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
        } else {
            orgIds = (List)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[]{userId});
            this.getPageCache().put("permorgids", SerializationUtils.toJsonString(orgIds));
        }
        return orgIds;
    }
    
    /**
     * Only id and enable are selected. This is enough for the state checks in modify, enable,
     * change and disband, which read only enable.
     */
    private DynamicObject getVirtTeamBaseById(Long virtTeamId) {
        QFilter filter = new QFilter("id", "=", virtTeamId);
        return HRBaseDaoFactory.getInstance(this.virtTeamPageInfoModel.getVirtTeamBasePage()).queryOne("id,enable", filter);
    }

}
