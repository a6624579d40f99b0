/*
 * Drives the edit form for an administrative organisation record: it seeds defaults on new
 * records, keeps related fields (effective date, city, addresses, legal-entity company) in step
 * with user edits, and narrows the parent-organisation picker by organisation type. Toolbar clicks
 * are checked against permission items before the operation runs. Copy and save-and-new stash a
 * few field values in a named PageCache before the model is reset, and afterDoOperation reads them
 * back. A "readonlyMain" custom parameter on the show parameter is written in beforeDoOperation
 * and read in afterBindData to decide which panels and buttons are visible. After save, the
 * company reference is worked out from the type or parent and written straight to storage.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.formplugin.web.help.AdminOrgLeaderInfoHelper;

/**
 * @description 行政组织详情编辑页
 */
public class AdminOrgInfoEditPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener {
	
	/**
	 * Field key of the parent-organisation picker, matched in beforeF7Select.
	 */
	private static final String KEY_PARENT ="parent";
	private static final Log logger = LogFactory.getLog(AdminOrgInfoEditPlugIn.class);
	/**
     * View注册监听器
     */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plug-in listens for the parent picker's F7 event itself, so beforeF7Select below
        // receives it.
        BasedataEdit parentEdit = this.getView().getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
        // Only this label gets a click listener; click() ignores every other key.
        String[] keys = new String[] { "lblswaporgtype" };
        this.addClickListeners(keys);
    }
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        FieldEdit field = this.getControl("parent");
        // The parent field is mandatory unless isRoot() reports that no organisation with id
        // "100000" exists yet.
        if (!this.isRoot()) {
            field.setMustInput(true);
        }
    }


    /**
     * @param evt
     *            工具栏按钮点击时的事件，校验对应操作的权限
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each case calls checkPermission, which throws when the user lacks the item; the
        // exception stops the click before the operation goes ahead. Keys with no case pass
        // through unchecked.
        switch (evt.getItemKey()) {
                case "bar_save":
                    checkPermission("47156aff000000ac",
                        ResManager.loadKDString("新增", "AdminOrgInfoEditPlugIn_0", "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "bar_modify":
                    checkPermission("4715a0df000000ac",
                        ResManager.loadKDString("修改", "AdminOrgInfoEditPlugIn_1", "hrmp-hbos-formplugin", new Object[0]));
                    break;
                case "bar_copy":
                    checkPermission("4730fc9f000020ae",
                        ResManager.loadKDString("复制", "AdminOrgInfoEditPlugIn_2", "hrmp-hbos-formplugin", new Object[0]));
                    break;
                default:
                    break;
        }
    }
    
    /**
     * Returns true only when no hbos_adminorg record with id "100000" is found, and false as soon
     * as that record exists.
     */
    private boolean isRoot() {
        QFilter idFilter = new QFilter("id", "=", "100000");
        QFilter[] filterArray = {idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        DynamicObject result = serviceHelper.queryOne(filterArray);
        if(result != null) {
            return false;
        }
        return true;
    }
    
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Runs after every load so the card entries shown on the form always have a row to
        // display.
        this.dealcardPage();
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // This branch runs whatever the readonlyMain flag holds; the early return below only skips
        // the flag update.
        if(HRStringUtils.equals("copy", operateKey) || HRStringUtils.equals("saveandnew", operateKey)) {
            // Strategy, HR BU, inherited/source organisation and address values are cached before
            // the copy or save-and-new clears the model. The "copy" branch of afterDoOperation
            // reads them back. The pk id is then set to 0 so the next form opens as a new record
            // of the same type, not as the one just saved.
            this.setPageCache();
            BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            baseShowParameter.setPkId(0l);
            baseShowParameter.setCustomParam("adminOrgTypeId", this.getModel().getDataEntity().getString("adminorgtype.id"));
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Once the flag is "true" it stays "true" for the life of this show parameter; only while
        // it is not yet "true" does the operation key decide it: "save" sets it to "true", every
        // other operation sets it to "false".
        if("true".equals(formShowParameter.getCustomParam("readonlyMain"))) {
            return;
        }
        if( HRStringUtils.equals(operateKey, "save") ) {
            formShowParameter.setCustomParam("readonlyMain", "true");
        } else {
            formShowParameter.setCustomParam("readonlyMain", "false");
        }
    }
    
    private void setPageCache(){
        // The cache is opened by the fixed name "defmanagestaratgy"; setDataFromPageCache opens
        // the same name, so both must stay in step.
        PageCache pageCache = new PageCache("defmanagestaratgy");
        String stratgyType = (String) this.getModel().getValue("stratgytype");
        pageCache.put("stratgytype", stratgyType);
        DynamicObject hrbu = (DynamicObject) this.getModel().getValue("hrbu");
        // Reference fields are stored as id strings, and a null value removes the key so an id
        // kept from an earlier copy is not restored into this one.
        if(hrbu != null) {
            pageCache.put("hrbu", hrbu.getString("id"));
        } else {
            pageCache.remove("hrbu");
        }
        DynamicObject inheritedorg = (DynamicObject) this.getModel().getValue("inheritedorg");
        if(inheritedorg != null) {
            pageCache.put("inheritedorg", inheritedorg.getString("id"));
        } else {
            pageCache.remove("inheritedorg");
        }
        DynamicObject sourceorg = (DynamicObject) this.getModel().getValue("sourceorg");
        if(sourceorg != null) {
            pageCache.put("sourceorg", sourceorg.getString("id"));
        } else {
            pageCache.remove("sourceorg");
        }
        
        OrmLocaleValue businessAddress = (OrmLocaleValue) this.getModel().getValue("businessaddress");
        // Only the zh_CN text of the multilingual address is kept, and it is stored only when the
        // field is not null.
        if(businessAddress != null) {
            pageCache.put("businessaddress", businessAddress.getLocaleValue_zh_CN());
        }
        String mapaddress = (String) this.getModel().getValue("mapaddress");
        if(mapaddress != null) {
            pageCache.put("mapaddress", mapaddress);
        }
    }
    
    private void dealcardPage() {
        // 如果无表单数据则新增一行
        IDataModel model = this.getModel();
        // Captured before any rows are added so the changed flag can be put back afterwards.
        boolean change = getModel().getDataChanged();
        String hrbuCardKey = "haos_hrobuinfo";
        String contactwayCardKey = "haoscontactway";
        String leaderCardKey = "haos_adminleader";
        String companyCardKey = "haos_company";
        String departmentCardKey = "haos_department";
        String groupCardKey = "haos_group";
        // 挂接HRBU单据体
        if (model.getEntryRowCount(hrbuCardKey) < 1) {
            model.createNewEntryRow(hrbuCardKey);
        }
        // 联系方式单据体
        if (model.getEntryRowCount(contactwayCardKey) < 1) {
            model.createNewEntryRow(contactwayCardKey);
        }
        // 负责人岗位单据体
        if (model.getEntryRowCount(leaderCardKey) < 1) {
            model.createNewEntryRow(leaderCardKey);
        }
        this.createNewEntryRowByCardKey(model, companyCardKey);
        this.createNewEntryRowByCardKey(model, departmentCardKey);
        this.createNewEntryRowByCardKey(model, groupCardKey);
        // Adding blank rows alone marks the model as changed; resetting the flag keeps a freshly
        // loaded record reported as unchanged when the user has edited nothing.
        if (change == false) {
            this.getView().getModel().setDataChanged(false);;
        }
    }
    
    /**
     * Skips silently when the model has no property with this key; otherwise adds one empty row
     * only when the entry holds none.
     */
    private void createNewEntryRowByCardKey(IDataModel model, String cardKey) {
        if (model.getProperty(cardKey) == null) {
            return;
        }
        if (model.getEntryRowCount(cardKey) < 1) {
            model.createNewEntryRow(cardKey);
        }
    }

	@Override
	public void afterCreateNewData(EventObject eo) {
		super.afterCreateNewData(eo);
		// Set by beforeDoOperation on copy or save-and-new, so the new record opens with the same
		// organisation type; an id that no longer matches a record leaves the type empty.
		String adminOrgTypeId = (String) this.getView().getFormShowParameter().getCustomParam("adminOrgTypeId");

		if (adminOrgTypeId != null) {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorgtype");
	        QFilter idFilter = new QFilter("id", "=", adminOrgTypeId);
	        QFilter[] idFilterArray = {idFilter};
	        DynamicObject orgTypeDynamicObj = serviceHelper.queryOne("id,name", idFilterArray);
	        if(orgTypeDynamicObj != null) {
	            this.getModel().setValue("adminorgtype", orgTypeDynamicObj.get("id"));
	        }
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The parent is pre-filled only when "orgallowed" is present; a parent id of "0" or empty
		// is ignored, and the parent must have enable "1" to be applied.
		if(formShowParameter.getCustomParam("orgallowed") != null) {
            String parentId = getOrgParentIdFromShowParameter();
            if(!"0".equals(parentId) && !HRStringUtils.isEmpty(parentId)) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbos_adminorg");
                String selectProperties = "id,name,number,enable,status";
                DynamicObject parentDynObj = hrBaseServiceHelper.generateDynamicObject("hbos_adminorg", parentId, selectProperties);
                // Setting the parent here also fires propertyChanged, which runs changeParent;
                // setCompany is then called again directly with the loaded parent.
                if("1".equals(parentDynObj.getString("enable"))) {
                    this.getModel().setValue("parent", parentDynObj.getLong("id"));
                    // 上级行政组织根据权限进行过滤
                    HRCommonFilterTool.setFiledByAdminPerm(this.getModel(), "parent");
                    // 设置法人组织
                    this.setCompany(parentDynObj);
                }
            }
        }
		//隐藏图片
        Container images = (Container) this.getControl("imagepanel");
        // hideImage walks nested containers, blanking label text and pointing every image to a
        // fixed logo.
        if(images != null) {
		    this.hideImage(images);
        }
        // A new record takes its city from the parent's city when both are set; the parent may
        // come from the show parameter above.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if(parent != null) {
            DynamicObject city = parent.getDynamicObject("city");
            if(city != null) {
                this.getModel().setValue("city", city.getLong("id"));
            }
        }
    }
	
	/**
	 * Recurses depth-first through child containers, so labels and images at any nesting level are
	 * reset.
	 */
	private void hideImage(Container images) {
	    for(Control con : images.getItems()) {
            if(con instanceof Container) {
                this.hideImage((Container) con);
            } else if(con instanceof Label) {
                ((Label) con).setText("");
            } else if(con instanceof Image){
                ((Image) con).setUrl("/images/pc/other/logo_white.png");
            }
        }
	}

    /**
     * Returns null when the "parent" custom parameter is absent; any other value is turned into a
     * string with toString().
     */
    private String getOrgParentIdFromShowParameter() {
        String parentId = null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(formShowParameter.getCustomParam("parent") != null) {
            parentId = formShowParameter.getCustomParam("parent").toString();
        }
        return parentId;
    }
    
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            String labelName = label.getKey();
            switch (labelName) {
                case "lblswaporgtype":
                    // Switching type is offered only for a record not yet saved, whose id is 0;
                    // for a saved record the click does nothing.
                    if ("0".equals(this.getView().getModel().getValue("id").toString())) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                        this.getView().showConfirm(ResManager.loadKDString("切换行政组织类型后，当前填写的内容将会被清空，是否继续？", "AdminOrgInfoEditPlugIn_3", "hrmp-hbos-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The callback id must match the one given to ConfirmCallBackListener in click().
        if (e.getCallBackId().equals("callBackId")) {
            int result = e.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {

                // The type selector is opened as a modal on the parent view, carrying the current
                // parent id (or null) so the new form can be pre-filled.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hbos_selectorgtype");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setParentPageId(this.getView().getParentView().getPageId());
                DynamicObject adminOrgDynamicObj = (DynamicObject) this.getView().getModel().getDataEntity();
                DynamicObject parentAdminOrgDynObj = (DynamicObject) adminOrgDynamicObj.get("parent");
                formShowParameter.setCustomParam("parent", (parentAdminOrgDynObj == null ? null : parentAdminOrgDynObj.getString("id")));
                // The changed flag is cleared before close(), then the selector is shown on the
                // parent view and sendFormAction pushes that action to the client; the steps run
                // in this order.
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
                this.getView().getParentView().showForm(formShowParameter);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // For pk "100000" the parent field is disabled; any other pk enables it. A null pk leaves
        // the field as it is.
        if(baseShowParameter.getPkId() != null) {
            if("100000".equals(baseShowParameter.getPkId().toString())) {
                BasedataEdit parentOrgEditField = this.getView().getControl("parent");
                parentOrgEditField.setEnable("parent", false, 0);
            } else {
                BasedataEdit parentOrgEditField = this.getView().getControl("parent");
                parentOrgEditField.setEnable("parent", true, 0);
            }
        }
        
        //只读主页面时显示右侧卡片及修改、复制按钮
        boolean isVisible = false;
        // The right-hand card panel and the modify and copy buttons show only when readonlyMain is
        // "true", that is after a save.
        if("true".equals(baseShowParameter.getCustomParam("readonlyMain"))) {
            isVisible = true;
        }
        IFormView view = this.getView();
        view.setVisible(isVisible, "flexpanelrightcontainer");
        view.setVisible(isVisible, "bar_modify");
        view.setVisible(isVisible, "bar_copy");
        String viewStatus = baseShowParameter.getStatus().name();
        // On a new record the strategy panel is left as it is; in any other status it follows the
        // same visibility flag.
        if(HRStringUtils.equals(viewStatus, OperationStatus.ADDNEW.name())) {
            return;
        }
        view.setVisible(isVisible, "flexpanelapstratgytype");
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        logger.error(propertyName);
        logger.error(getView().getFormShowParameter().getStatus().name());
        // Leader changes are handled first, before the date, parent and address branches below.
        changeLeader(e, propertyName);
        //成立日期--生效日期
        if ("establishmentdate".equals(propertyName) && this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {

            // A cleared establishment date also clears effdt, since the null value is copied
            // across.
            if (this.getModel().getValue("establishmentdate") == null) {
                this.getView().getModel().setValue("effdt", this.getView().getModel().getValue("establishmentdate"));
                return;
            }
            Date d =  (Date) this.getModel().getValue("establishmentdate");
            logger.error(d.toString());
            // A date that HRDateTimeUtils.dayBefore finds later than now is rejected with a
            // message and the field is blanked; for example a date one day ahead is refused, while
            // today or earlier is copied into effdt.
            if(HRDateTimeUtils.dayBefore(new Date(), d)){
                this.getView().showErrorNotification(ResManager.loadKDString("成立日期不能晚于当前日期", "AdminOrgInfoEditPlugIn_4", "hrmp-hbos-formplugin", new Object[0]));
                this.getModel().setValue("establishmentdate", "");
            }else{
                this.getView().getModel().setValue("effdt", d);
            }
        }
        if("parent".equals(propertyName)) {
            this.changeParent();
        } else if(HRStringUtils.equals(propertyName, "city")) {
            this.getModel().setValue("mapaddress", null);
            this.getModel().setValue("businessaddress", null);
        }else if(HRStringUtils.equals(propertyName, "mapaddress")) {
            String mapAddress = (String) this.getModel().getValue("mapaddress");
            // Clearing the map address also clears the business address; a non-empty map address
            // leaves it untouched.
            if(HRStringUtils.isEmpty(mapAddress)) {
                this.getModel().setValue("businessaddress", null);
            }
        }
    }
    
    private void changeParent() {
        // The company is recomputed on every parent change, for new and saved records alike, while
        // the city default below applies only to unsaved records whose id is 0.
        DynamicObject parentDy = (DynamicObject) this.getModel().getValue("parent");
        this.setCompany(parentDy);
        Long id = (Long) this.getModel().getValue("id");
        if(id.equals(0l)) {
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if(parent != null) {
                DynamicObject city = parent.getDynamicObject("city");
                if(city != null) {
                    this.getModel().setValue("city", city.getLong("id"));
                }
            }
        }
    }
    
    private void changeLeader(PropertyChangedArgs e, String propertyName) {
        if ("leader".equals(propertyName)) {
            ChangeData[] changeDataArray = e.getChangeSet();
            // Only the first change entry is read; when its new value is null (leader cleared)
            // nothing is updated.
            if (changeDataArray != null && changeDataArray[0] != null) {
                DynamicObject dynObj = (DynamicObject)changeDataArray[0].getNewValue();
                if (dynObj != null) {
                    Long userId = dynObj.getLong("id");
                    AdminOrgLeaderInfoHelper.setAdminOrgLeaderInfo(this.getView(), userId);
                }
            }
        }
    }
    /**
     * Sets the model's company from the given parent and does nothing when the parent is null.
     * Writing through the model fires property-change events, unlike the entity-based overload
     * further down.
     */
    private void setCompany(DynamicObject parentDy) {
        
        IDataModel model = this.getModel();
        if (parentDy == null) {
        	return;
        }
        String companyKey = "company";
        QFilter filter = new QFilter("id","=",parentDy.getLong("id"));
        // Reads the standard-type number of the parent's organisation type from storage rather
        // than from the passed object, so the parent must already be saved.
        DynamicObject orgTypeDy = QueryServiceHelper.queryOne("hbos_adminorg", "adminorgtype.adminorgtypest.number", new QFilter[] { filter });
        String stdNumber = orgTypeDy.getString("adminorgtype.adminorgtypest.number");// 获取父级组织标准类型
        // 上级组织是法人或经营单元时，法人组织=上级组织
        if ("1010_S".equals(stdNumber) || "1020_S".equals(stdNumber)) {
            if (parentDy != null) {
                model.setValue(companyKey, parentDy.getLong("id"));
            }
        // 否则，上级组织的法人组织
        } else {
            long parentOrgId = parentDy.getLong("id");
            // The company is looked up for the parent through AdminOrgBusinesServiceHelper; when
            // none is returned, the company field keeps its current value.
            DynamicObject companyDy = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(parentOrgId, false);
            if (companyDy != null) {
                model.setValue(companyKey, companyDy.getLong("id"));
            }
        }
    }

    /**
     * 操作后事件
     * 
     * @param e
     *            操作后事件参数信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        switch (e.getOperateKey()) {
            case "copy":
            	// Card rows are refilled first, then cached values are restored on top of the
            	// fresh model.
            	dealcardPage();
                setDataFromPageCache();
                break;
            case "save":
                // 卡片行数处理
            	this.dealcardPage();
                // saveCompany writes the company straight to storage after the save has completed.
                this.saveCompany();
                String stratgyType = (String) this.getModel().getValue("stratgytype");
                // With strategy "3", inheritedorg is set to the first successfully saved pk, which
                // is this record's own id.
                if(HRStringUtils.equals(stratgyType, "3") && e.getOperationResult().getSuccessPkIds().size() > 0) {
                    this.getModel().setValue("inheritedorg", e.getOperationResult().getSuccessPkIds().get(0));
                }
                break;
            case "saveandnew":
                // saveCompany also runs for save-and-new.
                this.saveCompany();
                BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                // The list view is found by the page id passed as "listPageId"; when it cannot be
                // found, the tree is left alone.
                String listPageId = (String)baseShowParameter.getCustomParam("listPageId");
                IListView iListView = (IListView) this.getView().getView(listPageId);
                if (null != iListView) {
                    DynamicObject currentOrgDynObj = (DynamicObject) this.getModel().getDataEntity();
                    // Points the show parameter back at the record just saved, undoing the 0 set
                    // in beforeDoOperation.
                    baseShowParameter.setPkId(currentOrgDynObj.getLong("id"));
                    ITreeListView adminOrgTreeView = (ITreeListView) iListView.getTreeListView();
                    String nodeId = iListView.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
                    //说明界面上没有行政组织
                    if(HRStringUtils.isEmpty(nodeId)) {
                        String rootNodeName = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
                        TreeNode root = new TreeNode(null, "100000", rootNodeName);
                        adminOrgTreeView.getTreeView().deleteAllNodes();
                        adminOrgTreeView.getTreeView().addNode(root);
                        adminOrgTreeView.getTreeModel().setCurrentNodeId(root.getId());
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
            default:
                break;
        }
    }
    
    private void setDataFromPageCache() {
        PageCache pageCache = new PageCache("defmanagestaratgy");
        String stratgyTypes = pageCache.get("stratgytype");
        // An empty cached strategy leaves the model's current strategy unchanged.
        if(!HRStringUtils.isEmpty(stratgyTypes)) {
            this.getModel().setValue("stratgytype", stratgyTypes);
        }
        // Reference fields are restored only for strategy "3". Ids are cached as strings and
        // turned back into Long, for example "123" becomes 123L.
        if(HRStringUtils.equals(stratgyTypes, "3")) {
            String hrbu = pageCache.get("hrbu");
            String inheritedorg = pageCache.get("inheritedorg");
            String sourceorg = pageCache.get("sourceorg");
            if(!HRStringUtils.isEmpty(hrbu)) {
                this.getModel().setValue("hrbu", Long.valueOf(hrbu));
            }
            if(!HRStringUtils.isEmpty(inheritedorg)) {
                this.getModel().setValue("inheritedorg", Long.valueOf(inheritedorg));
            }
            if(!HRStringUtils.isEmpty(sourceorg)) {
                this.getModel().setValue("sourceorg", Long.valueOf(sourceorg));
            }
        }
        String businessaddress = pageCache.get("businessaddress");
        String mapaddress = pageCache.get("mapaddress");
        // The addresses are always written, so a missing cache entry sets the field to null.
        this.getModel().setValue("businessaddress", businessaddress);
        this.getModel().setValue("mapaddress", mapaddress);
        
    }

    /**
     * Works on the data entity directly and saves it with updateOne, bypassing model events. When
     * the type id is "1020" or "1010" the organisation is its own company: type 1020 on a record
     * with id 55 gives company 55.
     */
    public void saveCompany() {
        DynamicObject adminOrgDynObj = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject type = adminOrgDynObj.getDynamicObject("adminorgtype");
        Long typeId = type.getLong("id");
        if(HRStringUtils.equals("1020", typeId.toString()) || HRStringUtils.equals("1010", typeId.toString())) {
            adminOrgDynObj.set("company", adminOrgDynObj.getLong("id"));
        } else {
            Long companyid = adminOrgDynObj.getLong("company.id");
            // A company already set to a non-zero id is kept, and the method returns without
            // writing.
            if(companyid != null && !companyid.equals(0l)) {
                return;
            }
            DynamicObject parentDy = adminOrgDynObj.getDynamicObject("parent");
            // With no parent there is nothing to derive from, so the method returns and nothing is
            // written.
            if(null == parentDy) {
                return;
            }
            this.setCompany(adminOrgDynObj, parentDy);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        serviceHelper.updateOne(adminOrgDynObj);
    }
    
    /**
     * Same rule as the model-based overload but writes to the given entity without events;
     * parentDy must not be null, which saveCompany checks before calling.
     */
    private void setCompany(DynamicObject adminOrgDynObj, DynamicObject parentDy) {
        QFilter filter = new QFilter("id","=",parentDy.getLong("id"));
        DynamicObject orgTypeDy = QueryServiceHelper.queryOne("hbos_adminorg", "adminorgtype.adminorgtypest.number", new QFilter[] { filter });
        String stdNumber = orgTypeDy.getString("adminorgtype.adminorgtypest.number");// 获取父级组织标准类型
        // 上级组织是法人或经营单元时，法人组织=上级组织
        String companyKey = "company";
        if ("1010_S".equals(stdNumber) || "1020_S".equals(stdNumber)) {
            if (parentDy != null) {
                adminOrgDynObj.set(companyKey, parentDy.getLong("id"));
            }
        // 否则，上级组织的法人组织
        } else {
            long parentOrgId = parentDy.getLong("id");
            DynamicObject companyDy = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(parentOrgId, false);
            if (companyDy != null) {
                adminOrgDynObj.set(companyKey, companyDy.getLong("id"));
            }
        }
    }
    
 // F7点击事件
 	@Override
 	public void beforeF7Select(BeforeF7SelectEvent e) {
 		String fieldKey = e.getProperty().getName();

 		if (KEY_PARENT.equals(fieldKey)) {
 			Long adminOrgId = (Long) getModel().getValue("id");
			boolean isFromDatabase =getModel().getDataEntity().getDataEntityState().getFromDatabase();
 				// A new record (id null or 0, or not loaded from the database) gets only the
 				// type-based filter built for new records.
 				if(adminOrgId==null || adminOrgId==0||!isFromDatabase){
 					QFilter qFilter = this.getParentFilter(Boolean.TRUE);
 					ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
 					showParameter.setShowApproved(false);
 					showParameter.setShowUsed(false);
 					if (qFilter != null) {
 						showParameter.getListFilterParameter().setFilter(qFilter);
 					}
 					return;
 				}
 				QFilter qFilter = this.getParentFilter(Boolean.FALSE);
 				List<Long> orgIds = new ArrayList<Long>();
 				// The ids returned by getSubAdminOrgList for this organisation are excluded from
 				// the picker.
 				orgIds = AdminOrgBusinesServiceHelper.getSubAdminOrgList(adminOrgId.toString());
 				QFilter idFilter = new QFilter("id", "not in", orgIds);
 				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
 				showParameter.setShowApproved(false);
 				showParameter.setShowUsed(false);
 				if (qFilter != null) {
 					// setFilter replaces the list's main filter; the exclusion filter is added to
 					// the QFilter list after it, so both apply. When qFilter is null only the
 					// exclusion applies.
 					showParameter.getListFilterParameter().setFilter(qFilter);
 				}
 				showParameter.getListFilterParameter().getQFilters().add(idFilter);
 		}	
 	}
 	
 	/**
 	 * 根据当前行政组织类型的标准，限定可选上级的行政组织类型标准范围
 	 * @param isNew 是否为新增的行政组织
 	 * @return 上级过滤条件，无需过滤时返回null
 	 */
 	private QFilter getParentFilter(Boolean isNew) {
 		// Every call also writes "adminorgtype" custom param "1040" onto this form's show
 		// parameter, whether or not a filter is returned.
 		DynamicObject d = (DynamicObject) getModel().getValue("adminorgtype");
 		FormShowParameter formShowParameters = this.getView().getFormShowParameter();
 		formShowParameters.setCustomParam("adminorgtypest","1040");
 		if (d == null) {
 			return null;
 		}
 		String orgType = d.getString("adminorgtypest.id");
 		List<String> filters =  new ArrayList<>();
 		// Allowed parent standard types by the current type's standard id: 1010 gives {1010,
 		// 1030}, 1030 gives {1010, 1030, 1020, 1040}, and 1020 gives {1010, 1030, 1020}.
 		if(orgType.equals("1010")) {
 			//法人
 			filters.add("1010");
 			filters.add("1030");
 		}else if(orgType.equals("1030")) {
 			filters.add("1010");
 			filters.add("1030");
 			filters.add("1020");
 			filters.add("1040");
 		}else if(orgType.equals("1020")) {
 			filters.add("1010");
 			filters.add("1030");
 			filters.add("1020");
 		}else if(orgType.equals("1040") && !isNew) {
             return this.getDepartmentFilter();
 		}
 		if(filters.size() == 0)
 			return null;
 		return new QFilter("adminorgtype.adminorgtypest.id", "in", filters);
 	}
    /**
     * 通过上级的longnumber找到其下的行政组织作为可选上级
     * @return
     */
    private QFilter getDepartmentFilter() {
        String parentLongNumber = this.getParentLongNumber();
        // Prefix match on the structure long number, so a prefix "0001" yields "0001%"; an empty
        // prefix yields "%", which matches every structure row.
        QFilter longNumberFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
        QFilter[] filters = {longNumberFilter};
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters, null);
        List<Long> ids = Lists.newArrayListWithExpectedSize(dyColl.size());
        for(int i=0,size=dyColl.size(); i<size; i++){
            // Each matching structure row adds its administrative organisation id to the allowed
            // set.
            ids.add(Long.valueOf(dyColl.get(i).getLong("adminorg")));
        }
        return new QFilter("id", "in", ids);
    }
    
    private String getParentLongNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentId = "";
        // The value read from the custom parameter is overwritten below by the company id before
        // it is used.
        if(formShowParameter.getCustomParam("parent") != null) {
            parentId = formShowParameter.getCustomParam("parent").toString();
        }
        

        // Returns "" when the company is unset or has an empty id.
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if(company == null)
            return "";
        parentId = company.getString("id");
        if(HRStringUtils.isEmpty(parentId)) {
            return "";
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbos_adminorg");
        String selectProperties = "number,adminorgtype.adminorgtypest.number";
        // The company's number is loaded, and the organisation is then queried again by that
        // number to get its standard type and parent.
        DynamicObject parent = hrBaseServiceHelper.generateDynamicObject("hbos_adminorg", parentId, selectProperties);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter numberFilter = new QFilter("number", "=", parent.getString("number"));
        DynamicObject orgDynObj = serviceHelper.queryOne("adminorgtype.adminorgtypest.number,parent", new QFilter[] {numberFilter});
        // Climbs parent by parent while the organisation's standard type number is "1040",
        // stopping at the first ancestor of another type.
        while(orgDynObj != null && "1040".equals(orgDynObj.getString("adminorgtype.adminorgtypest.number")) ) {
            parent = orgDynObj.getDynamicObject("parent");
            numberFilter = new QFilter("number", "=", parent.getString("number"));
            orgDynObj = serviceHelper.queryOne("adminorgtype.adminorgtypest.number,parent", new QFilter[] {numberFilter});
        }
        serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        // Returns "" when no organisation was found; otherwise the long number is read from that
        // organisation's hbos_adminstruct row.
        if(orgDynObj == null) {
            logger.error("orgDynObj is null!!!");
            return "";
        }
        QFilter idFilter = new QFilter("adminorg.id", "=", orgDynObj.getString("id"));
        DynamicObject orgStructDynObject = serviceHelper.queryOne("longnumber", new QFilter[] {idFilter});
        return orgStructDynObject.getString("longnumber");
    }
    
 	/*
     * @param permItemId 操作对应的权限项
     * @param opName 操作名称
     */
    private void checkPermission(String permItemId, String opName) {
        // 获取当前登录人信息
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Checks the permission item against entity "haos_adminorg_query" for the current user; a
        // missing permission throws KDBizException with the standard no-permission message.
        boolean hasPerm = HRPermissionServiceHelper.hasPerm(userId, "W11R1282DJK", "haos_adminorg_query", permItemId);
        if (!hasPerm) {
            throw new KDBizException(HRBaseUtils.getNoPermMsg());
        }
    }
}
