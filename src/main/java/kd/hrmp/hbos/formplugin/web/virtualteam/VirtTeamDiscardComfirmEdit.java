/*
 * Runs the disband confirmation form for a virtual team whose id arrives as the Long custom
 * parameter "id". Before binding, it fills number, name, owning org and parent team from the base
 * and structure entities, and it rejects any disband date later than today. The confirm operation
 * receives the id as an option variable. Only after that operation succeeds does doDisable, in one
 * transaction, disable roles, work groups and cooperation relations for the team and its
 * descendants with enable code 1 or 2, then write disband history for each. The change-operation
 * picker is narrowed to a single change type.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRolesHelper;
import kd.hrmp.hbos.business.service.virtualteam.facade.VirtTeamCoopRelFacade;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟团队解散
 */
public class VirtTeamDiscardComfirmEdit extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
	/**
	 * Supplies the base, structure, history and change-event entity names used by the queries and
	 * saves below.
	 */
	protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
	private static final String DISBAND_DATE = "disbanddate";
	private static final String DONOTHING_CONFIRM = "donothing_confirm";
	private static final String DISCARD_COURSE = "discardcourse";
	private static Log logger = LogFactory.getLog(VirtTeamDiscardComfirmEdit.class);

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the disband date field is checked; every other property change passes through
		// untouched.
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			//虚拟团队撤销时校验撤销日期是否在当天以后
			case DISBAND_DATE:
				validateDisbandDate(e);
				break;
			default:
				break;
		}

	}

	private void validateDisbandDate(PropertyChangedArgs e) {
		// Only the first entry of the change set is read. A cleared value ends the check here, so
		// clearing the field further down returns at this point instead of raising the error
		// again.
		ChangeData changeData = e.getChangeSet()[0];
		if(null == changeData.getNewValue()){
			return;

		}
		Date disbanddate = (Date) changeData.getNewValue();
		// Picking tomorrow shows the error and clears the field, while today or any earlier day is
		// kept.
		boolean dayAfter = HRDateTimeUtils.dayAfter(disbanddate, new Date());
		if (dayAfter) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择今天及以前的日期",
				"VirtTeamDiscardComfirmEdit_0", "hrmp-hbos-formplugin", new Object[0]));
			this.getModel().setValue("disbanddate", null);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		beforeBindData();
	}

	private void beforeBindData() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The caller must pass the team id as a Long under "id"; the structure row is queried only
		// to supply the parent team.
		Long virtteamId = (Long) formShowParameter.getCustomParam("id");
		HRBaseServiceHelper virtteamBaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
		DynamicObject virtteamBase = virtteamBaseHelper.queryOne(virtteamId);
		
		HRBaseServiceHelper virtteamStrucHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
		DynamicObject virtteamStru = virtteamStrucHelper.queryOne("parent", new QFilter[] {new QFilter("virtteam", "=", virtteamId)});
		
		this.getModel().setValue("number", virtteamBase.get("number"));
		this.getModel().setValue("name", virtteamBase.get("name"));
		this.getModel().setValue("belongorg", virtteamBase.get("belongadminorg"));
		this.getModel().setValue("parentteam", virtteamStru.get("parent"));			
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate)  args.getSource();
		switch(operate.getOperateKey()){
			case DONOTHING_CONFIRM:
				// For the confirm operation, the team id is handed on as the string variable "id"
				// so the operation knows which team to act on.
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				Long virtteamId = (Long) formShowParameter.getCustomParam("id");
				operate.getOption().setVariableValue("id", virtteamId.toString());
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		switch (args.getOperateKey()) {
			case DONOTHING_CONFIRM:
				OperationResult operationResult = args.getOperationResult();
				// Disbanding runs only when a result exists and reports success; a missing or
				// failed result leaves the form open and nothing is disabled.
				if(operationResult != null && operationResult.isSuccess()){
					doDisable();
				}
				break;
			default:
				break;
		}
	}

	/**
	 *确认操作成功后，解散当前虚拟团队及其下级团队
	 */
	private void doDisable() {
		// All steps share one required transaction. Any exception marks it for rollback and
		// returns FALSE to the parent, while success returns TRUE. In both cases the transaction
		// is closed and the form is closed in the finally block.
		TXHandle txHandle = TX.required();
		try {
			DynamicObject virtTeam = this.getModel().getDataEntity();
			//当前被解散团队的ID
			Long virtTeamId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
			//撤销日期
			Date discarddate = virtTeam.getDate(DISBAND_DATE);
			//撤销原因
			ILocaleString discardcourse = virtTeam.getLocaleString(DISCARD_COURSE);
			// The array includes the disbanded team itself, so it and its descendants go through
			// roles, work groups, cooperation relations and history in the same pass.
			DynamicObject[] virtteamBaseDys = getAllSubordinateVirtTeam(virtTeamId);
			String appId = this.getView().getFormShowParameter().getAppId();
			//级联解散虚拟团队的虚拟团队成员和虚拟团队角色(批量虚拟团队角色禁用)
			VirtTeamRolesHelper.disableVirtteamRoles(virtteamBaseDys, virtTeamInfoModel, appId);
			// Work groups and cooperation relations take plain ids, so the primary keys are
			// collected from the same team records.
			List<Long> idList = Lists.newArrayListWithExpectedSize(virtteamBaseDys.length);
			for (DynamicObject dy : virtteamBaseDys) {
				idList.add((Long) dy.getPkValue());
			}
			//禁用工作组
			WorkGroupHelper.disableWorkGroup(idList);
			//虚拟团队被解散时同时结束虚拟团队合作关系
			VirtTeamCoopRelFacade.disable(idList, virtTeamInfoModel, appId);
			
			// History is written last and inside the transaction, so a failure here also rolls
			// back the disabling done above.
			discardAndNewvirtteamHis(virtteamBaseDys, discarddate, discardcourse);
			
			this.getView().returnDataToParent(Boolean.TRUE);
		} catch (Exception e) {
			logger.error(e);
			txHandle.markRollback();
			this.getView().returnDataToParent(Boolean.FALSE);
		} finally {
			txHandle.close();
			this.getView().close();
		}
	}

	/**
	 *获取该虚拟团队及其下所有的团队,[有效和暂存的]
	 * @param virtTeamId 被解散的虚拟团队ID
	 * @return 虚拟团队数据
	 */
	private DynamicObject[] getAllSubordinateVirtTeam(Long virtTeamId) {
		// Finds the team's structure row, then every structure row beneath it by long number. It
		// then loads those teams' base records, with all fields listed for the base entity,
		// keeping only enable codes 1 and 2.
		String selectProperties = "id,virtteam,structlongnumber";
		HRBaseServiceHelper virtteamstructHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
		QFilter virtteamFilter = new QFilter("virtteam", "=",virtTeamId);
		DynamicObject dy = virtteamstructHelper.queryOne(selectProperties, new QFilter[] {virtteamFilter});
		
		// The team itself and every descendant (its long number, then "!") are taken, so the
		// disbanded team is always part of the result.
		String structlongnumber = dy.getString("structlongnumber");
		// For long number A!B this matches A!B and A!B!C but not A!BC, because the "!" separator
		// is part of the pattern.
		QFilter slnFilter = new QFilter("structlongnumber","like", structlongnumber+"!%").or(new QFilter("structlongnumber","=",structlongnumber));
		DynamicObject[] virtteamstructDys = virtteamstructHelper.query(selectProperties, new QFilter[]{slnFilter});
		List<Long> virtTeamIds = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject virtteamstruct : virtteamstructDys) {
			// virtteam is a reference field, so the team id is read through the virtteam.id path.
			long virtteamid = virtteamstruct.getLong("virtteam.id");
			virtTeamIds.add(virtteamid);
		}

		HRBaseServiceHelper virtteamBaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
		QFilter virtteamQfilter = new QFilter("id", "in", virtTeamIds);
		QFilter enableQfilter = new QFilter("enable", "in", new String[]{"1","2"});
		String virtteamProperties = HistoryEntityUtils.getFieldsNamesString(virtTeamInfoModel.getVirtTeamBasePage());
		DynamicObject[] virtteamBaseDys = virtteamBaseHelper.query(virtteamProperties, new QFilter[] {virtteamQfilter, enableQfilter});
		return virtteamBaseDys;
	}

	/**
	 * Marks each team with the disband course and date and sets enable to '0'. Each team is paired
	 * with a new change-event record stamped with the current user and time, with "startdate"
	 * given to its history model. All pairs are then saved in one batch to the history entity.
	 */
	private void discardAndNewvirtteamHis(DynamicObject[] virtteamBaseDys, Date disbanddate, ILocaleString disbandcourse) {
		//创建历史数据管理的实体门面
		EntityHistoryFacade facade = new EntityHistoryFacade("1030", "id");
		List<HistoryObjectInfoMdoel> modifyModelList = Lists.newArrayListWithExpectedSize(10);
		for(DynamicObject dy : virtteamBaseDys) {
			dy.set(DISCARD_COURSE, disbandcourse);
			dy.set(DISBAND_DATE, disbanddate);
			dy.set("enable", '0');
			
			DynamicObject eventDyn = new DynamicObject(MetadataServiceHelper
					.getDataEntityType(virtTeamInfoModel.getVirtTeamCHGEventPage()));
			// One timestamp serves the operate, create and modify times, so all three agree within
			// each event.
			Date todayTime = new Date();
			eventDyn.set("sourceapp", "odvta");
			eventDyn.set("sourceentity", virtTeamInfoModel.getVirtTeamBasePage());
			eventDyn.set("sourcebo", dy.getPkValue());
			eventDyn.set("operatetype", "3");
			eventDyn.set("operateuser", RequestContext.get().getUserId());
			eventDyn.set("operatedate", todayTime);
			eventDyn.set("eventcls", "1");
			eventDyn.set("status", "1");
			eventDyn.set("creator", RequestContext.get().getUserId());
			eventDyn.set("modifier", RequestContext.get().getUserId());
			eventDyn.set("createtime", todayTime);
			eventDyn.set("modifytime", todayTime);
			
			HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventDyn, dy, "startdate");
			
			modifyModelList.add(model);
		}
		
		// A single batch call saves every team's history together with its event.
		facade.batchSaveAndEffectDataHis(virtTeamInfoModel.getVirtTeamHisPage(), modifyModelList);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((BasedataEdit) this.getView().getControl("changeoper")).addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		FormShowParameter formShowParameter = evt.getFormShowParameter();


		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			// Only a list picker for hbss_changeoper is filtered; any other picker opens
			// unchanged.
			switch (showParameter.getBillFormId()) {
				case "hbss_changeoper":
					changeOperBeforeF7(showParameter);
					break;
				default:
					break;
			}
		}

	}


	/**
	 * 设置变动操作-只显示变动类型编码为1060_S的数据
	 */
	private void changeOperBeforeF7(ListShowParameter showParameter) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_changetype");
		QFilter numbreFilter = new QFilter("number", "=", "1060_S");
		DynamicObject changetype = helper.queryOne(new QFilter[]{numbreFilter});
		// If no change type with that number exists, the picker is left unfiltered and shows all
		// change operations.
		if (changetype == null) {
			return ;
		}
		QFilter filter = new QFilter("changetype","=",changetype.getLong("id"));
		ArrayList<QFilter> filters = new ArrayList<>();
		filters.add(filter);
		// The list passed here holds only the change-type filter.
		showParameter.getListFilterParameter().setQFilters(filters);

	}
}
