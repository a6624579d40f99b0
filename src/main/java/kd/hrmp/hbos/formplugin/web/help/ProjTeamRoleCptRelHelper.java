/*
 * Decides, for batch delete, enable and disable of project team role collaboration relations,
 * which selected rows may be processed, and builds an export sheet that explains the result for
 * each row. checkStatus splits rows into an allowed list and a rejected list by comparing status
 * codes held as strings, plus the reporting type number "1010_S" for deletion. getHeadData and
 * getExportData must be used with the same operateType: headers get ids exportColumn0,
 * exportColumn1 and so on, in array order, and each data map fills those same ids in the same
 * order. The six common columns come first and the operation columns follow, so any change to a
 * header array needs the same change to the matching setter.
 */
package kd.hrmp.hbos.formplugin.web.help;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/**
 * @description：项目团队角色协作关系工具类
 */
public class ProjTeamRoleCptRelHelper {

	/**
	 * Field key read both from the relation row and from the project role object fetched in
	 * getExportData; the messages below treat "1" as enabled and "0" as disabled.
	 */
	public static final String COLUMN_ENABLE = "enable";
	/**
	 * Joined with a zero-based counter to form the column ids that link header objects to the keys
	 * of each data map.
	 */
	public static final String EXPORTCOLUMN_PREFIX = "exportColumn";

	/**
	 *
	 * @Description 判断选中数据是否可执行当前操作，可执行插入can集合，否则插入notCan集合
	 * @param selectedRows 选中的数据列表
	 * @param  operateType 操作类型：delete 批量删除 enable 批量启用 disable 批量禁用
	 */
	public static ArrayList<ArrayList<DynamicObject>> checkStatus(DynamicObjectCollection selectedRows, String operateType) {
		// The returned outer list always holds exactly two lists: index 0 is the rows that can be
		// processed and index 1 is the rows that cannot.
		ArrayList<DynamicObject> canList = new ArrayList<>();
		ArrayList<DynamicObject> notCanList = new ArrayList<>();
		ArrayList<ArrayList<DynamicObject>> returnList = new ArrayList<>();
		for (DynamicObject currentRow : selectedRows) {
			String currentRelationEnable = currentRow.getString(COLUMN_ENABLE);
			// An operateType other than "delete", "enable" or "disable" matches no branch, so
			// every row lands in the allowed list.
			if (HRStringUtils.equals("delete", operateType)) {
				// 若当前是隶属关系 或者 状态不是"2",不能删除
				if (!HRStringUtils.equals(currentRelationEnable, "2") || HRStringUtils.equals(currentRow.getString("reportingtype.number"), "1010_S")) {
					notCanList.add(currentRow);
					continue;
				}
			} else if (HRStringUtils.equals("enable", operateType)) {
				// For enable, both the row's own role status and its parent status must be "1",
				// and the relation itself must not already be "1".
				String projTeamRoleEnable = currentRow.getString("role.enable");
				String parentRoleEnable = currentRow.getString("parent.enable");
				// 批量启用，若当前数据已启用, 项目团队角色或者上级角色不是已启用状态,不能启用
				if (HRStringUtils.equals(currentRelationEnable, "1") || !HRStringUtils.equals(projTeamRoleEnable, "1") || !HRStringUtils.equals(parentRoleEnable, "1")) {
					notCanList.add(currentRow);
					continue;
				}
			} else if (HRStringUtils.equals("disable", operateType)) {
				//禁用时，若当前数据不是已启用状态,不能禁用
				if (!HRStringUtils.equals(currentRelationEnable, "1")) {
					notCanList.add(currentRow);
					continue;
				}
			}
			// Reached only when the branch for the operation did not reject the row.
			canList.add(currentRow);
		}
		// Allowed first, rejected second; callers index the result by this order.
		returnList.add(canList);
		returnList.add(notCanList);
		return returnList;
	}

	/**
	 * @Description 获取头部字段
	 * @param operateType 操作类型：delete 批量删除 enable 批量启用 disable 批量禁用
	 */
	public static List<HRExportHeadObject> getHeadData(String operateType) {
		List<HRExportHeadObject> headDataList = new ArrayList<>(10);
		// This default of only the common columns stays in place for an unknown operateType; a
		// null operateType makes the switch throw NullPointerException.
		String[] oprateColumn = getCommonColumns();
		switch (operateType) {
			case "delete":
				// ArrayUtils.addAll concatenates, keeping the common columns first so their
				// positions match the first six keys written by getExportData.
				oprateColumn = (String[]) ArrayUtils.addAll(getCommonColumns(), getDeleteColumns());
				break;
			case "enable":
				oprateColumn = (String[]) ArrayUtils.addAll(getCommonColumns(), getEnableColumns());
				break;
			case "disable":
				oprateColumn = (String[]) ArrayUtils.addAll(getCommonColumns(), getDisableColumns());
				break;
			default:
				break;
		}
		int index = 0;
		for (String columnString : oprateColumn) {
			HRExportHeadObject exportColumn = new HRExportHeadObject();
			// Example: "delete" gives 6 + 3 = 9 headers with ids exportColumn0 through
			// exportColumn8, and "enable" gives 6 + 5 = 11 headers, exportColumn0 through
			// exportColumn10.
			exportColumn.setColumnId(EXPORTCOLUMN_PREFIX + index++);
			exportColumn.setColumnAlias(columnString);
			headDataList.add(exportColumn);
		}
		return headDataList;
	}

