/*
 * Edits a project-team change record. initialize stores the page-info model, whose entity numbers
 * every query here depends on. afterCreateNewData copies the team's current data into the model
 * from the "orgId" parameter and bounds the start-date picker. propertyChanged routes date,
 * name/parent and city edits to validators, which raise error notifications and sometimes clear
 * the field. beforeF7Select narrows the parent picker to the team's own tree minus its subtree,
 * and afterDoOperation reloads attachments after a successful submit-and-change.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamHistoryEntityFieldValueConverter;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamUploadServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * 项目团队变更记录编辑页面插件
 */
public class ProjTeamChangeFormEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
	/**
	 * Null until initialize runs; name validation, page setup and the parent picker all read
	 * entity numbers from it.
	 */
	private ProjectTeamPageInfoModel projectTeamPageInfoModel;

	private static final String CITY = "city";
	private static final String COUNTRY = "country";
	private static final String SUBMIT_AND_CHANGE = "submitandchange";
	private static final String BAR_CONFIRMCHANGE = "bar_confirmchange";

	private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
		this.projectTeamPageInfoModel = projectTeamPageInfoModel;
	}

	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}

	@Override
	public void initialize() {
		super.initialize();
		initProjectTeamPageInfo(getProjectTeamPageInfo());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case "establishmentdate":
				// 判断是否大于当前时间
				validateEstablishmentDate(e);
				break;
			case "disbanddate":
				// 判断是否大于成立日期
				validateDisbandDate(e);
				break;
			case "startdate":
				// 判断是否大于当前日期，并且是否大于成立日期
				validateStartDate(e);
				break;
			case "name":
				// 校验 名称唯一性
				validateProjTeamName(e);
				break;
			// Name uniqueness is scoped to the parent, so changing the parent re-runs the same
			// check against the new siblings.
			case "parent":
				// 校验 名称唯一性
				validateProjTeamName(e);
				break;
			case CITY:
				// Copies the chosen city's country into country; clearing the city leaves country
				// as it was.
				DynamicObject cityDyObj = (DynamicObject) this.getModel().getValue(CITY);
				if (cityDyObj != null) {
					Long countryId = cityDyObj.getLong("country.id");
					this.getModel().setValue(COUNTRY, countryId);
				}
				break;
			default:
				break;
		}
	}

	private void validateEstablishmentDate(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change row is read; a null new value means the field was cleared, so
		// nothing is checked.
		ChangeData changeData = changeSet[0];
		if (null == changeData.getNewValue()) {
			return;
		}
		Date establishmentDate = (Date) changeData.getNewValue();
		// 判断是否有上级项目团队，如果有需要和上级项目团队的成立日期进行校验
		DynamicObject parentDyObj = this.getModel().getDataEntity().getDynamicObject("parent");
		// Checks run in order: parent date, then the future-date check, each clearing the field
		// and returning. Only a date that passes both reaches the start and disband cross-checks,
		// which only warn.
		if (!HRObjectUtils.isEmpty(parentDyObj)) {
			Date parentEstablishmentDate = parentDyObj.getDate("establishmentdate");
			if (parentEstablishmentDate != null) {
				// Date.before compares full instants, so a value equal to the parent's
				// establishment date is accepted; only a strictly earlier one is cleared.
				boolean isTooEalier = establishmentDate.before(parentEstablishmentDate);
				if(isTooEalier) {
					String errorTip = ResManager.loadKDString("需晚于上级项目团队的成立日期，请重新填写",
							"ProjectTeamEditPlugin_7", "hrmp-hbos-formplugin", new Object[0]);
					this.getView().showErrorNotification(errorTip);
					this.getModel().setValue("establishmentdate", null);
					return;
				}
			}
		}
		 // 判断日期是否晚于当前日期
		 Date now = new Date();
		 // A date falling after now is rejected; the message shows now truncated to its date part.
		 boolean dayAfter = HRDateTimeUtils.dayAfter(establishmentDate, now);
		 if (dayAfter) {
			 this.getView().showErrorNotification(String.format(ResManager.loadKDString("成立日期不晚于{%s}，请重新选择。", "ProjTeamChangeFormEdit_0", "hrmp-hbos-formplugin", new Object[0]), HRDateTimeUtils.getTrancateDateFromDate(now)));
			 this.getModel().setValue("establishmentdate", null);
			 return;
		 }
		 // 判断 生效日期是否晚于成立日期
		 this.validateStartDate(establishmentDate);
		 // 判断 解散日期是否晚于成立日期
		 this.validateDisbandDate(establishmentDate);
	}

	// 校验生效日期不早于成立日期
	private void validateStartDate(Date establishmentDate) {
		// 生效日期
		Date startDate = this.getModel().getDataEntity().getDate("startdate");
		// Overload used after a new establishment date passes: it only notifies and keeps
		// startdate, unlike the PropertyChangedArgs version, which clears it.
		if (null == startDate) {
			return;
		}
		boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
		if (dayBefore) {
			this.getView().showErrorNotification(ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_1", "hrmp-hbos-formplugin", new Object[0]));
		}
	}

	// 校验解散日期晚于成立日期
	private void validateDisbandDate(Date establishmentDate) {
		// 解散日期
		Date disbandDate = this.getModel().getDataEntity().getDate("disbanddate");
		if (null == disbandDate) {
			return;
		}
		// When the stored disband date does not satisfy dayAfter against the establishment date,
		// the user is warned but the value is kept.
		boolean dayAfter = HRDateTimeUtils.dayAfter(disbandDate, establishmentDate);
		if (!dayAfter) {
			this.getView().showErrorNotification(ResManager.loadKDString("解散日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_2", "hrmp-hbos-formplugin", new Object[0]));
		}
	}

	// 校验生效日期小于当前日期 并且 大于 成立日期
	private void validateStartDate(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		if (null == changeData.getNewValue()) {
			return;
		}
		// 获取选中的生效日期
		Date startDate = (Date) changeData.getNewValue();
		// 获取成立日期
		Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
		// With no establishment date the method returns here, so even the future-date check is
		// skipped.
		if (null == establishmentDate) {
			return;
		}
		// 校验生效日期小于当前日期
		Date now = new Date();
		// The two checks do not return early, so a start date that is both in the future and
		// before the establishment date gets two notifications and two clears.
		boolean dayAfter = HRDateTimeUtils.dayAfter(startDate, now);
		if (dayAfter) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("生效日期不晚于【%s】，请重新选择。", "ProjectTeamEditPlugin_3", "hrmp-hbos-formplugin", new Object[0]), HRDateTimeUtils.getTrancateDateFromDate(now)));
			this.getModel().setValue("startdate", null);
		}

		boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
		if (dayBefore) {
			this.getView().showErrorNotification(ResManager.loadKDString("生效日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_1", "hrmp-hbos-formplugin", new Object[0]));
			this.getModel().setValue("startdate", null);
		}
	}

	// 校验解散日期大于成立日期
	private void validateDisbandDate(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		// Unlike the start-date check, a disband date that fails is only reported, never cleared.
		if (null == changeData.getNewValue()) {
			return;
		}
		// 获取选中的解散日期
		Date disbandDate = (Date) changeData.getNewValue();
		// 获取成立日期
		Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
		if (null == establishmentDate) {
			return;
		}
		// 校验解散日期晚于成立日期
		boolean dayAfter = HRDateTimeUtils.dayAfter(disbandDate, establishmentDate);
		if (!dayAfter) {
			this.getView().showErrorNotification(ResManager.loadKDString("解散日期需晚于成立日期，请重新选择。", "ProjTeamChangeFormEdit_2", "hrmp-hbos-formplugin", new Object[0]));
		}
	}

	/**
	 * 校验 名称唯一性
	 */
	private void validateProjTeamName(PropertyChangedArgs e) {
		// Values come from the data entity rather than the change args, so a parent edit is
		// checked against the parent just chosen. Example: teams 10 and 11 are both named "A" and
		// the current team is 10; the list becomes [11], and an error shows if 11's structure row
		// has the same parent. The check only notifies.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 获取名称
		String name = dataEntity.getString("name");
		// 上级项目团队
		Long parentId = dataEntity.getLong("parent.id");
		// 项目团队
		Long projTeamId = dataEntity.getLong("projteam.id");

		// First query: every team in the base entity with the same name.
		HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBasePageNumber());
		// 根据名称找，是否有相同名称
		DynamicObject[] idResults = hrbaseServiceHelper.query("id", new QFilter[]{new QFilter("name", "=", name)});

		if (Objects.nonNull(idResults)) {
			List<Long> projTeamIdlist = new ArrayList<>();
			// 过滤自身
			for (DynamicObject dynamicObject : idResults) {
				Long id = dynamicObject.getLong("id");
				// Drops the team being edited so its own name never counts as a duplicate.
				if (projTeamId.longValue() != id.longValue()) {
					projTeamIdlist.add(id);
				}
			}
			// 同一上级下是否存在同名项目团队
			hrbaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
			boolean exists = hrbaseServiceHelper.isExists(new QFilter[]{new QFilter("projteam", "in", projTeamIdlist),
					new QFilter("parent", "=", parentId)});
			if (exists) {
				this.getView().showErrorNotification(ResManager.loadKDString("同级项目团队“名称”已存在，请修改", "ProjTeamChangeFormEdit_3",
						"hrmp-hbos-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// orgId is the id of the team being changed; when it is missing, initializeChangePage does
		// nothing.
		Object orgIdObj = this.getView().getFormShowParameter().getCustomParam("orgId");
		this.initializeChangePage(orgIdObj);
	}

	/**
	 * 初始化变更页面
	 */
	private void initializeChangePage(Object orgIdObj) {
		if (Objects.isNull(orgIdObj)) {
			return;
		}
		// Going through toString accepts orgId as either a numeric object or a numeric string.
		Long orgId = Long.valueOf(orgIdObj.toString());
		//  根据id查询项目团队，并赋值给model
		ProjTeamHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(this.getModel(), orgId, projectTeamPageInfoModel);
		// The converter has filled fields from the team's data; setting projteam afterwards gives
		// the name check, parent picker and attachment reload the team id they read.
		this.getModel().setValue("projteam", orgId);
		// 如果没有上级项目团队，设置上级字段不可编辑
		Object value = this.getModel().getValue("parent");
		// A team with no parent gets the parent field disabled, so a top-level team cannot be
		// given a parent on this page.
		if (value == null) {
			this.getView().setEnable(false, new String[]{"parent"});
		}

		// 生效日期不能晚于当前日期
		DateEdit startDate = (DateEdit) this.getControl("startdate");
		// The upper bound is the moment the page opened.
		startDate.setMaxDate(new Date());
		// 生效日期的最小值取按创建时间倒序的第一条历史记录的生效日期
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamBaseHisNumber());
		QFilter qfilter = new QFilter("bo", "=", orgId);
		// The createtime desc ordering makes queryOne return the most recently created history row
		// for this team; its start date becomes the lower bound, so a change cannot start before
		// the latest version.
		DynamicObject oldestVirtteam = baseServiceHelper.queryOne("startdate", new QFilter[]{qfilter}, "createtime desc");
		startDate.setMinDate(oldestVirtteam.getDate("startdate"));
	}

	// 点击提交并变更后的逻辑
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Same literal as SUBMIT_AND_CHANGE; other operations and failed results are ignored.
		if ("submitandchange".equals(operateKey)) {
			OperationResult operationResult = args.getOperationResult();
			if (operationResult != null) {
				if (operationResult.isSuccess()) {
					// Clearing the dirty flag after a successful save keeps the form from treating
					// the saved data as unsaved changes.
					this.getModel().setDataChanged(false);
					long projTeamId = this.getModel().getDataEntity().getLong("projteam.id");
					//refresh attachmentpanelap data
					AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
					// Attachments are gathered under both form ids for this team and the panel
					// key, then rebound so the panel matches the saved record.
					String[] formIds = {"haos_projectteam", "odpta_projectteam"};
					List<Map<String, Object>> attachs = ProjTeamUploadServiceHelper.getAttachments(formIds, "attachmentpanelap", projTeamId);
					attachmentPanel.bindData(attachs);
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit parentEdit = this.getView().getControl("parent");
		// Without this registration, beforeF7Select would never run for the parent field.
		parentEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 基础资料选择前发生的事件
	 * 当前项目团队的上级项目团队增加过滤条件：
	 * 当前项目节点及所有下级节点不允许被选择
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		// 【上级项目团队】取【项目团队】，不允许选择当前项目团队或下级项目团队
		if (HRStringUtils.equals(fieldKey, "parent")) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// 当前项目团队
			Long projTeamId = dataEntity.getLong("projteam.id");
			HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamStructPageNumber());
			// 结构化长编码
			DynamicObject[] structLongNumberList = hrBaseServiceHelper.query("structlongnumber",
					new QFilter[]{new QFilter("projteam", "=", projTeamId)});
			if (Objects.nonNull(structLongNumberList)) {

				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				showParameter.setMultiSelect(true);
				// 设置于弹出的基础资料选择界面一致
				showParameter.setBillFormId(projectTeamPageInfoModel.getProjTeamQueryList());
				showParameter.setFormId(projectTeamPageInfoModel.getProjTeamTreeList());
				// 弹窗界面大小
				OpenStyle style = new OpenStyle();
				StyleCss cssValue = new StyleCss();
				cssValue.setWidth("900px");
				cssValue.setHeight("600px");
				style.setInlineStyleCss(cssValue);
				style.setShowType(ShowType.Modal);
				showParameter.setOpenStyle(style);

				showParameter.setLookUp(true);
				showParameter.setShowTitle(false);
				// This later call overrides the earlier setMultiSelect(true), so the picker opens
				// single-select.
				showParameter.setMultiSelect(false);

				// Example: "R!A!B" gives root "R". The first query matches "R" or "R!%", which is
				// the whole tree. The second matches "R!A!B" or "R!A!B!%", which is the team and
				// its descendants. The picker therefore lists R's tree minus B's subtree.
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				// 限定在同一根节点下，并排除当前项目团队及其下级
				for (DynamicObject dynamicObject : structLongNumberList) {
					String structLongNumber = dynamicObject.getString("structlongnumber");
					// 取根节点的长编码
					String[] structLongNumbers = HRStringUtils.split(structLongNumber, "!");
					// 与根节点同一树下的所有项目团队
					DynamicObject[] allProjTeamIds = hrBaseServiceHelper.query("projteam",
							new QFilter[]{new QFilter("structlongnumber", "=", structLongNumbers[0]).or(new QFilter("structlongnumber", "like", structLongNumbers[0] + "!%"))});
					// 下级项目团队及包含自己
					DynamicObject[] allTheLowerProjTeamIds = hrBaseServiceHelper.query("projteam",
							new QFilter[]{new QFilter("structlongnumber", "=", structLongNumber).or(new QFilter("structlongnumber", "like", structLongNumber + "!%"))});
					// 只能选同一根节点下的项目团队
					if (Objects.nonNull(allProjTeamIds)) {
						List<Long> allProjTeamIdList = new ArrayList<>(allProjTeamIds.length);
						for (DynamicObject projTeamIdObj : allProjTeamIds) {
							allProjTeamIdList.add(projTeamIdObj.getLong("projteam.id"));
						}
						// setFilter replaces the previous value, so if several structure rows
						// exist only the last row's tree is kept, while the not-in exclusions
						// below accumulate.
						listFilterParameter.setFilter(new QFilter("id", "in", allProjTeamIdList));
					}
					// 不能选自己及其下级
					if (Objects.nonNull(allTheLowerProjTeamIds)) {
						List<Long> allTheLowerProjTeamIdList = new ArrayList<>(allTheLowerProjTeamIds.length);
						for (DynamicObject projTeamIdObj : allTheLowerProjTeamIds) {
							allTheLowerProjTeamIdList.add(projTeamIdObj.getLong("projteam.id"));
						}
						listFilterParameter.getQFilters().add(new QFilter("id", "not in", allTheLowerProjTeamIdList));
					}
				}
				// Writes the adjusted filters back to the picker's show parameter.
				showParameter.setListFilterParameter(listFilterParameter);
			}
		}
	}
}
