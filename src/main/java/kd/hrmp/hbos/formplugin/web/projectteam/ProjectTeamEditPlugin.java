/*
 * Drives the project team edit form through its modes ("view", "new", "saveandnew", "modify",
 * "enable"). The current mode is kept in an app cache under a key scoped to the account and page
 * id. The bind events read it, beforeDoOperation writes it, and propertyChanged skips all its
 * checks while it is "view". In view mode the form is filled from four history and non-history
 * entities, each filtered by "datastatus" 1, and then locked. In new mode it gets a parent and the
 * next sibling index. Field edits cascade: parent to project, admin org and city; project to admin
 * org, establishment date and a name prompt; establishment date to start date and a disband date
 * check. After a successful save or enable, attachments are rebound and the parent tree list is
 * refreshed, and disbanding runs through two modal dialogs chained by closedCallBack.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamUploadServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * 机构管理-项目团队管理-项目团队编辑表单插件
 */
public class ProjectTeamEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * The only user of this logger is getCurrentDate, which logs a date parse failure here and
     * then returns null.
     */
    private static final Log logger = LogFactory.getLog(ProjectTeamEditPlugin.class);
    private static final String BELONGADMINORG_ID = "belongadminorg.id";
    private static final String PROJTEAM_ID = "projteam.id";
    private static final String BAR_ENABLE = "bar_enable";
    private static final String BAR_DISBAND = "bar_disband";
    private static final String BAR_CHANGE = "bar_change";
    /**
     * Serves both as the custom parameter name the opener passes and as the page key inside
     * getPageCacheKey. The values written under it in this class are "view", "new", "saveandnew",
     * "modify" and "enable".
     */
    private static final String OPERATION_STATUS = "operationStatus";
    private static final String BAR_SAVEANDNEW = "bar_saveandnew";
    private static final String BAR_MODIFY = "bar_modify";
    private static final String INDEX = "index";
    private static final String BELONGADMINORG = "belongadminorg";
    private static final String VIEW = "view";
    private static final String SUMMARYAP = "summaryap";
    private static final String PROJECT = "project";
    private static final String PROJECT_NAME = "project.name";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String FLEXPANELRIGHTCONTAINER = "flexpanelrightcontainer";
    private static final String STRUCTLONGNUMBER = "structlongnumber";
    /**
     * Supplies every entity and form number this plugin queries or opens. It is set once in
     * initialize, so every other method depends on initialize having run first.
     */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    /**
     * App id of the form's entity, used to select the HRAppCache. It stays null until initialize
     * sets it, so no cache access may happen before that.
     */
    private String appId = null;

    /**
     * Stores the model returned by getProjectTeamPageInfo. initialize is the only caller.
     */
    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    /**
     * Builds a new default model on each call. Because it is protected, a subclass can override it
     * to supply other entity and form numbers, and initialize keeps whatever this returns.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void initialize() {
        // The superclass is initialized first so that the model and its data entity type exist
        // before appId is read from them.
        super.initialize();
        initProjectTeamPageInfo(getProjectTeamPageInfo());
        // Must be set before any bind event, because every cache read and write below goes through
        // HRAppCache.get(appId).
        appId = this.getModel().getDataEntityType().getAppId();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The right container starts hidden. viewOperationConfig and
        // elementAndButtonConfigAfterSave are the only places that show it again.
        getView().setVisible(false, new String[] { FLEXPANELRIGHTCONTAINER });
        // Disband starts hidden. viewOperationConfig shows it only when the loaded record's enable
        // value is "1".
        getView().setVisible(Boolean.FALSE, new String[] { BAR_DISBAND });
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null) {
            // A missing parameter yields null here, and String.valueOf(null) below compares as the
            // text "null", so it never equals a cached mode.
            Object operationStatus = parameter.getCustomParam(OPERATION_STATUS);
            // 1.缓存中的页面状态不为空且与传入的状态不同时，以缓存中的状态为准
            IHRAppCache appCache = HRAppCache.get(appId);
            String pageCacheKey = getPageCacheKey(OPERATION_STATUS);
            String pageValue = (String) appCache.get(pageCacheKey, String.class);
            // A cached mode that differs from the passed one wins. Example: the page was opened
            // with "view" and the user then clicked modify, which cached "modify". On a later
            // rebind the mode becomes "modify", neither branch below runs, and the fields keep the
            // edit state that modify set.
            if (!HRStringUtils.equals(pageValue, String.valueOf(operationStatus)) && pageValue != null) {
                operationStatus = pageValue;
            } else {
                // 2.获取缓存中的页面状态为null，或者缓存中的页面状态和传进来的查看或新增的页面状态相等
                appCache.put(pageCacheKey, operationStatus);
            }
            // 查看页面配置
            if (VIEW.equals(operationStatus)) {
                // The cache already holds "view" at this point (written just above), which
                // loadProjectTeamData relies on when it re-reads the mode.
                viewOperationConfig(parameter);
                // 新增页面配置
            } else if ("new".equals(operationStatus) || "saveandnew".equals(operationStatus)) {
                newOperationConfig(parameter);
            }
        }
    }

    /**
     * 获取缓存key的工具方法
     *
     * @param pageKey 页面状态标识
     * @return 缓存key
     */
    private String getPageCacheKey(String pageKey) {
        // Builds keys of the form "<account id>.pagecache<pageKey>.pageid.<page id>", for example
        // "<acct>.pagecacheoperationStatus.pageid.<pageId>". Including the page id means two open
        // edit pages do not read each other's mode.
        return CacheKeyUtil.getAcctId() + ".pagecache" + pageKey + ".pageid." + getView().getPageId();
    }

    /**
     * 新增页面配置
     *
     * @param parameter 页面参数
     */
    private void newOperationConfig(FormShowParameter parameter) {
        // 父页面点击新增按钮，传过来的父结构为空，表示用户是在最顶层添加，不为空则是在父结构为的基础上添加子结构
        Object parentId = parameter.getCustomParam("parent");
        // A null parent leaves the team at the top level. This value must be set before setIndex,
        // which reads "parent.id" to choose which entity to search for the highest index.
        getModel().setValue("parent", parentId);
        // A new record has no summary yet, and it cannot be modified, changed or enabled before
        // its first save, so those controls are hidden.
        getView().setVisible(false, new String[] { SUMMARYAP, BAR_MODIFY, BAR_CHANGE, BAR_ENABLE });
        setIndex();
        // Clears the dirty flag after the programmatic parent and index values, so that closing an
        // untouched new form is not treated as having unsaved edits.
        getModel().setDataChanged(false);
    }

    /**
     * 查看页面配置
     *
     * @param parameter 页面参数
     */
    private void viewOperationConfig(FormShowParameter parameter) {
        // 获取页面开启参数
        Object primaryKey = parameter.getCustomParam("currentObjectPKId");
        // The right container holds the attachment panel area, which is shown only for existing
        // records.
        getView().setVisible(true, new String[] { FLEXPANELRIGHTCONTAINER });
        // 加载项目团队数据
        loadProjectTeamData(primaryKey);
        // 页面元素和按钮的控制配置
        elementAndButtonConfig(false);
        // Enable "1": disband is shown and editing is hidden. Enable "2": modify and enable are
        // shown. Any other value, including empty, hides modify, save, save-and-new and enable.
        String enable = getModel().getDataEntity().getString("enable");
        if ("1".equals(enable)) {
            getView().setVisible(Boolean.TRUE, new String[] { BAR_DISBAND });
            getView().setVisible(false, new String[] { BAR_MODIFY, "bar_save", BAR_SAVEANDNEW, BAR_ENABLE });
        } else if ("2".equals(enable)) {
            getView().setVisible(true, new String[] { BAR_MODIFY, BAR_ENABLE });
            getView().setVisible(false, new String[] { "bar_save", BAR_SAVEANDNEW });
        } else {
            getView().setVisible(false, new String[] { BAR_MODIFY, "bar_save", BAR_SAVEANDNEW, BAR_ENABLE });
        }
        // The loaders set many values through setValue, so the dirty flag is reset to keep a
        // freshly viewed record from counting as edited.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null) {
            // Resolves the mode the same way beforeBindData does, but never writes the cache,
            // because beforeBindData already stored it.
            Object operationStatus = parameter.getCustomParam(OPERATION_STATUS);
            // 缓存中的页面状态不为空且与传入的状态不同时，取缓存中的状态为打开方式
            IHRAppCache appCache = HRAppCache.get(appId);
            String pageCacheKey = getPageCacheKey(OPERATION_STATUS);
            String pageValue = (String) appCache.get(pageCacheKey, String.class);
            if (!HRStringUtils.equals(pageValue, String.valueOf(operationStatus)) && pageValue != null) {
                operationStatus = pageValue;
            }
            // 查看页面
            if (VIEW.equals(operationStatus)) {
                // Attachments are read-only in view mode. elementAndButtonConfig(true) unlocks
                // them again on modify.
                getView().setEnable(Boolean.valueOf(false), new String[] { ATTACHMENTPANELAP });
                // The summary needs "projteam.id", which the view loaders have already set by this
                // point.
                loadSummary();
                // 新增页面
            } else if ("new".equals(operationStatus) || "saveandnew".equals(operationStatus)) {
                // openChangePage passes "orgId" to the form it opens. When the parameter is absent
                // (a plain new record), a fresh id is generated ahead of time and kept in the page
                // cache.
                Object orgId = parameter.getCustomParam("orgId");
                if (orgId == null) {
                    // 获取项目团队基础实体id
                    String pageKey = "hbos_projteambaseprojteambaseid";
                    // 手动生成项目团队基础实体的id
                    appCache.put(getPageCacheKey(pageKey), genPkId(projectTeamPageInfoModel.getProjectTeamBasePageNumber()));
                }
            }
        }
    }

    /**
     * 加载项目团队概括数据
     */
    private void loadSummary() {
        // Shown here because newOperationConfig and elementAndButtonConfigAfterSaveAndNew hide it
        // for records that are not yet saved.
        getView().setVisible(true, new String[] { SUMMARYAP });
        FormShowParameter showParameter = new FormShowParameter();
        //获取项目团队概览表单
        showParameter.setFormId(projectTeamPageInfoModel.getProjectTeamSummaryPageNumber());
        // InContainer with target SUMMARYAP renders the summary form inside this page's container
        // instead of in a new tab or dialog.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        //获取容器控件
        showParameter.getOpenStyle().setTargetKey(SUMMARYAP);
        //加载项目团队id
        showParameter.setCustomParam("currentObjectPKId", getModel().getDataEntity().getString(PROJTEAM_ID));
        getView().showForm(showParameter);
    }

    /**
     * 生成项目团队基础实体的id
     *
     * @param entityNumber 基础实体标识
     * @return 实体id
     */
    private Long genPkId(String entityNumber) {
        // Asks the ORM for a new long id for the given entity without saving anything.
        return ORM.create().genLongId(entityNumber);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取上级项目团队的F7控件，并注册其选择事件
        BasedataEdit basedataEdit = getView().getControl("parent");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 加载项目团队数据
     *
     * @param primaryKey 项目团队id
     */
    private void loadProjectTeamData(Object primaryKey) {
        // 获取忽略的历史字段集合
        List<String> hisCommonIgnoreNameList = HistoryEntityUtils.getCompareIgnoreKeyList();
        // 获取项目团队_历史表实体的字段集合，并设置到页面字段
        setHisValue(primaryKey, hisCommonIgnoreNameList);
        // 获取项目团队基础信息_无时态实体的字段集合，并设置到页面字段
        setNonHisValue(primaryKey, hisCommonIgnoreNameList);
        // 获取项目团队基础联系信息_历史表实体的字段集合，并设置到页面字段
        setContactHisValue(primaryKey, hisCommonIgnoreNameList);
        // 获取项目团队成立\生效\解散_历史表的字段集合，并设置到页面字段
        setStructHisValue(primaryKey, hisCommonIgnoreNameList);
        // 查看页面停用状态下，给实体设置项目团队主表的id
        IHRAppCache appCache = HRAppCache.get(appId);
        // Reads the mode back from the cache rather than the parameter, because beforeBindData may
        // have replaced the passed value with the cached one.
        String pageKey = getPageCacheKey(OPERATION_STATUS);
        String operationStatus = (String) appCache.get(pageKey, String.class);
        String enableStatus = getModel().getDataEntity().getString("enable");
        // Only a disabled record ("2") seen in view mode gets its entity id replaced by the id of
        // the main-entity row whose "projteam.id" matches.
        if (VIEW.equals(operationStatus) && "2".equals(enableStatus)) {
            // 构造对象
            HRBaseServiceHelper helper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamPageNumber());
            // 构造参数
            QFilter projTeamIdFilter = new QFilter(PROJTEAM_ID, "=", getModel().getDataEntity().getLong(PROJTEAM_ID));
            // 查询项目团队主表数据
            DynamicObject projTeamDyObj = helper.queryOne(projTeamIdFilter.toArray());
            // After this, the model's "id" points to the main entity record instead of the base
            // record id that was loaded.
            getModel().getDataEntity().set("id", projTeamDyObj.getLong("id"));
        }
    }

    /**
     * 设置顺序号
     */
    private void setIndex() {
        // Gives 0 when no parent is set. That case falls to the else branch, which uses the base
        // entity instead of the struct entity.
        long parentId = getModel().getDataEntity().getLong("parent.id");
        // Stays null on the top-level path, so that query has no filter at all and scans every
        // base record.
        QFilter[] parentFilter = null;
        // 如果父结构非顶级结构
        if (parentId != 0L) {
            // 构造父结构对象
            HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
            // 设置过滤条件，同一父结构为同一层级
            parentFilter = new QFilter("parent", "=", getModel().getDataEntity().getLong("parent.id")).toArray();
            // 按照顺序序号降序排序
            try (DataSet dataSet = serviceHelper.queryDataSet("ProjectTeamEditPlugin.setIndex", "projteam.index",
                    parentFilter, " projteam.index desc ").top(1)) {
                // top(1) over a descending sort returns the highest existing index among siblings
                // of the same parent. If no sibling exists, the index field is not touched.
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Integer index = row.getInteger("projteam.index");
                    // 999999 acts as a ceiling. Example: a sibling maximum of 7 gives 8, while a
                    // maximum of 999999 gives 999999 again instead of 1000000.
                    if (index == 999999) {
                        getModel().setValue(INDEX, 999999);
                    } else {
                        getModel().setValue(INDEX, index + 1);
                    }
                }
            }
        } else {
            // 构造项目团队基础实体对象
            HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            // 按照顺序序号降序排序
            try (DataSet dataSet = serviceHelper.queryDataSet("ProjectTeamEditPlugin.setIndex", INDEX, parentFilter,
                    " index desc ").top(1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Integer index = row.getInteger(INDEX);
                    if (index == 999999) {
                        getModel().setValue(INDEX, 999999);
                    } else {
                        getModel().setValue(INDEX, index + 1);
                    }
                }
            }
        }
    }

    /**
     * 设置项目团队成立\生效\解散_历史表实体数据
     *
     * @param primaryKey 项目团队id
     * @param ignoreNameList 忽略的历史字段集合
     */
    private void setStructHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 获取忽略字段集合
        List<String> structIgnoreList = getStructIgnoreList();
        // getStructIgnoreList builds a new list on every call, so appending the common ignore
        // names here does not alter the list the caller passed in.
        structIgnoreList.addAll(ignoreNameList);
        // 获取历史表数据字段集合，并拼接成字符串
        List<String> structHisFieldNameList =
                getFieldsNameList(projectTeamPageInfoModel.getProjectTeamStructHisNumber(), structIgnoreList);
        // Produces the comma-separated select list for queryOne, for example "name,number,enable".
        String structHisSelectProperties = String.join(",", structHisFieldNameList);
        // 获取项目团队成立\生效\解散_历史表数据
        DynamicObject structHisData = getHisData(structHisSelectProperties,
                projectTeamPageInfoModel.getProjectTeamStructHisNumber(), "projteam", primaryKey);
        // 遍历将从数据库获取的值set到对应字段
        for (String hisField : structHisFieldNameList) {
            // Copies each selected field onto the form under the same name. The field lists are
            // taken from entity metadata, so only names the history entity defines are copied.
            getModel().setValue(hisField, structHisData.get(hisField));
        }
    }

    /**
     * 设置项目团队基础联系信息_历史表实体数据
     *
     * @param primaryKey 项目团队id
     * @param ignoreNameList 忽略的历史字段集合
     */
    private void setContactHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 获取历史表数据字段集合，并拼接成字符串
        List<String> contactHisFieldNameList =
                getFieldsNameList(projectTeamPageInfoModel.getProjectTeamContactHisNumber(), ignoreNameList);
        // The contact history uses only the common ignore list, so every other field of that
        // entity is copied.
        String contactHisSelectProperties = String.join(",", contactHisFieldNameList);
        // 获取项目团队基础联系信息_历史表数据
        DynamicObject contactHisData = getHisData(contactHisSelectProperties,
                projectTeamPageInfoModel.getProjectTeamContactHisNumber(), "projteam", primaryKey);
        // 遍历将从数据库获取的值set到对应字段
        for (String hisField : contactHisFieldNameList) {
            // Runs after setHisValue and setNonHisValue, so its values replace theirs for any
            // shared field name.
            getModel().setValue(hisField, contactHisData.get(hisField));
        }
    }

    /**
     * 设置项目团队基础信息_无时态实体数据
     *
     * @param primaryKey 项目团队id
     * @param ignoreNameList 忽略的历史字段集合
     */
    private void setNonHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 获取历史表数据字段集合，并拼接成字符串
        List<String> nonHisFieldNameList =
                getFieldsNameList(projectTeamPageInfoModel.getProjectTeamNonHisNumber(), ignoreNameList);
        // The non-history entity is still read through getHisData, so it too is limited to rows
        // with datastatus "1".
        String baseNonHisSelectProperties = String.join(",", nonHisFieldNameList);
        // 获取项目团队基础信息_无时态实体数据
        DynamicObject baseNonHisData = getHisData(baseNonHisSelectProperties,
                projectTeamPageInfoModel.getProjectTeamNonHisNumber(), "bo", primaryKey);
        // 遍历将从数据库获取的值set到对应字段
        for (String hisField : nonHisFieldNameList) {
            // Runs second, so it replaces setHisValue's values for any shared field name.
            getModel().setValue(hisField, baseNonHisData.get(hisField));
        }
    }

    /**
     * 设置项目团队历史信息_历史表实体数据
     *
     * @param primaryKey 项目团队id
     * @param ignoreNameList 忽略的历史字段集合
     */
    private void setHisValue(Object primaryKey, List<String> ignoreNameList) {
        // 获取历史表数据字段集合，并拼接成字符串
        List<String> hisFieldNameList =
                getFieldsNameList(projectTeamPageInfoModel.getProjectTeamBaseHisNumber(), ignoreNameList);
        // This loader runs first, and all three that follow may replace its values for shared
        // names.
        String baseHisSelectProperties = String.join(",", hisFieldNameList);
        // 获取项目团队历史信息_历史表实体的数据
        DynamicObject baseHisData = getHisData(baseHisSelectProperties,
                projectTeamPageInfoModel.getProjectTeamBaseHisNumber(), "bo", primaryKey);
        // 遍历将从数据库获取的值set到对应字段
        for (String hisField : hisFieldNameList) {
            // Keys are the entity's own property names, which this assumes match the form's field
            // names.
            getModel().setValue(hisField, baseHisData.get(hisField));
        }
    }

    /**
     * 获取当前界面实体的字段集合
     *
     * @return 字段集合
     */
    private List<String> getCurrentPageFieldList() {
        // Uses the form's own entity name, so the list covers every field on this page.
        String currentPageEntityName = getModel().getDataEntity().getDataEntityType().getName();
        // A null ignore list returns every field key. elementAndButtonConfig and
        // elementAndButtonConfigAfterSaveAndNew use this list to lock or unlock the whole form.
        return getFieldsNameList(currentPageEntityName, null);
    }

    /**
     * 获取成立\生效\解散_历史表实体中需要移除的字段集合
     *
     * @return 待移除字段集合
     */
    private List<String> getStructIgnoreList() {
        // A fresh list is built each time because setStructHisValue appends to it. Fields with
        // these names are not copied from the struct history onto the form.
        List<String> structIgnoreList = new ArrayList<>();
        structIgnoreList.add("sortcode");
        structIgnoreList.add("fullname");
        structIgnoreList.add("longnumber");
        structIgnoreList.add("level");
        structIgnoreList.add("isleaf");
        structIgnoreList.add("bo");
        structIgnoreList.add("projteam");
        structIgnoreList.add("createadminorg");
        structIgnoreList.add(STRUCTLONGNUMBER);
        return structIgnoreList;
    }

    /**
     * 获取从数据库中获取的历史表实体表数据
     *
     * @param selectProperties 历史表数据字段集合字符串
     * @param entityName 历史表实体表标识
     * @param mainEntityId 历史表对应的主表实体标识
     * @param mainEntityPrimaryKey 历史表对应的主表实体主键
     * @return 历史表实体数据
     */
    private DynamicObject getHisData(String selectProperties, String entityName, String mainEntityId,
                                     Object mainEntityPrimaryKey) {
        // 构造历史表对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // 构造过滤条件，主表实体
        QFilter baseFilter = new QFilter(mainEntityId, "=", mainEntityPrimaryKey);
        // 构造过滤条件，数据状态为1
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Both filters are combined. Only the row with datastatus "1" for this main key is read,
        // and queryOne returns a single object.
        return serviceHelper.queryOne(selectProperties, new QFilter[] { baseFilter, statusFilter });
    }

    /**
     * 获取某一实体除忽略字段集以外的字段集合
     *
     * @param entityTypeName 实体名称
     * @param ignoreFieldNameList 忽略字段集合
     * @return 实体字段集合
     */
    private List<String> getFieldsNameList(String entityTypeName, List<String> ignoreFieldNameList) {
        // 获取对应实体
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityTypeName);
        // 获取对应实体的字段map
        Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
        // 若忽略字段集合非空,则移除忽略的字段
        if (ignoreFieldNameList != null && !ignoreFieldNameList.isEmpty()) {
            // A null list and an empty list lead to the same result, the full key set.
            List<String> resultFieldList = new ArrayList<>();
            // 遍历所有字段，从将非忽略字段装入字段集合
            for (IDataEntityProperty property : allFields.values()) {
                String propertyName = property.getName();
                // Matching is by exact property name. A name missing from the entity has no
                // effect.
                if (!ignoreFieldNameList.contains(propertyName)) {
                    resultFieldList.add(propertyName);
                }
            }
            return resultFieldList;
        }
        // 忽略字段集合为空时，获取实体所有字段
        return new ArrayList<>(allFields.keySet());
    }

    /**
     * 拦截操作
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作参数，设置页面缓存状态
        FormOperate formOperate = (FormOperate) args.getSource();
        // The cache is marked "saveandnew" before the save runs, so the bind events and
        // afterDoOperation that follow see that mode.
        if (formOperate instanceof SaveAndNew) {
            IHRAppCache appCache = HRAppCache.get(appId);
            String pageKey = getPageCacheKey(OPERATION_STATUS);
            appCache.put(pageKey, "saveandnew");
        }
        // 设置页面ID，用于在后面的操作中进行标识
        OperateOption option = formOperate.getOption();
        // Places this page's id into the operation option variable "pageId", which operation-side
        // code can read with the option.
        option.setVariableValue("pageId", getView().getPageId());
        String operateKey = formOperate.getOperateKey();
        // 修改按钮
        if ("donothing_modify".equals(operateKey)) {
            // Modify is handled entirely on the form side. The operation is cancelled and the page
            // is switched into edit mode.
            args.setCancel(true);
            // 元素配置
            elementAndButtonConfig(true);
            // 隐藏按钮
            getView().setVisible(false, new String[] { BAR_ENABLE });
            // 编号配置
            numberConfig();
            // 上级项目团队为空时设置其不可编辑
            DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
            // A top-level team cannot gain a parent while it is being modified, so the empty
            // parent field is locked.
            if (HRObjectUtils.isEmpty(parentDyObj)) {
                getView().setEnable(Boolean.valueOf(false), new String[] { "parent" });
            }
            // 缓存页面状态
            IHRAppCache appCache = HRAppCache.get(appId);
            String pageKey = getPageCacheKey(OPERATION_STATUS);
            // Once the cache leaves "view", propertyChanged stops returning early, so the
            // edit-time field checks and cascades take effect.
            appCache.put(pageKey, "modify");
            // 变更按钮
        } else if ("donothing_change".equals(operateKey)) {
            // The change operation is cancelled as well. The work is done by opening a separate
            // form.
            args.setCancel(true);
            openChangePage();
            // 启用按钮
        } else if ("enable".equals(operateKey)) {
            // 缓存页面状态
            IHRAppCache appCache = HRAppCache.get(appId);
            String pageKey = getPageCacheKey(OPERATION_STATUS);
            // Written before the operation runs. afterDoOperation then refreshes attachments and
            // the tree only if the result succeeds.
            appCache.put(pageKey, "enable");
        }
    }

    /**
     * 项目团队编号配置
     */
    private void numberConfig() {
        // 构造编码规则对象
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_coderule");
        // 构造过滤条件
        QFilter qFilter = new QFilter("bizobjectid", "=", "haos_projectteam");
        // 构造启用条件
        qFilter.and("enable", "=", "1");
        // 该编码规则是否已维护标识
        boolean codeRuleExistFlag = serviceHelper.isExists(qFilter);
        // 编号编辑配置
        getView().setEnable(Boolean.valueOf(!codeRuleExistFlag), new String[] { "number" });
    }

    /**
     * 打开变更页面
     */
    private void openChangePage() {
        // A null primary key makes the change form open as a new record. The current team is
        // passed only through the "orgId" parameter.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(null);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Object primaryKey = showParameter.getCustomParam("currentObjectPKId");
        parameter.setCustomParam("orgId", primaryKey);
        // 根据当前选择的项目团队id去查询项目团队基础实体的启用状态字段
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        // Reads only "enable" and "name" by primary key. If no record is found, the form still
        // opens, with no caption and no enable check.
        DynamicObject projTeamDyObj = serviceHelper.queryOriginalOne("enable,name", primaryKey);
        if (projTeamDyObj != null) {
            String enable = projTeamDyObj.getString("enable");
            // 若项目团队基础实体的启用状态字段非启用值
            if (!Objects.equals(enable, "1")) {
                getView().showTipNotification(ResManager.loadKDString("变更操作仅支持变更启用数据",
                        "ProjectTeamQueryListPlugin_5", "hrmp-hbos-formplugin"));
                return;
            }
            parameter.setCaption(ResManager.loadKDString("变更-", "ProjectTeamQueryListPlugin_0", "hrmp-hbos-formplugin") + projTeamDyObj.getString("name"));
        }
        // 获取变更页面编码信息
        parameter.setParentFormId(projectTeamPageInfoModel.getProjectTeamModPageNumber());
        parameter.setStatus(OperationStatus.ADDNEW);
        // Opens in a new main tab, so the page can close right after without closing the form it
        // opened.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置界面标识编码
        parameter.setFormId(projectTeamPageInfoModel.getProjectTeamModPageNumber());
        // 弹出变更页面
        this.getView().showForm(parameter);
        // 关闭数据页面
        this.getView().close();
    }

    /**
     * 元素和按钮配置
     *
     * @param modifyConfig 页面元素和按钮显示标识
     */
    private void elementAndButtonConfig(boolean modifyConfig) {
        // 获取项目团队界面字段集合
        List<String> currentPageFieldList = getCurrentPageFieldList();
        // 根据标识配置页面元素编辑权限
        getView().setEnable(Boolean.valueOf(modifyConfig), currentPageFieldList.toArray(new String[0]));
        // The attachment panel follows the same flag as the fields. Example: false locks both, and
        // true unlocks both.
        getView().setEnable(Boolean.valueOf(modifyConfig), new String[] { ATTACHMENTPANELAP });
        // 根据标识配置页面按钮的可见性
        getView().setVisible(!modifyConfig, new String[] { BAR_MODIFY });
        getView().setVisible(modifyConfig, new String[] { "bar_save", BAR_SAVEANDNEW });
        // 若当前数据为启用状态，是否可编辑均保留变更按钮
        String enable = getModel().getDataEntity().getString("enable");
        // Change visibility ignores modifyConfig and depends only on the stored enable value being
        // "1".
        if ("1".equals(enable)) {
            getView().setVisible(true, new String[] { BAR_CHANGE });
        } else {
            getView().setVisible(false, new String[] { BAR_CHANGE });
        }
    }

    /**
     * 操作后事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            // A failed or missing result skips every step below, and the form stays in its edit
            // state.
            if (operationResult != null && operationResult.isSuccess()) {
                // 页面元素控制
                elementAndButtonConfigAfterSave();
                long projTeamId = 0L;
                // 项目团队字段为数据对象时取其id
                if (getModel().getDataEntity().get("projteam") instanceof DynamicObject) {
                    projTeamId = getModel().getDataEntity().getLong(PROJTEAM_ID);
                    // 否则项目团队字段本身即为id
                } else {
                    projTeamId = Long.parseLong(getModel().getDataEntity().get("projteam").toString());
                }
                // Rebinds attachments first, then refreshes the parent list, so both reflect the
                // saved id.
                getAttachmentAndRefresh(projTeamId);
                // 刷新父页面的树列表
                refreshParentTreeList();
            }
            // 解散按钮
        } else if ("donothing_discard".equals(operateKey)) {
            // 传参，弹出询问框
            showWarnForm(args);
            // 新增按钮
        } else if ("new".equals(operateKey)) {
            // Runs without checking the operation result and puts the form back into blank-entry
            // mode.
            elementAndButtonConfigAfterSaveAndNew();
            // 启用之后刷新数据，隐藏按钮
        } else if ("enable".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult != null && operationResult.isSuccess()) {
                // 获取项目团队id，刷新页面
                long projTeamId = getModel().getDataEntity().getLong(PROJTEAM_ID);
                getAttachmentAndRefresh(projTeamId);
                // An enabled record can no longer be enabled or modified from this page, so both
                // buttons are hidden.
                getView().setVisible(false, new String[] { BAR_ENABLE, BAR_MODIFY });
                // 刷新父页面的树列表
                refreshParentTreeList();
            }
        }
    }

    /**
     * 附件配置，附件刷新
     *
     * @param projTeamId 项目团队id
     */
    private void getAttachmentAndRefresh(long projTeamId) {
        AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl(ATTACHMENTPANELAP);
        // Attachments stored under either form id for this team are merged into one panel.
        String[] formIds = { "haos_projectteam", "odpta_projectteam" };
        List<Map<String, Object>> attachs =
                ProjTeamUploadServiceHelper.getAttachments(formIds, ATTACHMENTPANELAP, projTeamId);
        // Replaces the panel contents with the fetched list.
        attachmentPanel.bindData(attachs);
    }

    /**
     * 刷新父页面的树列表
     */
    private void refreshParentTreeList() {
        // 刷新父页面的树列表
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // The parent view is cast to ListView, so this refresh expects the page to have been
            // opened from a tree list.
            ListView view = (ListView) parentView;
            ITreeListView treeListView = view.getTreeListView();
            ITreeModel treeModel = treeListView.getTreeModel();
            // 获取当前页面保存的树列表行政组织id
            long belongAdminOrgId = getModel().getDataEntity().getLong(BELONGADMINORG_ID);
            // Without an admin org the tree is left alone, but sendFormAction below still runs.
            if (belongAdminOrgId != 0L) {
                // 获取树管理的根节点
                TreeNode root = treeModel.getRoot();
                // 获取根节点的长编码
                String longNumber = root.getLongNumber();
                // 获取项目团队行政组织结构编码
                HRBaseServiceHelper serviceHelper =
                        new HRBaseServiceHelper(projectTeamPageInfoModel.getAdminOrgPageInfoModel().getAdminStructPageNumber());
                // Finds the struct long number of the saved team's admin org, to compare with the
                // tree root's long number.
                DynamicObject adminStructDyObj = serviceHelper.queryOriginalOne(STRUCTLONGNUMBER,
                        new QFilter("adminorg.id", "=", belongAdminOrgId));
                String structLongNumber = adminStructDyObj.getString(STRUCTLONGNUMBER);
                // 当树管理根节点的长编码包含保存的数据的行政组织的长编码，不刷新树管理；
                // 树管理根节点的长编码不包含保存后的数据的行政组织的长编码，刷新树管理
                if (structLongNumber.indexOf(longNumber) > -1 || longNumber.equals(structLongNumber)) {
                    treeListView.refreshTreeView();
                    // 树管理需要进一步的刷新
                } else {
                    // 清空当前树
                    treeListView.getTreeView().deleteAllNodes();
                    // 根据该树管理的插件过滤方法进行过滤
                    ListViewPluginProxy service =
                            (ListViewPluginProxy) parentView.getService(FormViewPluginProxy.class);
                    // Reruns the list plugins' tree initialization, so their filters rebuild the
                    // root before it is re-added.
                    service.fireInitializeTree();
                    treeListView.getTreeView().addNode(root);
                    treeListView.refreshTreeView();
                    // After the rebuild, the list itself is refreshed along with the tree.
                    view.refresh();
                }
            }
            // Sends the actions queued on the parent view to the client, so the tree and list
            // changes made from this child page show up.
            getView().sendFormAction(parentView);
        }
    }

    /**
     * 点击保存并新增后的按钮设置
     */
    private void elementAndButtonConfigAfterSaveAndNew() {
        // 页面元素和按钮的控制配置
        List<String> currentPageFieldList = getCurrentPageFieldList();
        // Reverses the read-only state left by the previous save, unlocking every field and the
        // attachment panel.
        getView().setEnable(Boolean.valueOf(true), currentPageFieldList.toArray(new String[0]));
        getView().setEnable(Boolean.valueOf(true), new String[] { ATTACHMENTPANELAP });
        // Runs after the blanket unlock, so the number field ends up locked again whenever an
        // enabled coding rule exists.
        numberConfig();
        getView().setVisible(false, new String[] { SUMMARYAP, BAR_MODIFY, BAR_CHANGE, BAR_ENABLE });
        getView().setVisible(true, new String[] { "bar_save", BAR_SAVEANDNEW });
        // 获取变更的组织id
        Object customParam = getView().getFormShowParameter().getCustomParam("orgId");
        // Only forms opened without "orgId" get a new pre-generated id. The mode is also reset to
        // "new", so a save-and-new cycle always ends in "new".
        if (customParam == null) {
            IHRAppCache appCache = HRAppCache.get(appId);
            // 设置项目团队基础表id为新生成的id
            String pageKey = getPageCacheKey("hbos_projteambaseprojteambaseid");
            appCache.put(pageKey, genPkId(projectTeamPageInfoModel.getProjectTeamBasePageNumber()));
            appCache.put(getPageCacheKey(OPERATION_STATUS), "new");
        }
    }

    /**
     * 点击保存按钮后的按钮设置
     */
    private void elementAndButtonConfigAfterSave() {
        // After the first save the record exists, so the right container, the read-only layout and
        // the enable button all apply.
        getView().setVisible(true, new String[] { FLEXPANELRIGHTCONTAINER });
        elementAndButtonConfig(false);
        getView().setVisible(true, new String[] { BAR_ENABLE });
        IHRAppCache appCache = HRAppCache.get(appId);
        String pageKey = getPageCacheKey(OPERATION_STATUS);
        String operationStatus = (String) appCache.get(pageKey, String.class);
        // 根据页面打开数据方式设置指定页面保存打开的页面标识
        if (VIEW.equals(operationStatus)) {
            // In view mode the id comes from "projteam.id", while in new mode it is read directly
            // from "projteam".
            Long pkValue = getModel().getDataEntity().getLong(PROJTEAM_ID);
            ((BaseShowParameter) getView().getFormShowParameter()).setPkId(pkValue);
        } else if ("new".equals(operationStatus)) {
            Long pkValue = getModel().getDataEntity().getLong("projteam");
            ((BaseShowParameter) getView().getFormShowParameter()).setPkId(pkValue);
        }
    }

    /**
     * 显示解散提示页面
     */
    private void showWarnForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only a successful discard operation opens the dialog. A failure does nothing here.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber());
            OpenStyle openStyle = showParameter.getOpenStyle();
            String langValue = String.valueOf(RequestContext.get().getLang().getLocale());
            StyleCss styleCss = new StyleCss();
            // English uses double the width: 840px for "en_US", and 420px for every other locale.
            // Height is fixed at 300px.
            if ("en_US".equals(langValue)) {
                styleCss.setWidth("840px");
            } else {
                styleCss.setWidth("420px");
            }
            styleCss.setHeight("300px");
            openStyle.setInlineStyleCss(styleCss);
            openStyle.setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            // The action id is the pop form's number, which closedCallBack compares to route the
            // result.
            showParameter.setCloseCallBack(
                    new CloseCallBack(this, projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber()));
            String number = getModel().getDataEntity().getString("number");
            HRBaseServiceHelper baseHelper =
                    new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            // Looks up the base record by the form's current number. If none matches, no dialog is
            // shown.
            DynamicObject curDy = baseHelper.queryOne(new QFilter[] { new QFilter("number", "=", number) });
            if (null == curDy) {
                return;
            }
            showParameter.setCustomParam("id", curDy.getLong("id"));
            getView().showForm(showParameter);
        }
    }

    /**
     * 显示解散确认页面
     */
    private void showConfirmForm() {
        FormShowParameter showParameter = new FormShowParameter();
        // Second step of disbanding, opened only from closedCallBack after the warning dialog
        // returns true.
        showParameter.setFormId(projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber()));
        // Reads the id from the "projteam" object. showWarnForm, by contrast, passes the base
        // record id found by number.
        DynamicObject projteam = getModel().getDataEntity().getDynamicObject("projteam");
        long id = projteam.getLong("id");
        showParameter.setCustomParam("id", id);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Confirm returning true refreshes the page and reports success. The warning dialog
        // returning true opens the confirm dialog. Null return data in either case does nothing.
        if (actionId.equals(projectTeamPageInfoModel.getProjectTeamDiscConfirmPageNumber())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // Return data is cast to Boolean, so the dialogs are expected to return a Boolean.
            if ((Boolean) closedCallBackEvent.getReturnData()) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("解散成功", "ProjectTeamEditPlugin_3", "hrmp-hbos-formplugin"));
            }
        } else if (actionId.equals(projectTeamPageInfoModel.getProjectTeamDiscPopPageNumber())) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            if ((Boolean) closedCallBackEvent.getReturnData()) {
                showConfirmForm();
            }
        }
    }

    /**
     * 属性变化事件
     *
     * @param args 属性变化事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 获取参数，若在查看界面，不做任何拦截
        IHRAppCache appCache = HRAppCache.get(appId);
        String pageKey = getPageCacheKey(OPERATION_STATUS);
        // Any property change while the cache holds "view" returns here, including changes made by
        // the view loaders. Field checks and cascades therefore apply only in the other modes.
        String operationStatus = (String) appCache.get(pageKey, String.class);
        if (VIEW.equals(operationStatus)) {
            return;
        }
        // 获取改变的属性名字
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            // 编号发生变化
            case "number":
                String number = getModel().getDataEntity().getString("number");
                // 正则判断数字是否包含汉字
                boolean containChineseFlag = number != null && regexNumberContainChinese(number);
                if (containChineseFlag) {
                    // 设置编号为空
                    getModel().setValue("number", null);
                    // 设置报警提醒
                    String errorTips = ResManager.loadKDString("请输入英文、数字或特殊字符",
                            "ProjectTeamEditPlugin_6", "hrmp-hbos-formplugin");
                    getView().showErrorNotification(errorTips);
                }
                break;
            // 成立日期发生变化
            case "establishmentdate":
                // Besides validating, setStartDate copies the establishment date into the start
                // date and rechecks the disband date.
                setStartDate();
                break;
            // 城市发生变化
            case "city":
                // The country always follows the city: picking a city copies its "country.id", and
                // clearing the city clears the country.
                DynamicObject cityDyObj = (DynamicObject) getModel().getValue(CITY);
                if (cityDyObj != null) {
                    // 获取城市所在国家的id
                    Long countryId = cityDyObj.getLong("country.id");
                    // 设置国家为城市对象所在的国家
                    getModel().setValue(COUNTRY, countryId);
                } else {
                    getModel().setValue(COUNTRY, null);
                }
                break;
            // 解散日期发生变化
            case "disbanddate":
                checkDisbandDate();
                break;
            case PROJECT:
                // 根据项目设置一些属性
                setProjectValue();
                break;
            case "parent":
                // 根据上级项目团队设置一些属性
                setParentValue();
                break;
            case "startdate":
                checkStartDate();
                break;
            default:
                break;
        }
    }

    /**
     * 正则判断数字是否包含汉字
     *
     * @param numberStr 编号字符串
     * @return 是否含有汉字的标识，是为true
     */
    private boolean regexNumberContainChinese(String numberStr) {
        // 构造正则表达式构造器
        Pattern chieseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        // 构造匹配器，将匹配器与编号字符串绑定
        Matcher chineseMatcher = chieseWordPattern.matcher(numberStr);
        // 返回是否找到汉字
        return chineseMatcher.find();
    }

    /**
     * 检查生效日期是否存在不合理的地方
     */
    private void checkStartDate() {
        // Both checks use the same local date, so a start date that is both in the future and
        // earlier than the establishment date gets both errors.
        Date startDate = (Date) getModel().getValue("startdate");
        if (startDate != null) {
            Date currentDate = getCurrentDate();
            // 生效日期晚于当前日期
            if (startDate.after(currentDate)) {
                String errorTip = ResManager.loadKDString("不支持创建未来的项目团队，请选择今天及以前的日期",
                        "ProjectTeamEditPlugin_5", "hrmp-hbos-formplugin");
                getView().showErrorNotification(errorTip);
                getModel().setValue("startdate", null);
            }
            // 若成立日期在生效日期以后
            Date establishmentDate = (Date) getModel().getValue("establishmentdate");
            // Rejects a start date earlier than the establishment date. Equal dates pass, because
            // after is strict.
            if (establishmentDate != null && establishmentDate.after(startDate)) {
                getView().showErrorNotification(ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。",
                        "ProjectTeamEditPlugin_4", "hrmp-hbos-formplugin"));
                getModel().setValue("startdate", null);
            }
        }
    }

    /**
     * 获取当前日期
     */
    private Date getCurrentDate() {
        // Formats now as "yyyy-MM-dd" and parses it back, which drops the time of day. On
        // ParseException it logs and returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 根据上级项目团队设置一些属性
     */
    private void setParentValue() {
        DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
        // When a parent is picked, the project is locked to the parent's project.
        if (!HRObjectUtils.isEmpty(parentDyObj)) {
            getView().setEnable(Boolean.valueOf(false), new String[] { PROJECT });
            long primaryKey = parentDyObj.getLong("id");
            // 查询上级项目团队的项目、项目部门、所属行政组织、城市
            HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            String selectProperties = "project,project.department,belongadminorg,city";
            // Reads the parent's project, project department, admin org and city in one query by
            // primary key.
            DynamicObject baseDyObj = serviceHelper.queryOne(selectProperties, primaryKey);
            // 设置所属项目为上级所属项目
            getModel().setValue(PROJECT, baseDyObj.getLong("project.id"));
            // 设置所属行政组织逻辑
            long departmentId = baseDyObj.getLong("project.department.id");
            // Admin org priority: the project department, then the parent's own admin org, then
            // empty and editable. In the first two cases the field is locked.
            if (departmentId != 0L) {
                // 若项目部门不为空，锁定其值
                getView().setEnable(Boolean.valueOf(false), new String[] { BELONGADMINORG });
                getModel().setValue(BELONGADMINORG, departmentId);
            } else {
                // 上级行政组织字段存在，则不可编辑；上级行政组织字段不存在，则可编辑
                long belongAdminOrgId = baseDyObj.getLong(BELONGADMINORG_ID);
                if (belongAdminOrgId != 0L) {
                    getModel().setValue(BELONGADMINORG, belongAdminOrgId);
                    getView().setEnable(Boolean.valueOf(false), new String[] { BELONGADMINORG });
                } else {
                    getModel().setValue(BELONGADMINORG, null);
                    getView().setEnable(Boolean.valueOf(true), new String[] { BELONGADMINORG });
                }
            }
            // 设置城市
            long cityId = baseDyObj.getLong("city.id");
            // The city is copied from the parent, or cleared when the parent has none.
            if (cityId != 0L) {
                getModel().setValue(CITY, cityId);
            } else {
                getModel().setValue(CITY, null);
            }
            // 上级项目团队为空，解锁所属项目、所属行政组织
        } else {
            // Clearing the parent unlocks and empties both project and admin org. The city keeps
            // its value.
            getView().setEnable(Boolean.valueOf(true), new String[] { PROJECT, BELONGADMINORG });
            getModel().setValue(PROJECT, null);
            getModel().setValue(BELONGADMINORG, null);
        }
    }

    /**
     * 根据项目设置一些属性
     */
    private void setProjectValue() {
        DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
        DynamicObject projectDyObj = getModel().getDataEntity().getDynamicObject(PROJECT);
        if (!HRObjectUtils.isEmpty(projectDyObj)) {
            // With a parent, the parent field stays editable. Without one, the project must not
            // already have a root team, and the parent is locked so the team stays top-level.
            if (!HRObjectUtils.isEmpty(parentDyObj)) {
                getView().setEnable(Boolean.valueOf(true), new String[] { "parent" });
            } else {
                boolean checkedFlag = checkRootProject(projectDyObj);
                // checkRootProject has already cleared the project and shown an error, so nothing
                // else is set.
                if (checkedFlag) {
                    return;
                }
                getView().setEnable(Boolean.valueOf(false), new String[] { "parent" });
            }
            // 选择项目之后，根据所属项目获取上级行政组织，并将其赋值到所属行政组织字段
            long departmentId = getModel().getDataEntity().getLong("project.department.id");
            // The project's department, when present, becomes the locked admin org. Otherwise the
            // admin org is cleared and left for the user.
            if (departmentId != 0L) {
                getModel().setValue(BELONGADMINORG, departmentId);
                getView().setEnable(Boolean.valueOf(false), new String[] { BELONGADMINORG });
            } else {
                getView().setEnable(Boolean.valueOf(true), new String[] { BELONGADMINORG });
                getModel().setValue(BELONGADMINORG, null);
            }
            // 根据项目计划开始日期设置成立日期
            Date planBeginDate = getModel().getDataEntity().getDate("project.planbegindate");
            // The plan begin date only acts as a gate here. With a parent, the parent's
            // establishment date is used, and only if it is non-null. Without a parent, the plan
            // begin date itself is used.
            if (planBeginDate != null) {
                // 如果上级项目团队不为空，使用上级的成立日期
                if (!HRObjectUtils.isEmpty(parentDyObj)) {
                    // 上级项目团队的成立日期
                    Date establishmentDate = parentDyObj.getDate("establishmentdate");
                    if (establishmentDate != null) {
                        getModel().setValue("establishmentdate", establishmentDate);
                    }
                } else {
                    getModel().setValue("establishmentdate", planBeginDate);
                }
            }
            // 创建询问框，是否将项目团队名称设置为项目名称
            boolean checkFlag = checkProjTeamName();
            if (checkFlag) {
                // The callback id "coverName" is what confirmCallBack matches to apply the project
                // name.
                ConfirmCallBackListener listener = new ConfirmCallBackListener("coverName", this);
                String msg = String.format(
                        ResManager.loadKDString("是否将项目团队名称设置为所属项目名称【%s】？", "ProjectTeamEditPlugin_2",
                                "hrmp-hbos-formplugin"),
                        projectDyObj.getString("name"));
                getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
            }
            // 所属项目置空，需解锁上级项目团队及所属行政组织字段
        } else {
            // Clearing the project unlocks parent and admin org and clears the admin org. The
            // parent value itself is kept.
            getView().setEnable(Boolean.valueOf(true), new String[] { "parent", BELONGADMINORG });
            getModel().setValue(BELONGADMINORG, null);
        }
    }

    /**
     * 检查所属项目是否已经建立根项目团队
     *
     * @param projectDyObj 所属项目数据对象
     * @return 是否已经存在根节点，是为true
     */
    private boolean checkRootProject(DynamicObject projectDyObj) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject projDyObj = dataEntity.getDynamicObject(PROJECT);
        // The id comes from the entity's current project, while the name in the message comes from
        // the argument.
        QFilter projectFilter = new QFilter("projteam.project.id", "=", projDyObj.getLong("id"));
        // Parent 0 selects struct rows that have no parent, that is, existing root teams of this
        // project.
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        HRBaseServiceHelper serviceHelper =
                new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
        // 获取项目团队结构实体的根结构的项目团队名称
        DynamicObject baseDyObj =
                serviceHelper.queryOne("projteam.name", new QFilter[] { projectFilter, parentFilter });
        // A root team already exists: the project is cleared, and both the project name and the
        // existing team name are reported.
        if (!HRObjectUtils.isEmpty(baseDyObj)) {
            getModel().setValue(PROJECT, null);
            String errorTip = String.format(
                    ResManager.loadKDString("项目【%s】已存在根项目团队【%s】，请重新选择。", "ProjTeamSaveValidator_3",
                            "hrmp-hbos-opplugin", new Object[0]),
                    projectDyObj.getString("name"), baseDyObj.getString("projteam.name"));
            getView().showErrorNotification(errorTip);
            return true;
        }
        return false;
    }

    /**
     * 检查是否需要询问将项目团队名称设置为项目名称
     *
     * @return 是否需要询问，是为true
     */
    private boolean checkProjTeamName() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Object parent = dataEntity.get("parent");
        String projectTeamName = dataEntity.getString("name");
        String projectName = dataEntity.getString("project.name");
        // Searches struct rows for a team with the same name under the same admin org id.
        QFilter nameFilter = new QFilter("projteam.name", "=", dataEntity.getString("name"));
        QFilter sameLevelFilter = new QFilter("projteam.belongadminorg.id", "=", dataEntity.getLong(BELONGADMINORG_ID));
        boolean sameLevelExistFlag =
                HRBaseDaoFactory.getInstance(projectTeamPageInfoModel.getProjectTeamStructPageNumber())
                        .isExists(new QFilter[] { nameFilter, sameLevelFilter });
        // 同一行政组织下无同名团队、团队名称与项目名称不同且无上级项目团队时需要询问
        if (!sameLevelExistFlag && (projectTeamName != null && !projectTeamName.equals(projectName)
                || (projectName != null && !projectName.equals(projectTeamName))) && HRObjectUtils.isEmpty(parent)) {
            return true;
        }
        return false;
    }

    /**
     * 设置生效日期
     */
    private void setStartDate() {
        Date establishmentDate = (Date) getModel().getValue("establishmentdate");
        if (establishmentDate != null) {
            DynamicObject parentDyObj = getModel().getDataEntity().getDynamicObject("parent");
            // With a parent, the establishment date may not be earlier than the parent's. A
            // same-day date passes, because before is strict.
            if (!HRObjectUtils.isEmpty(parentDyObj)) {
                Date parentEstablishmentDate = parentDyObj.getDate("establishmentdate");
                if (parentEstablishmentDate != null && establishmentDate.before(parentEstablishmentDate)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String formatDate = dateFormat.format(parentEstablishmentDate);
                    String errorTip = String.format(
                            ResManager.loadKDString("需晚于上级项目团队的成立日期【%s】，请重新填写", "ProjectTeamEditPlugin_7",
                                    "hrmp-hbos-formplugin"),
                            formatDate);
                    getView().showErrorNotification(errorTip);
                    getModel().setValue("establishmentdate", null);
                    // Returns right after clearing, so neither the start date nor the disband
                    // check is touched.
                    return;
                }
            }
            Date currentDate = getCurrentDate();
            // A future establishment date clears both dates. Any other date is copied into
            // "startdate".
            if (establishmentDate.after(currentDate)) {
                String errorTip = ResManager.loadKDString("不支持创建未来的项目团队，请选择今天及以前的日期",
                        "ProjectTeamEditPlugin_5", "hrmp-hbos-formplugin");
                getView().showErrorNotification(errorTip);
                getModel().setValue("establishmentdate", null);
                getModel().setValue("startdate", null);
            } else {
                getModel().setValue("startdate", establishmentDate);
            }
            // Runs after the start date is set. If the establishment date was just cleared, its
            // null value makes this check a no-op.
            checkDisbandDate();
        }
    }

    /**
     * 检查解散日期是否合理
     */
    private void checkDisbandDate() {
        Date disbandDate = (Date) getModel().getValue("disbanddate");
        Date establishmentDate = (Date) getModel().getValue("establishmentdate");
        // Both dates must be present. A disband date on the same day as establishment is accepted,
        // and only a strictly earlier one is cleared.
        if (disbandDate != null && establishmentDate != null && disbandDate.before(establishmentDate)) {
            getView().showErrorNotification(ResManager.loadKDString("解散日期需晚于成立日期，请重新选择。",
                    "ProjectTeamEditPlugin_1", "hrmp-hbos-formplugin"));
            getModel().setValue("disbanddate", null);
        }
    }

    /**
     * 根据询问框的回调行为驱动页面的实际操作
     *
     * @param event 询问框参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on the "coverName" prompt from setProjectValue copies "project.name" into the
        // team name.
        if ("coverName".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            getModel().setValue("name", getModel().getDataEntity().getString(PROJECT_NAME));
        }
    }

    /**
     * 上级项目团队表单插件的F7选择事件
     *
     * @param event F7选择事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        // Only the "parent" picker is customized, even though this listener would fire for any
        // field it is registered on.
        if ("parent".equals(propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The picker shows the tree list form backed by the query list, in place of the
            // default base data list.
            showParameter.setBillFormId(projectTeamPageInfoModel.getProjTeamQueryList());
            showParameter.setFormId(projectTeamPageInfoModel.getProjTeamTreeList());
            OpenStyle style = new OpenStyle();
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("900px");
            cssValue.setHeight("600px");
            style.setInlineStyleCss(cssValue);
            style.setShowType(ShowType.Modal);
            showParameter.setOpenStyle(style);
            // Opened as a 900x600 modal lookup that returns a single selection.
            showParameter.setLookUp(true);
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);
            // 按当前用户有权限的行政组织过滤上级项目团队
            List<Long> orgIdList = getPermOrgs();
            // Limits candidate parents to teams whose "belongadminorg.id" is in the user's
            // permitted admin org list.
            QFilter qFilter = new QFilter(BELONGADMINORG_ID, "in", orgIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 获取当前用户有权限的行政组织
     *
     * @return 行政组织id集合
     */
    @SuppressWarnings("unchecked")
    private List<Long> getPermOrgs() {
        // Calls the "hbss" service method "getOrgListFromPermFiles" with the current user id and
        // casts the result to a list of ids without checking it.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 调用HBSS服务获取用户有权限的行政组织
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles",
                new Object[] { userId });
    }
}