	/**
	 *
	 * @Description 批量禁用导出表头
	 */
	private static String[] getDisableColumns() {
		// Three columns, filled by setDisableColumnValue from exportColumn6 onward: business
		// status, disable status and failure reason.
		return new String[]{
				ResManager.loadKDString("业务状态", "ProjTeamRoleCptRelHelper_6", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("禁用状态", "ProjTeamRoleCptRelHelper_14", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("失败原因", "ProjTeamRoleCptRelHelper_13", "hrmp-hbos-formplugin", new Object[0])
		};
	}

	/**
	 *
	 * @Description 批量启用导出表头
	 */
	private static String[] getEnableColumns() {
		// Five columns, filled by setEnableColumnValue from exportColumn6: three statuses, the
		// enable status at exportColumn9 and the reason at exportColumn10.
		return new String[]{
				ResManager.loadKDString("项目角色业务状态", "ProjTeamRoleCptRelHelper_9", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("工作角色业务状态", "ProjTeamRoleCptRelHelper_10", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("协作关系业务状态", "ProjTeamRoleCptRelHelper_11", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("启用状态", "ProjTeamRoleCptRelHelper_12", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("失败原因", "ProjTeamRoleCptRelHelper_13", "hrmp-hbos-formplugin", new Object[0])
		};
	}

	/**
	 *
	 * @Description 批量删除导出表头
	 */
	private static String[] getDeleteColumns() {
		// Three columns, filled by setDeleteColumnValue at exportColumn6 to exportColumn8.
		return new String[]{
				ResManager.loadKDString("业务状态", "ProjTeamRoleCptRelHelper_6", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("删除状态", "ProjTeamRoleCptRelHelper_7", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("失败原因", "ProjTeamRoleCptRelHelper_8", "hrmp-hbos-formplugin", new Object[0])
		};
	}

	/**
	 *
	 * @Description 批量启用、禁用、删除导出通用表头
	 */
	private static String[] getCommonColumns() {
		// Six columns that match, in order, the six values that getExportData writes before it
		// hands off to the operation-specific setter.
		return new String[]{
				ResManager.loadKDString("序号", "ProjTeamRoleCptRelHelper_0", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("角色协作类型", "ProjTeamRoleCptRelHelper_1", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("项目角色编码", "ProjTeamRoleCptRelHelper_2", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("项目角色", "ProjTeamRoleCptRelHelper_3", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("协作角色编码", "ProjTeamRoleCptRelHelper_4", "hrmp-hbos-formplugin", new Object[0]),
				ResManager.loadKDString("协作角色", "ProjTeamRoleCptRelHelper_5", "hrmp-hbos-formplugin", new Object[0])
		};
	}

	/**
	 *
	 * @Description 生成导出数据
	 * @param selectedRows 待处理数据
	 * @param operateType 操作类型：delete 批量删除 enable 批量启用 disable 批量禁用
	 * @param model 模型
	 */
	public static List<Map<String, Object>> getExportData(String operateType, DynamicObjectCollection selectedRows, ReportingRelationModel model) {
		List<Map<String, Object>> exportDataList = new ArrayList<>();
		// Row counter written as the sequence-number value, so the first exported row shows 0, the
		// second 1, and so on.
		int columns = 0;
		for (DynamicObject exportRow : selectedRows) {
			int currentColumn = 0;
			Map<String, Object> map = new HashMap<>();
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, columns);
			//角色协作类型
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, exportRow.getString("reportingtype.name"));
			// The project role is looked up by role.position.id and the model; its number and name
			// fill columns 2 and 3, and the setters also receive it.
			DynamicObject dyn = ProjTeamRoleCptRelServiceHelper.getProjTeamRoleInfo(exportRow.getLong("role.position.id"), model);
			//项目角色编码
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, dyn.getString("number"));
			//项目角色名称
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, dyn.getString("name"));
			//协作角色编码
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, exportRow.getString("parent.number"));
			//协作角色名称
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, exportRow.getString("parent.name"));

			// currentColumn is 6 at this point, so the operation columns start at exportColumn6,
			// directly after the six common headers.
			setMessageColumnValue(map, operateType, currentColumn, exportRow, dyn);

			exportDataList.add(map);
			columns++;
		}
		return exportDataList;
	}

	/**
	 *
	 * @Description 根据字段与操作类型设置相应删除、启用、禁用字段数据
	 * @param currentColumn 字段偏量
	 * @param map 映射集合
	 * @param exportRow 当前导出操作的数据
	 * @param currentProjteamRole 实体信息
	 */
	private static void setMessageColumnValue(Map<String, Object> map, String operateType,
	                                           int currentColumn, DynamicObject exportRow, DynamicObject currentProjteamRole) {
		// For an unknown operateType no message columns are written, which matches getHeadData
		// returning only the common headers.
		switch (operateType) {
			case "delete":
				setDeleteColumnValue(map, currentColumn, exportRow, currentProjteamRole);
				break;
			case "enable":
				setEnableColumnValue(map, currentColumn, exportRow, currentProjteamRole);
				break;
			case "disable":
				setDisableColumnValue(map, currentColumn, exportRow, currentProjteamRole);
				break;
			default:
				break;
		}
	}

	/**
	 *
	 * @Description 设置禁用字段
	 * @param map 导出数据
	 * @param currentColumn 当前字段偏量
	 * @param exportRow 正在操作数据
	 * @param currentProjteamRole 项目角色信息
	 */
	private static void setDisableColumnValue(Map<String, Object> map, int currentColumn, DynamicObject exportRow,
																						DynamicObject currentProjteamRole) {
		// A null status makes the switch below throw NullPointerException, because Java switches
		// on String do not accept null.
		String currentRowEnable = exportRow.getString(COLUMN_ENABLE);
		//业务状态
		map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));

		// Every status other than "1" gets "不可禁用" here, and the switch then adds only a reason.
		// Example: "2" puts the status at exportColumn6, "不可禁用" at 7 and the reason at 8; "1" puts
		// "可禁用" at 7 and null at 8.
		if (!HRStringUtils.equals("1", currentRowEnable)) {
			//禁用状态
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("不可禁用", "ProjTeamRoleCptRelHelper_15", "hrmp-hbos-formplugin", new Object[0]));
		}
		switch (currentRowEnable) {
			case "1":
				//禁用状态
				map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("可禁用", "ProjTeamRoleCptRelHelper_16", "hrmp-hbos-formplugin", new Object[0]));
				//失败原因
				map.put(EXPORTCOLUMN_PREFIX + currentColumn++, null);
				break;
			case "2":
				//失败原因
				map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("只有已启用数据才能禁用！", "ProjTeamRoleCptRelHelper_17", "hrmp-hbos-formplugin", new Object[0]));
				break;
			case "0":
				//失败原因
				map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("数据为已禁用状态", "ProjTeamRoleCptRelHelper_18", "hrmp-hbos-formplugin", new Object[0]));
				break;
			default:
				break;
		}
	}

