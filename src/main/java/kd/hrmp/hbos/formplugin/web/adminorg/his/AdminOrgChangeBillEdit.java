/*
 * Drives the edit form of an administrative-org change bill. It prefills the bill from the org's
 * history when an org id arrives as a custom parameter or is picked in the form. When opened with
 * changeView it shows the bill read-only, as a side-by-side comparison where there is data. It
 * guards the submitandchange operation with validations and up to one confirmation dialog per
 * attempt. adminorgPageInfoModel is set in initialize and read by later handlers, and the custom
 * parameters orgId, changeView and billno link the forms this plugin opens back to its own load
 * path. A confirmed submit runs as beforeDoOperation, then confirmCallBack re-invoking with
 * afterconfirm, then afterDoOperation refreshing.
 */
package kd.hrmp.hbos.formplugin.web.adminorg.his;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgRefRecordService;
import kd.hrmp.hbos.business.service.his.AdminOrgViewService;
import kd.hrmp.hbos.business.service.his.HBOSOrgHistoryEntityFieldValueConverter;
import kd.hrmp.hbos.business.service.his.model.CompareViewModel;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.common.util.BooleanUtils;
import kd.hrmp.hbos.formplugin.web.adminorg.his.utils.AdminOrgBillUtils;

public class AdminOrgChangeBillEdit extends HRCoreBaseBillEdit {

    /**
     * Serves as both the operation key and the confirm-dialog callback id, so confirmCallBack can
     * recognise replies to dialogs raised for this operation.
     */
    private static final String SUBMIT_AND_CHANGE = "submitandchange";

    /**
     * Change-detail panel: hidden outside view mode and when the comparison model is empty on both
     * sides.
     */
    private static final String CHANGED_ETAIL_AP = "changedetailap";

    /**
     * 查看结果
     */
    private static final String BAR_VIEWRESULT = "bar_viewresult";
    /**
     * 查看历史
     */
    private static final String BAR_VIEWHISTORY = "bar_viewhistory";


    /**
     * The three view label keys are looked up by updateOrgChangeBillHead, which skips any label
     * the form does not contain.
     */
    private static final String ORGCHANGE_CREATETIME_VIEW = "orgchangecreatetimeview";

    private static final String ORGCHANGE_CREATOR_VIEW = "orgchangecreatorview";

    private static final String ORGCHANGE_BILLNO_VIEW = "orgchangebillnoview";
    /**
     * 是否有确认变更
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Also used as the queried field name and the date control key in
     * setTipsOfLastChangeEffectDate.
     */
    public static final String ORGCHANGE_EFFECTDATE = "effectdate";
    /**
     * 过滤除了组织基本信息修改的以外的操作类型
     */
    private static final Set<String> FILTER_CHANGEOPER_SET = Sets.newHashSet("1010_S", "1040_S",
    		"1030_S", "1070_S");


    /**
     * 组织调整页面相关配置信息
     */
    private AdminOrgPageInfoModel adminorgPageInfoModel;

    /**
     * Runs before the data and operation handlers, which read adminorgPageInfoModel and would fail
     * on a null field without this step.
     */
    @Override
    public void initialize(){
        super.initialize();
        initializeAdminOrgPageInfo();
    }

    private void initializeAdminOrgPageInfo(){
    	adminorgPageInfoModel = getAdminOrgPageInfo(); 
    }

