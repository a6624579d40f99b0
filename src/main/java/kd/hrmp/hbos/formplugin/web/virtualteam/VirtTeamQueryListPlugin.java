/*
 * Runs the virtual-team query list by intercepting toolbar operations before they execute,
 * checking the selection and sending them to custom pages, opening the team page on double click
 * or number link, and reacting when child forms close. Enable and delete count the selected teams
 * by status through OperationConfirmPopUtil. If every row qualifies, the batch runs at once;
 * otherwise a confirmation popup is built that names handleEnableConfirmCallBack or
 * handleDeleteConfirmCallBack as its callback. Discard runs as a chain: a successful operation
 * opens a notice popup, closing it with true opens the discard form, and closing that with true
 * refreshes the tree. Every form id comes from the VirtTeamInfoModel held by the parent class.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamOperateHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.formplugin.web.util.OperationConfirmPopUtil;
import kd.hrmp.hbos.formplugin.web.util.OperationDataCountResult;
import kd.hrmp.hbos.formplugin.web.virtualteam.help.OrgTeamTreeHelper;
import kd.hrmp.hbos.formplugin.web.virtualteam.treelist.VirtTeamTreeList;

/**
 * desc: 虚拟团队查询列表插件.
 */
public class VirtTeamQueryListPlugin extends VirtTeamTreeList {

  /**
   * 虚拟团队详情页action标识
   */
  private static final String VIEW = "view";

  /**
   * 删除确认弹窗回调所用的类名
   */
  protected String className = this.getClass().getName();

  /**
   * 导出字段
   */
  protected static final String[] EXPORT_FIELDS = {"seq", "number", "name", "belongadminorg",
      "parent", "establishmentdate", "enable", "errMsg"};

  /**
   * Builds a fresh VirtTeamInfoModel, so the plugin uses that model's page ids; subclasses can
   * pass another model through the second constructor.
   */
  public VirtTeamQueryListPlugin() {
    this(new VirtTeamInfoModel());
  }