	/**
	 *
	 * @Description 设置启用字段
	 * @param map 导出数据
	 * @param currentColumn 当前字段偏量
	 * @param exportRow 正在操作数据
	 * @param currentProjteamRole 项目角色信息
	 */
	private static void setEnableColumnValue(Map<String, Object> map, int currentColumn, DynamicObject exportRow,
																						DynamicObject currentProjteamRole) {
		String currentRowEnable = exportRow.getString(COLUMN_ENABLE);
		// The parent status is read from the relation row, while the project role status comes
		// from the object looked up in getExportData.
		String parentEnable = exportRow.getString("parent.enable");
		//项目角色业务状态
		map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(currentProjteamRole.getString(COLUMN_ENABLE)));
		//工作角色业务状态
		map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable));
		//协作关系业务状态
		map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));

		// errorMessage collects the reasons, and flag records that at least one reason applies,
		// which decides between "不可启用" and "可启用".
		StringBuilder errorMessage = new StringBuilder();
		boolean flag = false;
		// Only one reason is taken from the two role checks: a parent role whose status is not "1"
		// is reported first, and the project role is named only when the parent is "1".
		if (!HRStringUtils.equals("1", parentEnable) || !HRStringUtils.equals("1", currentProjteamRole.getString(COLUMN_ENABLE))) {
			String content = null;
			if (!HRStringUtils.equals("1", parentEnable)) {
				content = String.format(ResManager.loadKDString("不能启用【%s】业务状态为【%s】的数据", "ProjTeamRoleCptRelHelper_19", "hrmp-hbos-formplugin", new Object[0]), exportRow.getString("parent.name"), ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable));
			} else if (!HRStringUtils.equals("1", currentProjteamRole.getString(COLUMN_ENABLE))) {
				content = String.format(ResManager.loadKDString("不能启用【%s】业务状态为【%s】的数据", "ProjTeamRoleCptRelHelper_19", "hrmp-hbos-formplugin", new Object[0]), currentProjteamRole.getString("name"), ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(currentProjteamRole.getString(COLUMN_ENABLE)));
			}
			// The '/' is appended in every case so that an already-enabled reason added below is
			// separated. Example: parent "0" and relation "1" give "<parent reason>/数据为已启用状态".
			errorMessage.append(content);
			errorMessage.append('/');
			flag = true;
		}
		// This check is independent of the role checks, so one row can fail for both reasons.
		if (HRStringUtils.equals("1", currentRowEnable)) {
			errorMessage.append(ResManager.loadKDString("数据为已启用状态", "ProjTeamRoleCptRelHelper_20", "hrmp-hbos-formplugin", new Object[0]));
			flag = true;
		}
		// The three status columns take exportColumn6 to exportColumn8, so the enable status lands
		// at exportColumn9 and the reason at exportColumn10.
		if (flag) {
			//启用状态
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("不可启用", "ProjTeamRoleCptRelHelper_21", "hrmp-hbos-formplugin", new Object[0]));
			//失败原因
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, errorMessage.toString());
		} else {
			//启用状态
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, ResManager.loadKDString("可启用", "ProjTeamRoleCptRelHelper_22", "hrmp-hbos-formplugin", new Object[0]));
			//失败原因
			map.put(EXPORTCOLUMN_PREFIX + currentColumn++, null);
		}
	}

	/**
	 *
	 * @Description 设置删除字段
	 * @param map 导出数据
	 * @param column  当前字段偏量
	 * @param exportRow 正在操作数据
	 * @param currentProjteamRole 项目角色信息
	 */
	private static void setDeleteColumnValue(Map<String, Object> map, int column, DynamicObject exportRow,
																						DynamicObject currentProjteamRole) {
		String currentRowEnable = exportRow.getString(COLUMN_ENABLE);
		//业务状态
		map.put(EXPORTCOLUMN_PREFIX + column++, ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(currentRowEnable));
		// A row passes only when its status is "2" and its reporting type is not "1010_S"; this is
		// the same rule checkStatus applies to "delete".
		StringBuilder errorMessage = new StringBuilder();
		// 关系删除校验
		if (HRStringUtils.equals(exportRow.getString("reportingtype.number"), "1010_S") || !HRStringUtils.equals("2", currentRowEnable)) {
			//删除状态
			map.put(EXPORTCOLUMN_PREFIX + column++, ResManager.loadKDString("不可删除", "ProjTeamRoleCptRelHelper_23", "hrmp-hbos-formplugin", new Object[0]));
			// Several reasons can apply at once. Example: type "1010_S" with status "1" gives
			// "隶属关系不能删除/不能删除已启用数据".
			if (HRStringUtils.equals(exportRow.getString("reportingtype.number"), "1010_S")) {
				errorMessage.append(ResManager.loadKDString("隶属关系不能删除", "ProjTeamRoleCptRelHelper_24", "hrmp-hbos-formplugin", new Object[0]));
			}
			// The '/' is added only when a reason is already present, so a single reason never
			// begins with a separator.
			if (HRStringUtils.equals("1", currentRowEnable)) {
				if (errorMessage.length() > 0) {
					errorMessage.append('/');
				}
				errorMessage.append(ResManager.loadKDString("不能删除已启用数据", "ProjTeamRoleCptRelHelper_25", "hrmp-hbos-formplugin", new Object[0]));
			}
			// A status of "2" adds no reason here, so a "1010_S" row with status "2" lists only
			// the reporting-type reason.
			if (HRStringUtils.equals("0", currentRowEnable)) {
				if (errorMessage.length() > 0) {
					errorMessage.append('/');
				}
				errorMessage.append(ResManager.loadKDString("不能删除已禁用数据", "ProjTeamRoleCptRelHelper_26", "hrmp-hbos-formplugin", new Object[0]));
			}
			//失败原因
			map.put(EXPORTCOLUMN_PREFIX + column++, errorMessage.toString());
		} else {
			//删除状态
			map.put(EXPORTCOLUMN_PREFIX + column++, ResManager.loadKDString("可删除", "ProjTeamRoleCptRelHelper_27", "hrmp-hbos-formplugin", new Object[0]));
			//失败原因
			map.put(EXPORTCOLUMN_PREFIX + column++, null);
		}
	}

}