    /**
     * Overridable hook; the base version returns a default model. afterBindData calls it again to
     * build a fresh model for the view service instead of reusing the field.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo(){
    	return new AdminOrgPageInfoModel();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Click listeners for the submit-and-effect, view-result and view-history toolbar items.
        addClickListeners(new String[]{"bar_submitandeffect"});
        addClickListeners(new String[]{BAR_VIEWRESULT});
        addClickListeners(new String[]{BAR_VIEWHISTORY});
    }
    @Override
    public void createNewData(BizDataEventArgs e){
    	super.createNewData(e);
		// openLinkedForm and openHisViewLinkedForm pass this bill's id as billno, so the opened
		// form gets the stored bill in place of a blank new one.
		Object billno = this.getView().getFormShowParameter().getCustomParam("billno");
    	if(Objects.nonNull(billno)){
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_orgchangebill");
			DynamicObject formBillDy = helper.queryOne(billno);
    		e.setDataEntity(formBillDy);
    	}
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object viewBill = this.getView().getFormShowParameter().getCustomParam("changeView");
		// 非基本信息修改的变更类型不做处理
		String operType = this.getModel().getDataEntity().getString("changeoper.number");
		// Read after createNewData may have swapped in a stored bill, so a loaded bill whose
		// change operation is in the filter set is never refilled from org history.
		if (FILTER_CHANGEOPER_SET.contains(operType)){
			return;
		}
        // 查看变更结果时不做组织的反填
    	if (Objects.nonNull(viewBill) && viewBill == Boolean.TRUE){
    		return;
    	}
        if(Objects.nonNull(orgIdObj)){
            // Parsed through toString so both the String form (openHisViewLinkedForm) and the Long
            // form (openLinkedForm) work; a non-numeric value throws NumberFormatException.
            Long orgId = Long.valueOf(orgIdObj.toString());
            initializeBill(orgId, false);
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
		Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object viewBill = this.getView().getFormShowParameter().getCustomParam("changeView");
        // Cast to String, so a non-String value under this key throws ClassCastException.
        String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("from_change_list");

		// 非基本信息修改的变更类型只读展示
		String operType = this.getModel().getDataEntity().getString("changeoper.number");
		// Filtered change types get a read-only view and skip all of the handling below, including
		// the view-history toggle.
		if (FILTER_CHANGEOPER_SET.contains(operType)){
			setPanelVisable();
		   	return;
		}
		// 处理根组织隐藏父级
		handleRootOrg();
        if(Objects.nonNull(viewBill) && viewBill == Boolean.TRUE){
            DynamicObject billDy = this.getModel().getDataEntity();
			// A null type id hides every PageBlockIdentify panel and leaves the name caption
			// unchanged, because no block matches null.
			whenOrgtypeChanged(null);
            AdminOrgViewService service = new AdminOrgViewService(getAdminOrgPageInfo());
            CompareViewModel viewModel = service.assembleViewModel(billDy);
            // With nothing to compare on either side, the form falls back to the plain read-only
            // layout instead of empty comparison panels.
            if(CollectionUtils.isEmpty(viewModel.getLeft()) && CollectionUtils.isEmpty(viewModel.getRight())){
               	setPanelVisable();
            } else {
				setComparePanel(viewModel);
            }
        } else {
        	// Edit or new mode: the comparison panel is hidden.
        	this.getView().setVisible(Boolean.FALSE, new String[]{CHANGED_ETAIL_AP});
        	// 非编辑模式,并且未传入组织
            if(!isEdit() && Objects.isNull(orgIdObj)) {
				updateOrgChangeBillHead(this.getView());
				whenOrgtypeChanged(null);
            } else {
				this.getModel().setValue("tracepeople", RequestContext.get().getUserId());
            	// The passed orgId wins over the bill's own adminorg, so a caller can point the
            	// tip query at a different org.
            	Long orgId = Objects.nonNull(orgIdObj) ? Long.valueOf(orgIdObj.toString()) : this.getModel().getDataEntity().getLong("adminorg.id");
				// 设置变更申请日期提示上一次变更生效日日期
				this.setTipsOfLastChangeEffectDate(orgId);
				// 锁定单位名称
				this.getView().setEnable(Boolean.FALSE, "companyname");
				// The change-result button is handed to BooleanUtils.andThen for hiding, with the
				// condition that the form opened in VIEW status.
				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				// 查看界面去查看变更结果不显示
				BooleanUtils.andThen(s -> this.getView().setVisible(Boolean.FALSE, new String[]{"bar_viewchangered"}),
						new Boolean[]{OperationStatus.VIEW == status});
				// 隐藏查看历史按钮
				AdminOrgBillUtils.hideControls(this.getView(), BAR_VIEWHISTORY);
            }
        }
        // fromPage must equal the literal "from_change_list"; this then swaps the view-result
        // button for the view-history button in every branch that reaches here.
        if (HRStringUtils.equals("from_change_list", fromPage)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_VIEWRESULT});
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_VIEWHISTORY});
		}
        // 经营地址回显到地图地址
		this.getView().setVisible(Boolean.FALSE, new String[]{"changeheadpanelap"});
		// A null business address becomes an empty string before it is copied to mapaddress.
		String businessAddress = Objects.toString(this.getModel().getValue("businessaddress"), "");
		this.getModel().setValue("mapaddress", businessAddress);
    }

	/**
	 * Sets both the bill status and the form status to VIEW, then shows only the blocks matching
	 * the bill's org type standard id.
	 */
	private void setPanelVisable() {
		((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
		this.getView().setVisible(Boolean.FALSE, new String[]{BAR_VIEWRESULT});
		this.getView().setVisible(Boolean.FALSE, new String[]{"bar_viewchangered"});
		this.getView().setVisible(Boolean.FALSE, new String[]{CHANGED_ETAIL_AP});
		this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanel"});
		this.getView().setStatus(OperationStatus.VIEW);
		String orgTypeId = this.getModel().getDataEntity().getString("adminorgtype.adminorgtypest.id");
		whenOrgtypeChanged(orgTypeId);
	}

	/**
	 * Rebuilds the four detail controls from the comparison model: the left pair from the model's
	 * left names and values, the right pair from its right ones.
	 */
	private void setComparePanel(CompareViewModel viewModel) {
		this.getView().setVisible(Boolean.FALSE, new String[]{BAR_VIEWRESULT});
		this.getView().setVisible(Boolean.FALSE, new String[]{"bar_viewchangered"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanel"});
		this.getView().updateControlMetadata("ldetailleftap", viewModel.createNameLeftAp(ViewPosition.LEFT).createControl());
		this.getView().updateControlMetadata("ldetailrightap", viewModel.createValueLeftAp(ViewPosition.LEFT).createControl());
		this.getView().updateControlMetadata("rdetailleftap", viewModel.createNameRightAp(ViewPosition.RIGHT).createControl());
		this.getView().updateControlMetadata("rdetailrightap", viewModel.createValueRightAp(ViewPosition.RIGHT).createControl());
		this.getView().setStatus(OperationStatus.VIEW);
	}

	/**
     * 设置起日期用来提示上一次生效变更日期
     * @param orgId 组织id
     */

    public void setTipsOfLastChangeEffectDate(Long orgId){
       	// 设置变更申请日期提示上一次变更生效日日期
        DateEdit dateControl = this.getView().getControl(ORGCHANGE_EFFECTDATE);
        if(Objects.isNull(orgId) || this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW){
            dateControl.hideTips();
            return;
        }
		QFilter orgQFilter = new QFilter("adminorg", "=", orgId);
		// Only bills with effectstatus "1" count as a previous change.
		QFilter statusQFilter = new QFilter("effectstatus", "in", Lists.newArrayList("1"));
		QFilter[] filters = new QFilter[]{orgQFilter, statusQFilter};
		Tips tips = new Tips();
        tips.setType("text");
		// Sorted by effectdate descending with a limit of 1, so the single row is the latest such
		// bill; try-with-resources closes the DataSet on every path.
		try(DataSet queryDataSet = QueryServiceHelper.queryDataSet("AdminOrgChangeBillEdit.queryLastChangeEffectDate",
				"hbos_orgchangebill", ORGCHANGE_EFFECTDATE, filters, "effectdate desc", 1)){
			// A row with a non-null date produces the tip and returns; a missing row or null date
			// falls through to the fallback.
			if(queryDataSet.hasNext()){
				Row row = queryDataSet.iterator().next();
                Date effectDate = row.getDate(ORGCHANGE_EFFECTDATE);
                // 没有生效后显示成立日期
                if (Objects.nonNull(effectDate)){
                    tips.setContent(new LocaleString(String.format(ResManager.loadKDString("上次变更生效日期：%s", "AdminOrgChangeBillEdit_5", "hrmp-hbos-formplugin"), HRDateTimeUtils.formatDate(effectDate))));
                    dateControl.addTips(tips);
                    return;
                }
			}
            // Fallback uses the establishmentdate on the current bill with the same tip text.
            Date establishmentDate = getModel().getDataEntity().getDate("establishmentdate");
            tips.setContent(new LocaleString(String.format(ResManager.loadKDString("上次变更生效日期：%s", "AdminOrgChangeBillEdit_5", "hrmp-hbos-formplugin"), HRDateTimeUtils.formatDate(establishmentDate))));
            dateControl.addTips(tips);
		}
    }

	/**
	 * Treats the org as root when either the orgId parameter or the bill's adminorg id reads
	 * "100000". The parent field's hiding is handed to BooleanUtils.andThen with that flag and an
	 * ADDNEW status check, so the same org opened in EDIT status is not in that case.
	 */
	private void handleRootOrg() {
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Long orgId = this.getModel().getDataEntity().getLong("adminorg.id");
		Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
		// 根组织新增时隐藏上级组织
		boolean isRoot = BooleanUtils.or(new Boolean[]{HRStringUtils.equals("100000", Optional.ofNullable(orgIdObj).map(obj->obj.toString()).orElse(null)),
				HRStringUtils.equals("100000",String.valueOf(orgId))});
		BooleanUtils.andThen(s -> this.getView().setVisible(Boolean.FALSE, new String[]{"parent"}), new Boolean[]{isRoot,OperationStatus.ADDNEW == status});
	}
	@Override
    public void itemClick(ItemClickEvent e){
        super.itemClick(e);
    }

    /**
     * Opens the org page read-only in a new tab. When the org has a structure row, the
     * type-specific helper sets the entity type and form id first. The later setFormId and
     * setCaption calls replace the form id and caption the helper set.
     */
    private void openHisViewLinkedForm(Object pkValue,String formId, Long orgId){
        IFormView view=getView();
        BillShowParameter parameter=new BillShowParameter();
        QFilter filter = new QFilter("adminorg", "=", orgId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject adminOrgDynObj = QueryServiceHelper.queryOne("hbos_adminstruct", "id,adminorg,adminorg.name,adminorg.adminorgtype.adminorgtypest.id,parent,isleaf,adminorg.status,adminorg.adminorgtype.name", filters);
        if(adminOrgDynObj != null){
            Long adminorglayerStdId = (Long)adminOrgDynObj.get("adminorg.adminorgtype.adminorgtypest.id");
            parameter = getSpecialFormShowParameterByOrgTypeId(parameter, adminorglayerStdId, adminOrgDynObj.getString("adminorg.adminorgtype.name"), adminOrgDynObj.getString("adminorg.name"));
        }
        parameter.setPkId(pkValue);
        parameter.setCustomParam("orgId", orgId + "");
        parameter.setCustomParam("currentObjectPKId", orgId + "");
        // The receiving page gets the bill's effect date as formatted text and the bill's numeric
        // id as billno.
        parameter.setCustomParam("effectDate", HRDateTimeUtils.format(getModel().getDataEntity().getDate("effectdate")));
        parameter.setCustomParam("billno", getModel().getDataEntity().getLong("id"));
        parameter.setCustomParam("readonlyMain", "true");
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        String type = getModel().getDataEntity().getString("adminorgtype.name");
        parameter.setCaption(type+"-"+getModel().getDataEntity().getString("adminorg.name"));
        getView().showForm(parameter);

    }

    /**
     * Marks entity type "1010" and sets the form id from the page model. The service helper then
     * may adjust the parameter by the org's type standard id through the related-page map.
     */
    private BillShowParameter getSpecialFormShowParameterByOrgTypeId(BillShowParameter formShowParameter, Long adminorglayerStdId, String type, String name){
        formShowParameter.setCustomParam("hbss_entitytype_id", "1010");
        formShowParameter.setCaption(type + " - "+ name);
        formShowParameter.setFormId(adminorgPageInfoModel.getBillEntityNumber());
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById(String.valueOf(adminorglayerStdId), formShowParameter, adminorgPageInfoModel.getRelatePageIdMap());
        return formShowParameter;
    }

    /**
     * Reopens a change-bill page with changeView TRUE and billno set to this bill, so its
     * createNewData loads this bill and its afterBindData takes the comparison branch.
     */
    private void openLinkedForm(Object pkValue,String formId, Long orgId){
        IFormView view=getView();
        BaseShowParameter parameter=new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCustomParam("orgId", orgId);
		parameter.setCustomParam("billno", getModel().getDataEntity().getLong("id"));
        parameter.setCustomParam("changeView", Boolean.TRUE);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
		parameter.setCaption(ResManager.loadKDString("查看变更结果", "AdminOrgChangeBillEdit_7", "hrmp-hbos-formplugin"));
        getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // adminOrg is read before the switch, so every case sees the current selection, possibly
        // null.
        String propertyName = e.getProperty().getName();
        DynamicObject adminOrg = (DynamicObject)getModel().getValue("adminorg");

        switch(propertyName){
			case "adminorg":
				if(Objects.nonNull(adminOrg)){
					Long orgId = adminOrg.getLong("id");
					// A newly picked org refills the whole bill from its history, then checks for
					// pending records around the effect date.
					initializeBill(orgId, false);
					tipPreChangedBillEffectedDate(adminOrg);
				}
				break;
			case ORGCHANGE_EFFECTDATE:
				// tipPreChangedBillEffectedDate returns at once when no org is chosen yet.
				tipPreChangedBillEffectedDate(adminOrg);
				break;
			case "uniformsocialcreditcode":
				// 验证统一社会信用代码是否已经存在
				AdminOrgBillUtils.validateUniformsocialcreditcode(getModel(), getView());
				break;
			case "name":
				DynamicObject type = (DynamicObject)this.getModel().getValue("adminorgtype");
				if(type != null) {
					String typestd = type.getString("adminorgtypest.id");
					// Only for org type standard ids "1010" and "1020", the name is copied into
					// companyname at row 0 while the user types it.
					if(HRStringUtils.equals(typestd, "1010") || HRStringUtils.equals(typestd, "1020")){
						this.getModel().setValue("companyname", this.getModel().getValue("name").toString(), 0);
					}
				}
				break;
			default:
				break;
		}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String key = operate.getOperateKey();

        switch(key){
			case SUBMIT_AND_CHANGE:
				// Only the first failure message is shown, and the operation is cancelled.
				List<String> validMsgList = AdminOrgBillUtils.validateBillHasChanged(this.getModel().getDataEntity(), adminorgPageInfoModel);
				// Set before validation, so the option carries the change-bill page number even on
				// runs that are cancelled.
				operate.getOption().setVariableValue("fromChangedBill", adminorgPageInfoModel.getAdminOrgchangeBillPageNumber());
				if(!CollectionUtils.isEmpty(validMsgList)){
					e.setCancel(true);
					this.getView().showTipNotification(validMsgList.get(0));
					break;
				}
				// Runs after the change check, so a bill without changes never reaches credit-code
				// validation.
				if (!AdminOrgBillUtils.validateUniformsocialcreditcode(getModel(), getView())) {
					e.setCancel(true);
					break;
				}
				// 如果是覆盖更新的操作的话直接弹窗进行操作
				handleOverrideOrgChange(e);
				break;
			default:
				break;
		}
    }

	private void handleOverrideOrgChange(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate)e.getSource();
		// Only the submit-and-change key is handled; a run carrying afterconfirm is the confirmed
		// retry and skips both checks.
		if(HRStringUtils.equals(operate.getOperateKey(), SUBMIT_AND_CHANGE)){
			RefObject<String> afterConfirm = new RefObject<>();
			if(operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)){
				return;
			}
			// The history entity type comes from the page model here, while
			// tipPreChangedBillEffectedDate uses a fixed "1010".
			String hisEntityTypeId = adminorgPageInfoModel.getHisEntityTypeId();
			// 判断是否存在生效历史
			OrgHistoryHelper helper = new OrgHistoryHelper(hisEntityTypeId, "adminorg");
			Date effectDate = getModel().getDataEntity().getDate("effectdate");
			// 组织在生效日期已禁用时先确认
            if (handleDisableHis(effectDate,e)){
                return;
            }
			if (!handleOrrideOrgChange(helper, effectDate)){
				return;
			}
			String confirmContent = String.format(ResManager.loadKDString("%s已有变更数据，确认要覆盖历史数据吗？", "AdminOrgChangeBillEdit_6", "hrmp-hbos-formplugin"),
                    HRDateTimeUtils.formatDate(effectDate));
			confirmWindows(e, confirmContent);
		}
	}

    /**
     * 判断生效日期当天是否已有变更历史
     * @param helper 组织历史帮助类
     * @param effectDate 生效日期
     * @return 是否存在
     */
	private boolean handleOrrideOrgChange(OrgHistoryHelper helper, Date effectDate) {
		// The helper supplies the org-id property name to the lambda. A match requires bsed
		// exactly equal to effectDate and datastatus "1" or "2".
		Long orgId = getModel().getDataEntity().getLong("adminorg.id");
		return helper.isExistsEntityHistoryByQFilters(idPro -> {
			QFilter effectDateFilter = new QFilter("bsed", "=", effectDate);
			QFilter orgIdFilter = new QFilter(idPro, "=", orgId);
			QFilter statusFilter = new QFilter("datastatus", "in", Lists.newArrayList("1", "2"));
			effectDateFilter.and(orgIdFilter).and(statusFilter);
			return effectDateFilter;
		});
	}

    /**
     * 生效日期时组织已禁用则弹出确认
     * @return 是否已禁用
     */
	private boolean handleDisableHis(Date effectDate, BeforeDoOperationEventArgs e) {
        // Searches the history page for a disabled ("0") record with datastatus "1" whose range
        // bsed <= effectDate < bsled. For example, a disabled record from the 1st to the 20th
        // matches an effect date of the 10th, while one ending on the 10th does not, because the
        // upper bound is strict.
        Long orgId = getModel().getDataEntity().getLong("adminorg.id");
        // 查询生效日期时的禁用记录
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(adminorgPageInfoModel.getAdminorgHisPageNumber());
        QFilter basedFilter = new QFilter("bsed", "<=", effectDate);
		QFilter bsledFilter = new QFilter("bsled", ">", effectDate);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter orgIdFilter = new QFilter("bo", "=", orgId);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        basedFilter.and(orgIdFilter).and(statusFilter).and(enableFilter).and(bsledFilter);
        DynamicObject boDy = serviceHelper.queryOriginalOne("bo", basedFilter);
        boolean exsitsDisable = Objects.nonNull(boDy);
        if (exsitsDisable) {
            String confirmContent = ResManager.loadKDString("当前组织在%s已为禁用状态，确认要进行本次变更吗？", "AdminOrgChangeBillEdit_16", "hrmp-hbos-formplugin");
			confirmWindows(e, String.format(confirmContent, HRDateTimeUtils.formatDate(effectDate)));
            return true;
        }
        return false;
    }

	private void confirmWindows(BeforeDoOperationEventArgs e, String confirmContent) {
		// The current run is cancelled in favour of the dialog. Writing afterconfirm onto this
		// cancelled run's option does not carry over; the retry gets its own option from
		// confirmCallBack.
		FormOperate operate = (FormOperate)e.getSource();
		this.getView().showConfirm(confirmContent, MessageBoxOptions.YesNo, new ConfirmCallBackListener(SUBMIT_AND_CHANGE, this));
		e.setCancel(true);
		operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer to a submit-and-change dialog retries; No leaves the operation
		// cancelled.
		if(HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), SUBMIT_AND_CHANGE) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
			 OperateOption operateOption = OperateOption.create();
			 operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			 // The retry runs beforeDoOperation again: both validations repeat, but afterconfirm
			 // makes handleOverrideOrgChange return before any dialog.
			 getView().invokeOperation(SUBMIT_AND_CHANGE, operateOption);
		}
	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        switch(e.getOperateKey()){
			case SUBMIT_AND_CHANGE:
				// After success the form goes read-only. If the reference record maps the old org
				// to a new one, orgId is replaced so the refresh binds the new org.
				if(e.getOperationResult().isSuccess()){
					this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "AdminOrgChangeBillEdit_15", "hrmp-hbos-formplugin"));
					((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
					this.getView().setStatus(OperationStatus.VIEW);
					AdminOrgRefRecordService service = new AdminOrgRefRecordService();
					Long newOrgId = service.queryNewOrgIdByOldOrgId(getModel().getDataEntity().getLong("adminorg.id"));
					if(Objects.nonNull(newOrgId)){
						this.getView().getFormShowParameter().setCustomParam("orgId", newOrgId);
					}
					this.getView().invokeOperation("refresh");
				}
				break;
			case "viewchrresult":
                // Opens the change-result view of this bill, passing the bill id and its current
                // org.
                openLinkedForm(getModel().getDataEntity().getLong("id"), adminorgPageInfoModel.getAdminOrgchangeBillPageNumber(), this.getModel().getDataEntity().getLong("adminorg.id"));
				break;
			case "vieworginfo":
                // Opens the org page with no primary key; the org is identified only through the
                // orgId parameters.
                openHisViewLinkedForm(null, adminorgPageInfoModel.getBillEntityNumber(), this.getModel().getDataEntity().getLong("adminorg.id"));
				break;
			default:
                break;
        }
    }

    //region private methods

	/**
	 * 是否已选择行政组织
	 *
	 * @return 已选择为true
	 */
    private boolean isEdit(){
        return Objects.nonNull(this.getModel().getValue("adminorg"));
    }

    /**
     * 设置面板是否可见
     */
    private void setPanelsVisible(boolean visible, String ...panels){
        // Guards a null varargs array; an empty array is passed to setVisible unchanged.
        Optional.ofNullable(panels).ifPresent(panel -> getView().setVisible(visible, panel));
    }

    /**
     * Fills the header labels from the model. A missing creator gives an empty name, and absent
     * label controls are skipped.
     */
    private void updateOrgChangeBillHead(IFormView view){
        IDataModel model = view.getModel();
        String billno = (String)model.getValue("billno");
		Label orgchangebillnoview = view.getControl(ORGCHANGE_BILLNO_VIEW);
		if (Objects.nonNull(orgchangebillnoview)){
			orgchangebillnoview.setText(billno);
		}
		DynamicObject creator = (DynamicObject)(model.getValue("creator"));
		String creatorName = "";
		if(null != creator){
			creatorName = creator.getString("name");
		}

		Label orgchangecreatorview = view.getControl(ORGCHANGE_CREATOR_VIEW);
		if (Objects.nonNull(orgchangecreatorview)){
			orgchangecreatorview.setText(creatorName);
		}
		String createTime = HRDateTimeUtils.formatDate((Date)(model.getValue("createtime")));
		Label orgchangecreatetimeview = view.getControl(ORGCHANGE_CREATETIME_VIEW);
		if(Objects.nonNull(orgchangecreatetimeview)){
			orgchangecreatetimeview.setText(createTime);
		}
    }

    private void initializeBill(Long orgId, boolean viewBill){
        if(Objects.isNull(orgId)){
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // App "odaom" builds its converter with "1070", every other app with "1010". The converter
        // writes the org's history values into the current model.
        if("odaom".equals(appId)){
            HBOSOrgHistoryEntityFieldValueConverter.getInstance("1070", "adminorg")
            .assembleHistoryDynamicObjectToDataModle(getModel(), orgId);
        } else {
            HBOSOrgHistoryEntityFieldValueConverter.getInstance("1010", "adminorg")
            .assembleHistoryDynamicObjectToDataModle(getModel(), orgId);
        }
        // Once filled, the org is locked so the prefilled values cannot drift from a different
        // org.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"adminorg"});
        // 不是查看变更，修改组织的时候，进行动态隐藏字段
        if(viewBill){
			whenOrgtypeChanged(null);
        } else {
			String orgTypeId = this.getModel().getDataEntity().getString("adminorgtype.adminorgtypest.id");
			whenOrgtypeChanged(orgTypeId);
		}

    }

    /**
     * 查询出现当前变更单生前，可能存在的变更历史
     */
    private void tipPreChangedBillEffectedDate(DynamicObject adminOrg){
        if(Objects.isNull(adminOrg)){
            return;
        }
        Date effectDate = getModel().getDataEntity().getDate("effectdate");
        if(Objects.isNull(effectDate)){
            return;
        }
		// A future effect date only triggers a warning tip and stops here; it does not clear the
		// field.
		if (effectDate.after(new Date())) {
			this.getView().showTipNotification(ResManager.loadKDString("变更生效日期不能选择未来的日期", "AdminOrgChangeBillEdit_4", "hrmp-hbos-formplugin"));
			return;
		}
        Long orgId = adminOrg.getLong("id");
        OrgHistoryHelper historyHelper = new OrgHistoryHelper("1010", "adminorg");
        // Collects datastatus "0" history records of the org that start strictly before the effect
        // date.
        Map<String, List<DynamicObject>> hisModelMap = historyHelper.getEntityHistoryDynamicObjectByQFilter(idPro ->{
            // bsed不能大于等于生效日期
            QFilter effectDateFilter = new QFilter("bsed", "<", effectDate);
            QFilter orgIdFilter = new QFilter(idPro, "=", orgId);
            QFilter statusFilter = new QFilter("datastatus", "=", "0");
            effectDateFilter.and(orgIdFilter).and(statusFilter);
            return effectDateFilter;
        });

        // Checks for a datastatus "1" or "2" record starting exactly on the effect date; without
        // one no tip is shown, even if pending records exist.
        boolean existsHistory = historyHelper.isExistsEntityHistoryByQFilters(idProp ->{
            QFilter idQFilter = new QFilter(idProp, "=", orgId);
            QFilter effectDateQFilter = new QFilter("bsed", "=", effectDate);
            QFilter statusQFilter = new QFilter("datastatus", "in",
                    Lists.newArrayList("1", "2"));
            idQFilter.and(effectDateQFilter).and(statusQFilter);
            return idQFilter;
            });
        if(!existsHistory){
            return;
        }
        if(!CollectionUtils.isEmpty(hisModelMap)){
            // Shows the earliest bsed among the pending records. For example, an effect date of
            // the 10th with a record on that day and pending records starting the 3rd and 7th
            // gives a tip with the 3rd.
            Optional<Date> earliestEffectDate = hisModelMap.entrySet().stream().map(Map.Entry::getValue)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .map(dy -> dy.getDate("bsed"))
                    .filter(Objects::nonNull)
                    .min(Comparator.comparing(Date::getTime));
            earliestEffectDate.ifPresent(date -> getView().showTipNotification(String.format(ResManager.loadKDString("当前组织已存在待生效记录，预计生效日期：%s", "AdminOrgChangeBillEdit_0", "hrmp-hbos-formplugin"), HRDateTimeUtils.formatDate(date))));
        }
    }

	private void whenOrgtypeChanged(String orgTypeId) {
		changeBaseInfoNameTextName(orgTypeId);
		// Each enum name in lower case is a panel key, shown when its id list contains orgTypeId
		// and hidden otherwise. "1040" hides FS_ORGINFOCOM and FS_ORGINFOGROUP and shows the other
		// five; null hides all seven.
		Stream.of(PageBlockIdentify.values())
				.forEachOrdered(block -> {
					if (block.matchByOrgTypeId(orgTypeId)) {
						setPanelsVisible(true, block.name().toLowerCase());
					} else {
						setPanelsVisible(false, block.name().toLowerCase());
					}
				});
	}

	/**
	 * 根据组织类型修改名称字段标题
	 *
	 * @param orgTypeId 组织类型标准id
	 */
	private void changeBaseInfoNameTextName(String orgTypeId) {
		// Empty or null ids keep the current caption. Only "1040" (resource
		// AdminOrgChangeBillEdit_3) and "1010" (AdminOrgChangeBillEdit_2) change it; other ids
		// keep the caption already set.
		if (HRStringUtils.isEmpty(orgTypeId)){
			return;
		}
		TextEdit nameTextEdit = getView().getControl("name");
		switch (orgTypeId){
			case "1040":
				nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("部门名称", "AdminOrgChangeBillEdit_3", "hrmp-hbos-formplugin")));
				break;
			case "1010":
				nameTextEdit.setCaption(new LocaleString(ResManager.loadKDString("集团名称", "AdminOrgChangeBillEdit_2", "hrmp-hbos-formplugin")));
				break;
			default:
				break;
		}
	}