  /**
   * The parent keeps this model as virtTeamPageInfoModel, and every form id opened in this class
   * is read from it.
   */
  public VirtTeamQueryListPlugin(VirtTeamInfoModel virtTeamPageInfoModel) {
    super(virtTeamPageInfoModel);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {

    // The cast assumes every operation reaching this handler comes from a FormOperate.
    Object source = e.getSource();
    FormOperate operate = (FormOperate) source;
    // Each branch either shows a tip and calls setCancel(true), or lets the platform run the
    // operation; keys not listed pass through unchanged.
    switch (operate.getOperateKey()) {
      // The change page opens only with at least one selected row; openChangePage then rejects
      // more than one.
      case "donothing_change":
        if (validateSelectRow(e)) {
          this.openChangePage(e);
        }
        break;
      // Viewing changes has no selection check; with nothing selected, an empty key array is
      // passed on.
      case "donothing_viewchange":
        this.openChangeQueryList(e);
        break;
      // Discard is cancelled unless exactly one row is selected and its stored state allows it;
      // when not cancelled, afterDoOperation shows the notice popup after the operation succeeds.
      case "donothing_discard":
        boolean result = this.validateSelectRow(e);
        if (result) {
          this.validateSelectOneRow(e);
        }
        break;
      // Enable goes through status counting in beforeEnableOperation only when something is
      // selected.
      case "donothing_enable":
        boolean rslt = this.validateSelectRow(e);
        if (rslt) {
          this.beforeEnableOperation(e);
        }
        break;
      // Delete goes through status counting in beforeDeleteOperation only when something is
      // selected.
      case "donothing_delete":
        boolean res = this.validateSelectRow(e);
        if (res) {
          this.beforeDeleteOperation(e);
        }
        break;
      case "new":
        // 取消默认新增，改为打开虚拟团队页
        e.setCancel(true);
        // No primary key is passed because the team page is opened to create a new record.
        this.openVirtualTeamPage("new", null);
        break;
      default:
    }

  }

  /**
   * 打开变更页面
   * @param args args
   */
  private void openChangePage(BeforeDoOperationEventArgs args) {

    // The page id becomes the parent form id of the change page opened below.
    String pageId = this.getView().getPageId();
    IListView listView = (IListView) this.getView();
    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
    if (selectedRows.size() > 1) {
      this.getView().showTipNotification(ResManager.loadKDString("变更操作仅支持单选", "VirtTeamQueryListPlugin_4",
          "hrmp-hbos-formplugin", new Object[0]));
      args.setCancel(true);
      return;
    }
    // Exactly one row is left at this point: validateSelectRow rejected an empty selection and the
    // check above rejected more than one.
    Object primaryKeyValue = selectedRows.getPrimaryKeyValues()[0];

    BaseShowParameter parameter = new BaseShowParameter();
    // With no pkId and ADDNEW status, the change page opens as a new record, and the team being
    // changed reaches it only through the "orgId" custom parameter.
    parameter.setPkId(null);
    parameter.setCustomParam("orgId", primaryKeyValue);
    QFilter idFilter = new QFilter("id", "in", primaryKeyValue);
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
        virtTeamPageInfoModel.getVirtTeamBasePage());
    DynamicObject[] query = hrBaseServiceHelper.query("enable,name", new QFilter[]{idFilter});
    // When no record is found, the enable check and caption are skipped, and the page still opens
    // with its default caption.
    if (query != null && query.length != 0) {
      String enable = query[0].getString("enable");
      // Only an enable value of "1" passes; any other value, including null, shows the
      // enabled-only tip and cancels.
      if (!Objects.equals(enable, "1")) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("变更操作仅支持变更启用数据", "VirtTeamQueryListPlugin_5",
                "hrmp-hbos-formplugin", new Object[0]));
        args.setCancel(true);
        return;
      }
      // The caption is the localized prefix plus the team name, for example "变更-" followed by a
      // team named Alpha.
      parameter.setCaption(
          ResManager.loadKDString("变更-", "VirtTeamQueryListPlugin_0", "hrmp-hbos-formplugin",
              new Object[0]) + query[0].getString("name"));
    }
    parameter.setParentFormId(pageId);
    parameter.setStatus(OperationStatus.ADDNEW);
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    parameter.setFormId(virtTeamPageInfoModel.getVirtTeamCHGPage());
    this.getView().showForm(parameter);
  }

  /**
   * 列表双击打开虚拟团队详情页，f7时禁止双击跳转
   *
   * @param evt evt
   */
  public void listRowDoubleClick(ListRowClickEvent evt) {
    // When the list entity is the F7 selection form, nothing here runs and the platform's default
    // double-click stays in effect.
    if (!HRStringUtils.equals(this.virtTeamPageInfoModel.getVirtTeamF7(), this.getView().getEntityId())) {
      // The default double-click is cancelled first, so even a deleted row only shows an error and
      // opens nothing.
      evt.setCancel(true);
      ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
      Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
          this.virtTeamPageInfoModel.getVirtTeamBasePage());
      // Checks the database again because the row may have been deleted after the list was loaded.
      boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
      if (existsFlag) {
        openVirtualTeamPage(VIEW, primaryKeyValue);
      } else {
        this.getView()
            .showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "VirtTeamQueryListPlugin_7",
                "hrmp-hbos-formplugin", new Object[0]));
      }
    }
  }

  /*
   * 打开变更查询列表
   */
  private void openChangeQueryList(BeforeDoOperationEventArgs args) {
    // Every selected primary key is passed as an array under "orgId", so several teams can be
    // shown in the change query list at once.
    IListView listView = (IListView) this.getView();
    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

    String pageId = this.getView().getPageId();
    ListShowParameter parameter = new ListShowParameter();
    parameter.setParentFormId(pageId);
    parameter.setCustomParam("orgId", primaryKeyValues);
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    parameter.setBillFormId(virtTeamPageInfoModel.getVirtchgQuerylistPage());
    this.getView().showForm(parameter);

  }


  /**
   * 列表中点击编号跳转到详情页，f7时，禁止单击跳转。
   *
   * @param args args
   */
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // Same F7 guard as the double-click handler: on the selection form, links keep their default
    // behaviour.
    if (!HRStringUtils.equals(this.virtTeamPageInfoModel.getVirtTeamF7(), this.getView().getEntityId())) {
      // Only the number column is redirected; links in other columns are left alone.
      if (HRStringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
        args.setCancel(true);
        // The click source is expected to be a BillList, whose current row gives the team key.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        openVirtualTeamPage(VIEW, primaryKeyValue);
      }
    }
  }

  /**
   * 打开虚拟团队页
   *
   * @param operationStatus operation status
   * @param primaryKeyValue primary key value
   */
  private void openVirtualTeamPage(String operationStatus, Object primaryKeyValue) {
    BaseShowParameter showParameter = new BaseShowParameter();
    showParameter.setFormId(this.virtTeamPageInfoModel.getVirtualTeamPage());
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    // 绑定左侧所依赖的实体
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_entitytype");
    QFilter qFilter = new QFilter("relatepageinfo", "=", virtTeamPageInfoModel.getLeftPageLayoutBarPage());
    DynamicObject entityType = helper.queryOne("id", qFilter.toArray());
    if (entityType != null) {
      showParameter.setCustomParam("hbss_entitytype_id", entityType.getString("id"));
    }
    /* 获取当前树节点的数据 */
    ListView listView = (ListView) this.getView();
    ITreeListView treeListView = listView.getTreeListView();
    // The list needs a current tree node, because its id is converted to a string for the lookup
    // below.
    Object currentNodeId = treeListView.getTreeModel().getCurrentNodeId();

    TreeNode treeNode = treeListView.getTreeModel().getRoot()
        .getTreeNode(currentNodeId.toString(), 15);
    // The node's data and id are passed as "nodeType" and "nodeId", so the opened page receives
    // the node selected in the left tree.
    Object data = treeNode.getData();

    /* 给新页面设置值 */
    showParameter.setCustomParam("nodeType", data);
    showParameter.setCustomParam("nodeId", currentNodeId);

    // In view mode the record is looked up again, and the page is not opened if the record is
    // gone.
    if (VIEW.equals(operationStatus)) {
      HRBaseServiceHelper virtTeamBasehelper = new HRBaseServiceHelper(
          virtTeamPageInfoModel.getVirtTeamBasePage());
      QFilter idQFilter = new QFilter("id", "=",
          primaryKeyValue);
      //检测当前虚拟团队是否已被删除
      DynamicObject virtTeamDy = virtTeamBasehelper.queryOne("id",
          idQFilter);
      if (virtTeamDy == null) {
        String errorMsg = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
            "VirtTeamQueryListPlugin_19", "hrmp-hbos-formplugin", new Object[0]);
        this.getView().showErrorNotification(errorMsg);
        // Returning here skips showForm, so a deleted team never gets an empty detail tab.
        return;
      }
      showParameter.setCustomParam("currentObjectPKId", primaryKeyValue);
      // Loads the full record to read its name for the caption, for example "虚拟团队-Alpha", which is
      // stored both as the caption and as the "caption" custom parameter.
      DynamicObject queryOne = HRBaseDaoFactory
          .getInstance(virtTeamPageInfoModel.getVirtTeamBasePage()).queryOne(primaryKeyValue);
      String captionName = ResManager.loadKDString("虚拟团队",
          "VirtTeamQueryListPlugin_6", "hrmp-hbos-formplugin", new Object[0]) + "-"
          + queryOne.getString("name");
      showParameter.setCaption(captionName);
      showParameter.setCustomParam("caption", captionName);
    } else if ("new".equals(operationStatus)) {
      showParameter.setStatus(OperationStatus.ADDNEW);
    }
    // The opened page receives "view" or "new" as operationStatus, matching the branch taken
    // above.
    showParameter.setCustomParam("operationStatus", operationStatus);

    showParameter.setCloseCallBack(new CloseCallBack(this, "new"));
    this.getView().showForm(showParameter);
  }

  /**
   * 校验是否选中记录，未选中时默认取消
   *
   * @param args args
   * @return boolean
   */
  private boolean validateSelectRow(BeforeDoOperationEventArgs args) {
    // A null or empty selection shows a tip and cancels the operation; the false result tells the
    // caller to skip its next checks.
    IListView view = (IListView) this.getView();
    if (null != view.getSelectedRows() && 0 != view.getSelectedRows().size()) {
      return true;
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
          "VirtTeamQueryListPlugin_1", "hrmp-hbos-formplugin", new Object[0]));
      args.setCancel(true);
      return false;
    }
  }

  /**
   * 校验只选中一条记录且为启用状态，选中多条或非启用状态时取消
   *
   * @param args args
   */
  private void validateSelectOneRow(BeforeDoOperationEventArgs args) {
    // More than one row cancels; otherwise the single row's enable value is read from the database
    // rather than from the list, so a state change made since loading is still caught.
    IListView view = (IListView) this.getView();
    if (view.getSelectedRows().size() > 1) {
      this.getView().showTipNotification(ResManager.loadKDString("只能选择1条要执行的数据！",
          "VirtTeamQueryListPlugin_2", "hrmp-hbos-formplugin",
          new Object[0]));
      args.setCancel(true);
    } else {
      Object proteamId = view.getSelectedRows().get(0).getPrimaryKeyValue();
      QFilter qFilter = new QFilter("id", "=", proteamId);
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
          virtTeamPageInfoModel.getVirtTeamBasePage());
      DynamicObject discardVirtteam = serviceHelper.queryOne("enable",
          new QFilter[]{qFilter});

      String enable = discardVirtteam.getString("enable");

      // Enable "0" is rejected as already disabled and "2" as not enabled; any other value lets
      // the discard go ahead.
      if ("0".equals(enable)) {
        this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态！",
            "VirtTeamQueryListPlugin_17", "hrmp-hbos-formplugin",
            new Object[0]));
        args.setCancel(true);
      } else if ("2".equals(enable)) {
        this.getView().showTipNotification(ResManager.loadKDString("只能解散已启用数据。",
            "VirtTeamQueryListPlugin_18", "hrmp-hbos-formplugin", new Object[0]));
        args.setCancel(true);
      }
    }
  }

  /**
   * 解散操作完成后弹出提示窗
   *
   * @param args args
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    // Only discard has an after-step; other operations are not acted on here.
    if (HRStringUtils.equals(args.getOperateKey(), "donothing_discard")) {
      this.showWarnForm(args);
    }
  }

  /**
   * 操作成功时弹出解散提示窗
   *
   * @param afterDoOperationEventArgs afterDoOperationEventArgs
   */
  private void showWarnForm(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    // The notice popup appears only when an operation result exists and reports success.
    if (afterDoOperationEventArgs.getOperationResult() != null
        && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamDiscPopPage());
      OpenStyle openStyle = showParameter.getOpenStyle();
      openStyle.setShowType(ShowType.Modal);
      // An en_US locale gets an 840px-wide popup and every other locale 420px; the height is fixed
      // at 300px.
      String langValue = String.valueOf(RequestContext.get().getLang().getLocale());
      StyleCss styleCss = new StyleCss();
      if ("en_US".equals(langValue)) {
        styleCss.setWidth("840px");
      } else {
        styleCss.setWidth("420px");
      }
      styleCss.setHeight("300px");
      openStyle.setInlineStyleCss(styleCss);
      showParameter.setStatus(OperationStatus.VIEW);
      // When this popup closes, the "hbos_virtteamdisc_pop" branch of closedCallBack opens the
      // discard form if the popup returned true.
      showParameter.setCloseCallBack(new CloseCallBack(this, "hbos_virtteamdisc_pop"));
      IListView view = (IListView) this.getView();
      // Uses the first selected row, which validateSelectOneRow left as the only one; the cast
      // requires the key to be a Long.
      Long id = (Long) view.getSelectedRows().get(0).getPrimaryKeyValue();
      showParameter.setCustomParam("id", id);
      this.getView().showForm(showParameter);
    }
  }

  /**
   * 显示表单--解散确认框
   */
  private void showConfirmForm() {
    // Opened from closedCallBack after the notice popup returns true; its own Boolean return comes
    // back under "hbos_virtteamdiscard".
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(virtTeamPageInfoModel.getVirtTeamDiscardPage());
    OpenStyle openStyle = showParameter.getOpenStyle();
    openStyle.setShowType(ShowType.Modal);
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.setCloseCallBack(new CloseCallBack(this, "hbos_virtteamdiscard"));
    IListView view = (IListView) this.getView();
    Long id = (Long) view.getSelectedRows().get(0).getPrimaryKeyValue();
    showParameter.setCustomParam("id", id);
    this.getView().showForm(showParameter);
  }

  private void beforeDeleteOperation(BeforeDoOperationEventArgs e) {
    // The platform delete is always cancelled; deletion happens either directly below or through
    // handleDeleteConfirmCallBack.
    e.setCancel(true);
    DynamicObject[] selectRows = this.getSelectRows();
    // Counts the struct rows fetched by getSelectRows by status; the keys read below come from
    // that count result.
    OperationDataCountResult countOperData = OperationConfirmPopUtil.countOperData(selectRows);
    Map<String, Integer> countData = countOperData.getCountData();
    // 总数
    Integer allNum = countData.get("sumCount");
    // 适用数（未启用）
    Integer fitNum = countData.get("noUsingCount");
    // 不适用数（已启用+已解散）
    Integer noFitNum = countData.get("alreadyEnableCount") + countData.get("discardCount");
    // The three totals are stored under the keys allnum, fitnum and nofitnum, which are passed to
    // the confirmation popup.
    Map<String, Integer> statusCountMap = Maps.newHashMapWithExpectedSize(3);
    statusCountMap.put("allnum", allNum);
    statusCountMap.put("fitnum", fitNum);
    statusCountMap.put("nofitnum", noFitNum);

    // Integer.equals compares values: for example, with 3 rows selected and all 3 pending, the
    // batch is deleted at once and the tree is rebuilt through initializeTree.
    if (allNum.equals(fitNum)) {
      VirtTeamOperateHelper.batchDelete(this.getSelectRowIds(), virtTeamPageInfoModel);
      this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
          "VirtTeamQueryListPlugin_8", "hrmp-hbos-formplugin", new Object[0]));
      OrgTeamTreeHelper.initializeTree((IListView) this.getView());
      return;
    }
    // With no pending rows at all, for example 3 selected and all enabled or discarded, an error
    // is shown and no popup opens.
    if (fitNum == 0) {
      this.getView().showErrorNotification(ResManager.loadKDString("只能删除待启用的数据！",
          "VirtTeamQueryListPlugin_9", "hrmp-hbos-formplugin", new Object[0]));
      return;
    }
    // Mixed case, for example 5 selected with 2 pending: export headers and rows are built so the
    // popup can show and export the rows that do not qualify.
    String[] exportFieldsAliasArray = this.getEntryFieldAliasArray();
    List<HRExportHeadObject> headData = OperationConfirmPopUtil.getHeadData(
        EXPORT_FIELDS, exportFieldsAliasArray);
    List<Map<String, Object>> exportData = VirtTeamOperateHelper.getExportData(selectRows,
        EXPORT_FIELDS, "delete");
    String excelName = ResManager.loadKDString("虚拟团队删除%s",
        "VirtTeamQueryListPlugin_10", "hrmp-hbos-formplugin", new Object[0]);
    // The %s in the localized name is filled with the current date formatted as yyyyMMdd.
    excelName = String.format(excelName, HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
    String operation = ResManager.loadKDString("虚拟团队", "VirtTeamQueryListPlugin_6",
        "hrmp-hbos-formplugin", new Object[0]);
    // The popup receives the callback method name, this class name and the "delete" key, so it can
    // call back into handleDeleteConfirmCallBack with the chosen ids.
    FormShowParameter showParam = OperationConfirmPopUtil
        .createOperateConfirmPop(this, statusCountMap, "handleDeleteConfirmCallBack",
            excelName, "delete", selectRows, this.className, this.virtTeamPageInfoModel, operation,
            headData, exportData);
    this.getView().showForm(showParam);
  }

  private String[] getEntryFieldAliasArray() {
    // Builds column headers in the same order as EXPORT_FIELDS: the first and last are fixed
    // localized labels, and the ones between are display names from the team page entity.
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(
        this.virtTeamPageInfoModel.getVirtualTeamPage());
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    String[] entryFieldArray = EXPORT_FIELDS;
    String[] entryFieldAlias = new String[entryFieldArray.length];
    entryFieldAlias[0] = ResManager.loadKDString("序号", "VirtTeamQueryListPlugin_16",
        "hrmp-hbos-formplugin", new Object[0]);
    // For the 8 export fields, indexes 1 to 6 are looked up, so each of those names must exist as
    // a field on the team page entity, seq must stay first and errMsg must stay last.
    for (int i = 1; i < entryFieldArray.length - 1; i++) {
      String entryField = entryFieldArray[i];
      IDataEntityProperty property = allFields.get(entryField);
      entryFieldAlias[i] = property.getDisplayName().getLocaleValue();
    }
    entryFieldAlias[entryFieldArray.length - 1] = ResManager.loadKDString("失败原因",
        "VirtTeamQueryListPlugin_15", "hrmp-hbos-formplugin", new Object[0]);
    return entryFieldAlias;
  }

  private void beforeEnableOperation(BeforeDoOperationEventArgs e) {

    // Works like the delete pre-check, but the branch order separates the case where every row is
    // already enabled from other cases where none qualify.
    DynamicObject[] selectRows = this.getSelectRows();
    OperationDataCountResult countOperData = OperationConfirmPopUtil.countOperData(selectRows);
    Map<String, Integer> countData = countOperData.getCountData();
    // 总数
    Integer allNum = countData.get("sumCount");
    // 适用数（未启用）
    Integer fitNum = countData.get("noUsingCount");
    // 已启用数
    Integer alreadyNum = countData.get("alreadyEnableCount");
    // 不适用数（已启用+已解散 ）
    Integer noFitNum = alreadyNum + countData.get("discardCount");
    Map<String, Integer> statusCountMap = Maps.newHashMapWithExpectedSize(3);
    statusCountMap.put("allnum", allNum);
    statusCountMap.put("fitnum", fitNum);
    statusCountMap.put("nofitnum", noFitNum);

    // Every row is pending, so the batch is enabled directly and the tree is refreshed rather than
    // rebuilt.
    if (allNum.equals(fitNum)) {
      VirtTeamOperateHelper.batchEnable(this.getSelectRowIds(), virtTeamPageInfoModel);
      this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",
          "VirtTeamQueryListPlugin_11", "hrmp-hbos-formplugin", new Object[0]));
      OrgTeamTreeHelper.refreshTree((IListView) this.getView());
      return;
    }
    // For example, with 4 selected and all 4 enabled, the already-enabled error is shown.
    if (alreadyNum.equals(allNum)) {
      this.getView().showErrorNotification(ResManager.loadKDString("数据为已启用状态！",
          "VirtTeamQueryListPlugin_12", "hrmp-hbos-formplugin", new Object[0]));
      return;
    }
    // For example, 2 enabled and 2 discarded gives noFitNum equal to allNum, which shows the
    // general error; 1 pending and 3 others reaches the popup below.
    if (noFitNum.equals(allNum)) {
      this.getView().showErrorNotification(ResManager.loadKDString("只有待启用的数据才能操作启用！",
          "VirtTeamQueryListPlugin_13", "hrmp-hbos-formplugin", new Object[0]));
      return;
    }
    List<HRExportHeadObject> headData = OperationConfirmPopUtil.getHeadData(
        EXPORT_FIELDS, getEntryFieldAliasArray());
    List<Map<String, Object>> exportData = VirtTeamOperateHelper.getExportData(selectRows,
        EXPORT_FIELDS, "enable");
    String excelName = ResManager.loadKDString("虚拟团队启用%s",
        "VirtTeamQueryListPlugin_14", "hrmp-hbos-formplugin", new Object[0]);
    excelName = String.format(excelName, HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
    String operation = ResManager.loadKDString("虚拟团队", "VirtTeamQueryListPlugin_6",
        "hrmp-hbos-formplugin", new Object[0]);
    FormShowParameter showParam = OperationConfirmPopUtil
        .createOperateConfirmPop(this, statusCountMap, "handleEnableConfirmCallBack",
            excelName, "enable", selectRows, this.getClass().getName(), this.virtTeamPageInfoModel,
            operation, headData, exportData);
    this.getView().showForm(showParam);
  }

  /**
   * 获取选择行id集合
   */
  private List<Long> getSelectRowIds() {
    // Every selected key is cast to Long, so the list's primary keys must be longs.
    IListView listView = (IListView) this.getView();
    ListSelectedRowCollection selectedRows = listView.getSelectedRows();
    List<Long> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
    selectedRows.forEach(row -> idList.add((Long) row.getPrimaryKeyValue()));
    return idList;
  }

  /**
   * Reads from the struct page by team id and aliases the joined fields to flat names such as
   * enable and belongadminorg, which the counting and export helpers read.
   */
  private DynamicObject[] getSelectRows() {
    List<Long> idList = getSelectRowIds();
    String pageVirtTeamBase = this.virtTeamPageInfoModel.getVirtTeamStructPage();
    QFilter idQfilter = new QFilter("virtteam.id", "in", idList);
    String selectPorperties = "virtteam.id id, virtteam.number number, virtteam.name name, "
        + "virtteam.belongadminorg.name belongadminorg, parent.name parent, "
        + "virtteam.establishmentdate establishmentdate, virtteam.enable enable";
    DynamicObjectCollection virtTeamColl = HRBaseDaoFactory
        .getInstance(pageVirtTeamBase).queryColl(selectPorperties, new QFilter[]{idQfilter}, null);
    // Copies the collection into an array in query order, which may differ from the order of the
    // selection.
    DynamicObject[] results = new DynamicObject[virtTeamColl.size()];
    int index = 0;
    for (DynamicObject virtTeam : virtTeamColl) {
      results[index++] = virtTeam;
    }

    return results;
  }

  /**
   * Returns true only when the return data is a map whose "ret" entry is Boolean true; a null map
   * or a missing ret gives false.
   */
  private static boolean isOperateSuccess(ClosedCallBackEvent event) {
    Map<String, Object> returnData = (Map) event.getReturnData();
    if (null == returnData) {
      return false;
    } else {
      Object ret = returnData.get("ret");
      if (null == ret) {
        return false;
      } else {
        if ((Boolean) ret) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 启用或删除
   */
  private void doOperate(String operate, List<Long> idList) {
    // Only the enable and delete keys call VirtTeamOperateHelper; every other key returns without
    // doing anything.
    switch (operate) {
      case "donothing_enable":
        VirtTeamOperateHelper.batchEnable(idList, virtTeamPageInfoModel);
        break;
      case "donothing_disable":
        break;
      case "donothing_delete":
        VirtTeamOperateHelper.batchDelete(idList, virtTeamPageInfoModel);
        break;
      default:
        break;
    }
  }

  /**
   * 删除确认框回调函数。
   *
   * @param object 点确定传回的参数
   */
  public void handleDeleteConfirmCallBack(Object object, IFormView view) {
    // Expects the popup to return a map whose "ids" entry is a list of Long team ids; this method
    // shows no notification and does not touch the tree.
    Map<String, Object> param = (Map<String, Object>) object;
    List<Long> idList = (List<Long>) param.get("ids");
    // 删除虚拟团队
    this.doOperate("donothing_delete", idList);
  }

  /**
   * 启用确认框回调函数。
   *
   * @param object 点确定传回的参数
   */
  public void handleEnableConfirmCallBack(Object object, IFormView view) {
    // Same contract as the delete callback, with the ids sent to batch enable.
    Map<String, Object> param = (Map<String, Object>) object;
    List<Long> idList = (List<Long>) param.get("ids");
    // 启用虚拟团队
    this.doOperate("donothing_enable", idList);
  }

  /**
   * 页面关闭回调函数
   *
   * @param closedCallBackEvent closed call back event
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Action ids match the CloseCallBack keys set on the forms opened by this class; the enable
    // and delete ids are read through isOperateSuccess.
    switch (closedCallBackEvent.getActionId()) {
      case "hbos_virtteamdiscard":
        // 无返回信息
        if (null == closedCallBackEvent.getReturnData()) {
          return;
        }
        // The discard form returns a Boolean, and only true leads to the success message and tree
        // update.
        if ((Boolean) closedCallBackEvent.getReturnData()) {
          // 解散成功
          this.getView().showSuccessNotification(ResManager.loadKDString("解散成功",
              "VirtTeamQueryListPlugin_3", "hrmp-hbos-formplugin", new Object[0]));
          // isShowDisable comes from the parent list; it decides whether the tree is refreshed or
          // built again from scratch.
          if (this.isShowDisable()) {
            // 显示禁用数据时刷新树，否则重新初始化树
            OrgTeamTreeHelper.refreshTree((IListView) this.getView());
          } else {
            OrgTeamTreeHelper.initializeTree((IListView) this.getView());
          }
        }
        break;
      case "hbos_virtteamdisc_pop":
        // 无返回信息
        if (null == closedCallBackEvent.getReturnData()) {
          return;
        }
        // A true return from the notice popup moves the discard chain on to the confirmation form.
        if ((Boolean) closedCallBackEvent.getReturnData()) {
          this.showConfirmForm();
        }
        break;
      case "enable":
        // A successful enable refreshes the tree, while the delete branch below rebuilds it
        // through initializeTree.
        if (isOperateSuccess(closedCallBackEvent)) {
          this.getView().showSuccessNotification(ResManager.loadKDString("启用成功",
              "VirtTeamQueryListPlugin_11", "hrmp-hbos-formplugin",
              new Object[0]));
          OrgTeamTreeHelper.refreshTree((IListView) this.getView());
        }
        break;
      case "delete":
        if (isOperateSuccess(closedCallBackEvent)) {
          this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
              "VirtTeamQueryListPlugin_8", "hrmp-hbos-formplugin",
              new Object[0]));
          OrgTeamTreeHelper.initializeTree((IListView) this.getView());
        }
        break;
      default:

    }
  }

}