	//endregion


	/**
	 * 块的标识
	 */
	enum PageBlockIdentify {

		/**
		 * 基本信息
		 */
		FS_BASEINFO("1010", "1020", "1030", "1040"),
		/**
		 * 组织归属信息
		 */
		FS_ADMINSTRUCT("1010", "1020", "1030", "1040"),

		/**
		 * 组织信息-组织定义与策略
		 */
		FS_ORGINFODEFSTRATGY("1010", "1020", "1030", "1040"),
		/**
		 * 组织信息-单位信息基本信息
		 */
		FS_ORGINFOCOM("1010", "1020"),
		/**
		 * 组织信息-部门基本信息
		 */
		FS_ORGINFODEP("1040"),
		/**
		 * 组织信息-集团基本信息
		 */
		FS_ORGINFOGROUP("1010"),

		/**
		 * 联系方式
		 */
        FS_ORGINFOCONTACT("1010", "1020", "1030", "1040");

		/**
		 * The org type standard ids for which the block's panel is visible.
		 */
		private String[] orgTypeIdArr;

		PageBlockIdentify(String ...orgTypeIdArr){
			this.orgTypeIdArr = orgTypeIdArr;
		}

		public boolean matchByOrgTypeId(String orgTypeId){
			// Exact string equality, so null or an unlisted id matches no block.
			return Arrays.stream(orgTypeIdArr).anyMatch(typId -> Objects.equals(typId, orgTypeId));
		}
	}
}
