/*
 * Checks and completes position rows in a spreadsheet batch import. It is a subclass of
 * HRBatchImportPlugin whose overridden hooks receive each row as a DynamicObject, together with
 * its sheet JSON in EntityRowData. The raw JSON is screened for incomplete job data, and lookups
 * of parent position, parent role and admin organisation are disambiguated against stored records
 * and against other rows of the same batch. Defaults for role type, simple name, parent role,
 * effective date and establishment date are filled in. validateDynamicObject then checks
 * permissions, lengths, enable codes, dates, job ranges and parent loops. Problems are reported
 * through ImportLogger against the Excel row, and the only instance state is the orgIds list
 * loaded for the current user.
 */
package kd.hrmp.hbos.formplugin.web.position.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.EntityRowData;
import kd.hr.hbp.formplugin.web.imp.HRBatchImportPlugin;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

import org.apache.commons.lang3.BooleanUtils;

/**
 * hr转入数据插件
 */
public class HRPositionBatchImportPlugin extends HRBatchImportPlugin {
    /**
     * Field key for the parent reporting role. It is filled by
     * setDynamicObjectValuesAfterPropsFilled and setParentRole, then read by validateStatus,
     * validateParentRolePermission and validateBaseDataRef.
     */
    private static final String PARENT_ROLE = "parentrole";
    private static final String ROLE_NAME = "rolename";
    /**
     * Fixed id that queryDefaultRoleType looks up in hbss_roletype when a new row has no role
     * type.
     */
    private static final String DEFAULT_ROLE_TYPE = "1020";
    private static final String EFFDT = "effdt";
    private static final String ESTABLISHMENTDATE = "establishmentdate";
    /**
     * Depth cap for isRing. A parent chain still unresolved after 20 steps counts as a loop, which
     * also bounds the recursion and the number of queries per row.
     */
    private static final int MAX_TIMES = 20;
    /**
     * Value that getSeq stores as seq for a name it cannot find. compareJobGrade and
     * compareJobLevel test for it before comparing positions.
     */
    private static final int NOTFOUND = -1;

    /**
     * The bill entity number from this model names the position entity queried by
     * getAdminOrgIdByPositionId and validateParent and used as a key by selectEntityProps and
     * updateRowdataByFileds.
     */
    @Override
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    /**
     * Organisation ids the current user may use, fetched once per plugin instance from the hbss
     * IHBSSService with the user id from RequestContext. The permission checks test membership by
     * unboxing each element and comparing it with a primitive long. ImmutableList.copyOf rejects a
     * null collection or null elements, so such a service result makes construction fail.
     */
    private List<Long> orgIds = ImmutableList.copyOf((Collection) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
            "getAllOrgListFromPermFiles", new Object[]{Long.valueOf(RequestContext.get().getUserId())}));


    /**
     * Fills defaults after the sheet values are set and before validation runs. roletype gets the
     * default only for option "new" or no option. simplename copies name when it is empty. An empty parentrole
     * is taken from the role of the parent position, and setParentRole then applies the extra
     * defaults for override options.
     */
    @Override
    public void setDynamicObjectValuesAfterPropsFilled(List<DynamicObject> rowDynamicObjectList, Integer excelLineIndex, ImportLogger importLogger, String optionCode, EntityRowData rowData) {
        // Every choice below uses rowData.getOptionCode(), not the optionCode parameter.
        // validateStatus and validateParentRolePermission act only when rowData.getEntityJson()
        // holds a parentrole entry, so they do not look at a value that is set here only on the
        // row object.
        for (DynamicObject rowDynamicObject : rowDynamicObjectList) {
            DynamicObject roleType = rowDynamicObject.getDynamicObject("roletype");
            // 角色类别
            if (roleType == null && (HRStringUtils.isEmpty(rowData.getOptionCode()) || "new".equals(rowData.getOptionCode()))) {
                rowDynamicObject.set("roletype", queryDefaultRoleType());
            }
            // 简称
            if (HRObjectUtils.isEmpty(rowDynamicObject.get("simplename"))) {
                rowDynamicObject.set("simplename", rowDynamicObject.get("name"));
            }
            // 上级行政汇报角色
            if (HRObjectUtils.isEmpty(rowDynamicObject.get(PARENT_ROLE)) && !HRObjectUtils.isEmpty(rowDynamicObject.get("parent"))) {
                // The parent's role is found in two steps: position id to role id, then role id to
                // the role object stored in parentrole.
                long positionId = rowDynamicObject.getDynamicObject("parent").getLong("id");
                Long roleId = WorkRoleServiceHelper.getRoleIdByPositionId(positionId);
                rowDynamicObject.set(PARENT_ROLE, WorkRoleServiceHelper.getRoleByRoleId(roleId));
            }
            // Runs for every row after the defaults above, so setParentRole fills only the fields
            // that are still empty.
            setParentRole(rowData, rowDynamicObject);
        }
    }

    /**
     * 根据选项设置行政汇报角色
     */
    private void setParentRole(EntityRowData rowData, DynamicObject rowDynamicObject) {
        // Only the options override and overridenew reach these fills. They read the row's current
        // work role through workrole.roletype, workrole.description and workrole.id.
        if ("override".equals(rowData.getOptionCode()) || "overridenew".equals(rowData.getOptionCode())) {
            //角色类型
            if (rowDynamicObject.get("roletype") == null) {
                rowDynamicObject.set("roletype", rowDynamicObject.get("workrole.roletype"));
            }
            //角色描述
            if (HRStringUtils.isEmpty(rowDynamicObject.getString("roledescription"))) {
                rowDynamicObject.set("roledescription", rowDynamicObject.get("workrole.description"));
            }
            //上级行政汇报角色
            if (HRObjectUtils.isEmpty(rowDynamicObject.get(PARENT_ROLE))) {
                // The parent role comes from hbss_reportingrelation rows whose role is the current
                // work role and whose enable is not "0". Because they are sorted by enabledate
                // descending, element 0 is the relation with the latest enabledate. For example,
                // two relations enabled on day 3 and day 9 give the parent of the day 9 relation.
                // With no matching relation, parentrole stays empty.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                        "hbss_reportingrelation");
                QFilter idFilter = new QFilter("role", "=", rowDynamicObject.get("workrole.id"));
                QFilter enableFilter = new QFilter("enable", "!=", "0");
                final DynamicObject[] workRoleObj =
                    serviceHelper.query("parent.id", new QFilter[] {idFilter, enableFilter},"enabledate desc");
                if (workRoleObj != null && workRoleObj.length > 0) {
                    rowDynamicObject.set(PARENT_ROLE, workRoleObj[0].get("parent"));
                }
            }
        }
    }

    /**
     * Reads the adminorg.id of one position from the entity named by getModelInfo. It returns 0
     * when no position has that id, and validateParentPositionPermission treats 0 as nothing to
     * check.
     */
    private long getAdminOrgIdByPositionId(Long positionId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getModelInfo().getBillEntityNumber());
        QFilter orgFilter = new QFilter("id", "=", positionId);
        DynamicObject adminOrg = serviceHelper.queryOne("adminorg.id", orgFilter);
        if (adminOrg != null) {
            return adminOrg.getLong("adminorg.id");
        }
        return 0L;
    }

    /**
     * Each reference is judged only when the sheet JSON in rowData has a non-empty value for it,
     * so references filled in by defaults are not checked here. The enable codes tested are "0",
     * reported as disabled, and "2", reported as not enabled; any other value passes. Every
     * problem is logged and the remaining checks still run, so one row can collect several
     * messages.
     */
    private void validateStatus(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, EntityRowData rowData) {
        Map<String, Object> entityJsonMap = rowData.getEntityJson();
        // 上级岗位判空
        DynamicObject parentPosition = rowDynamicObject.getDynamicObject("parent");
        // For the parent position only enable "0" is reported; an enable of "2" passes this check.
        if (parentPosition != null && !HRObjectUtils.isEmpty(entityJsonMap.get("parent")) && "0".equals(parentPosition.getString("enable"))) {
            String msg = String.format(
                ResManager.loadKDString("【上级岗位】{%s}已禁用；", "HRPositionBatchImportPlugin_29",
                    "hrmp-hbos-formplugin", new Object[0]), parentPosition.getString("name"));
            importLogger.log(row, msg);
        }
        // 行政汇报上级角色判空
        DynamicObject parentWorkRole = rowDynamicObject.getDynamicObject(PARENT_ROLE);
        if (parentWorkRole != null && !HRObjectUtils.isEmpty(entityJsonMap.get(PARENT_ROLE))) {
            String msg = null;
            if ("0".equals(parentWorkRole.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【行政汇报上级角色】{%s}已禁用；", "HRPositionBatchImportPlugin_0",
                        "hrmp-hbos-formplugin", new Object[0]), parentWorkRole.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(parentWorkRole.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【行政汇报上级角色】{%s}未启用；", "HRPositionBatchImportPlugin_39",
                        "hrmp-hbos-formplugin", new Object[0]), parentWorkRole.getString("name"));
                importLogger.log(row,msg);
            }
        }

        // HR业务单元判空
        validateJobHRBU(rowDynamicObject, row, importLogger, entityJsonMap);
        // 职位体系判空
        validateJobSCM(rowDynamicObject, row, importLogger, entityJsonMap);
        // 角色类别判空
        validateRoleType(rowDynamicObject, row, importLogger, entityJsonMap);
        // 职位判空
        validateJob(rowDynamicObject, row, importLogger, entityJsonMap);

        // 最高职级判空
        validateHighJobLevel(rowDynamicObject, row, importLogger, entityJsonMap);
        // 最低职级判空
        validateLowJobLevel(rowDynamicObject, row, importLogger, entityJsonMap);

        // 最高职等判空
        validateHighJobGrade(rowDynamicObject, row, importLogger, entityJsonMap);
        // 最低职等判空
        validateLowJobGrade(rowDynamicObject, row, importLogger, entityJsonMap);
    }

    /**
     * Applies the same enable test to the HR business unit: "0" logs the disabled message and "2"
     * the not-enabled message, each quoting the unit's name field.
     */
    private void validateJobHRBU(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject jobhrbuDy = rowDynamicObject.getDynamicObject("jobhrbu");
        if (jobhrbuDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("jobhrbu"))) {
            String msg = null;
            if ("0".equals(jobhrbuDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【HR业务单元】{%s}已禁用；", "HRPositionBatchImportPlugin_30",
                        "hrmp-hbos-formplugin", new Object[0]), jobhrbuDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(jobhrbuDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【HR业务单元】{%s}未启用；", "HRPositionBatchImportPlugin_48",
                        "hrmp-hbos-formplugin", new Object[0]), jobhrbuDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the job system scheme in the same way. validateJobInfo separately requires the job to
     * belong to this scheme.
     */
    private void validateJobSCM(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject jobscmDy = rowDynamicObject.getDynamicObject("jobscm");
        if (jobscmDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("jobscm"))) {
            String msg = null;
            if ("0".equals(jobscmDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【职位体系方案】{%s}已禁用；", "HRPositionBatchImportPlugin_31",
                        "hrmp-hbos-formplugin", new Object[0]), jobscmDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(jobscmDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【职位体系方案】{%s}未启用；", "HRPositionBatchImportPlugin_40",
                        "hrmp-hbos-formplugin", new Object[0]), jobscmDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the role type only when the sheet supplied one. A role type set by
     * queryDefaultRoleType or setParentRole is therefore not tested here.
     */
    private void validateRoleType(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject roletypeDy = rowDynamicObject.getDynamicObject("roletype");
        if (roletypeDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("roletype"))) {
            String msg = null;
            if ("0".equals(roletypeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【角色类别】{%s}已禁用；", "HRPositionBatchImportPlugin_32",
                        "hrmp-hbos-formplugin", new Object[0]), roletypeDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(roletypeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【角色类别】{%s}未启用；", "HRPositionBatchImportPlugin_41",
                        "hrmp-hbos-formplugin", new Object[0]), roletypeDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the job's enable code. validateJobInfo separately confirms the job against hbss_job
     * within the row's scheme.
     */
    private void validateJob(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject jobDy = rowDynamicObject.getDynamicObject("job");
        if (jobDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("job"))) {
            String msg = null;
            if ("0".equals(jobDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【职位】{%s}已禁用；", "HRPositionBatchImportPlugin_33",
                        "hrmp-hbos-formplugin", new Object[0]), jobDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(jobDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【职位】{%s}未启用；", "HRPositionBatchImportPlugin_42",
                        "hrmp-hbos-formplugin", new Object[0]), jobDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the highest job level reference. Its place within the job's range and its order
     * against the lowest level are checked in compareJobLevel.
     */
    private void validateHighJobLevel(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject highjoblevelDy = rowDynamicObject.getDynamicObject("highjoblevel");
        if (highjoblevelDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("highjoblevel"))) {
            String msg = null;
            if ("0".equals(highjoblevelDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最高职级】{%s}已禁用；", "HRPositionBatchImportPlugin_34",
                        "hrmp-hbos-formplugin", new Object[0]), highjoblevelDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(highjoblevelDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最高职级】{%s}未启用；", "HRPositionBatchImportPlugin_43",
                        "hrmp-hbos-formplugin", new Object[0]), highjoblevelDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the lowest job level reference with the same "0" and "2" codes.
     */
    private void validateLowJobLevel(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject lowjoblevelDy = rowDynamicObject.getDynamicObject("lowjoblevel");
        if (lowjoblevelDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("lowjoblevel"))) {
            String msg = null;
            if ("0".equals(lowjoblevelDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最低职级】{%s}已禁用；", "HRPositionBatchImportPlugin_35",
                        "hrmp-hbos-formplugin", new Object[0]), lowjoblevelDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(lowjoblevelDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最低职级】{%s}未启用；", "HRPositionBatchImportPlugin_44",
                        "hrmp-hbos-formplugin", new Object[0]), lowjoblevelDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the highest job grade reference. compareJobGrade later checks that it lies within the
     * job's grade range.
     */
    private void validateHighJobGrade(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject highjobgradeDy = rowDynamicObject.getDynamicObject("highjobgrade");
        if (highjobgradeDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("highjobgrade"))) {
            String msg = null;
            if ("0".equals(highjobgradeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最高职等】{%s}已禁用；", "HRPositionBatchImportPlugin_36",
                        "hrmp-hbos-formplugin", new Object[0]), highjobgradeDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(highjobgradeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最高职等】{%s}未启用；", "HRPositionBatchImportPlugin_45",
                        "hrmp-hbos-formplugin", new Object[0]), highjobgradeDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Checks the lowest job grade reference, the last enable check that validateStatus runs.
     */
    private void validateLowJobGrade(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject lowjobgradeDy = rowDynamicObject.getDynamicObject("lowjobgrade");
        if (lowjobgradeDy != null && !HRObjectUtils.isEmpty(entityJsonMap.get("lowjobgrade"))) {
            String msg = null;
            if ("0".equals(lowjobgradeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最低职等】{%s}已禁用；", "HRPositionBatchImportPlugin_37",
                        "hrmp-hbos-formplugin", new Object[0]), lowjobgradeDy.getString("name"));
                importLogger.log(row,msg);
            } else if ("2".equals(lowjobgradeDy.getString("enable"))) {
                msg = String.format(
                    ResManager.loadKDString("【最低职等】{%s}未启用；", "HRPositionBatchImportPlugin_46",
                        "hrmp-hbos-formplugin", new Object[0]), lowjobgradeDy.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * The length limits are inclusive: a name of exactly 50 characters passes and one of 51 logs.
     * The limits are 50 for name, simplename and number, 100 for rolename, and 255 for description
     * and roledescription. validateRoleName also writes to the row, because an empty rolename
     * takes the name, so this step changes the row as well as checking it.
     */
    private void validateInputLength(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger) {
        String name = rowDynamicObject.getString("name");
        if (name != null && name.length() > 50) {
            importLogger.log(row, ResManager.loadKDString("【名称】请填写小于50的字数；", "HRPositionBatchImportPlugin_49", "hrmp-hbos-formplugin", new Object[0]));
        }

        validateRoleName(rowDynamicObject, row, importLogger, name);
        validateSimplename(rowDynamicObject, row, importLogger);
        validateIndex(rowDynamicObject, row, importLogger);

        String description = rowDynamicObject.getString("description");
        if (description != null && description.length() > 255) {
            importLogger.log(row, ResManager.loadKDString("【描述】请填写小于255的字数；", "HRPositionBatchImportPlugin_6", "hrmp-hbos-formplugin", new Object[0]));
        }

        String roleDescription = rowDynamicObject.getString("roledescription");
        if (roleDescription != null && roleDescription.length() > 255) {
            importLogger.log(row, ResManager.loadKDString("【角色描述】请填写小于255的字数；", "HRPositionBatchImportPlugin_47", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * The name passed in is the one validateInputLength read. A rolename copied from it is not
     * length-checked here, so the 50-character name check is its only limit.
     */
    private void validateRoleName(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, String name) {
        // 角色名称
        String roleName = rowDynamicObject.getString(ROLE_NAME);
        if (HRStringUtils.isEmpty(roleName)) {
            rowDynamicObject.set(ROLE_NAME, name);
        } else if (roleName.length() > 100) {
            importLogger.log(row, ResManager.loadKDString("【角色名称】请填写小于100的字数；", "HRPositionBatchImportPlugin_2", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * Checks simplename and number together, each limited to 50 characters, and skips a null
     * value. setDynamicObjectValuesAfterPropsFilled copies an empty simplename from name, so a
     * long name can be logged under both fields.
     */
    private void validateSimplename(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger) {
        // 简称
        String simplename = rowDynamicObject.getString("simplename");
        if (simplename != null && simplename.length() > 50) {
            importLogger.log(row, ResManager.loadKDString("【简称】请填写小于50的字数；", "HRPositionBatchImportPlugin_3", "hrmp-hbos-formplugin", new Object[0]));
        }

        String number = rowDynamicObject.getString("number");
        if (number != null && number.length() > 50) {
            importLogger.log(row, ResManager.loadKDString("【编码】请填写小于50的字数；", "HRPositionBatchImportPlugin_4", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * The accepted range is 0 to 999, and a value that getInt cannot read logs the same range
     * message. For example, 1000 or -3 log the message, while 0 and 999 pass.
     */
    private void validateIndex(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger) {
        // 排序号
        int index = -1;
        try {
            index = rowDynamicObject.getInt("index");
        } catch (Exception e) {
            importLogger.log(row, ResManager.loadKDString("【排序号】请填写0-999之间的数字；", "HRPositionBatchImportPlugin_5", "hrmp-hbos-formplugin", new Object[0]));
        }
        if (index == 0) {
            index = 999;
        }
        if (index > 999 || index < 0) {
            importLogger.log(row, ResManager.loadKDString("【排序号】请填写0-999之间的数字；", "HRPositionBatchImportPlugin_5", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * 行政更新时 只能更新暂存状态的岗位
     *
     * @param rowDynamicObject rowDynamicObject
     * @param entityId 实体id
     * @param rowData 行数据
     * @param importLogger 日志
     */
    @Override
    protected void validateExistDynamicObject(DynamicObject rowDynamicObject, String entityId, EntityRowData rowData, ImportLogger importLogger) {
        // A null row means there is no stored record to compare, so nothing is checked.
        if (Objects.isNull(rowDynamicObject)) {
            return;
        }
        String status = rowDynamicObject.getString("status");
        // Any status other than "A" is rejected. afterCreateDynamicObjectProcess gives new rows
        // "C", so a record imported as new would be logged here if it were later updated through
        // this import.
        if (!"A".equals(status)) {
            importLogger.log(rowData.getExcelLineIndex(), ResManager.loadKDString("只能更新暂存的数据；", "HRPositionBatchImportPlugin_11", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * Runs four permission checks, each only for a reference present in the sheet JSON. Admin
     * organisation, parent position and parent role are compared with orgIds, while the HR
     * business unit is compared through the permission service. Each failure logs its own message
     * and the other checks still run.
     */
    private void validatePermission(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, EntityRowData rowData) {
        Map<String, Object> entityJsonMap = rowData.getEntityJson();

        // 行政组织
        DynamicObject adminOrg = rowDynamicObject.getDynamicObject("adminorg");
        if (adminOrg != null && !HRObjectUtils.isEmpty(entityJsonMap.get("adminorg"))) {
            long adminOrgId = adminOrg.getLong("id");
            // noneMatch on an empty orgIds is true, so a user with no organisations fails this
            // check for every admin organisation supplied.
            if (orgIds.stream().noneMatch(e -> e == adminOrgId)) {
                String msg = String.format(
                    ResManager.loadKDString("您没有行政组织【%s】的权限；", "HRPositionBatchImportPlugin_16",
                        "hrmp-hbos-formplugin", new Object[0]), adminOrg.getString("name"));
                importLogger.log(row,msg);
            }
        }

        // 上级岗位判断
        validateParentPositionPermission(rowDynamicObject, row, importLogger, entityJsonMap);

        // 行政汇报上级角色判断
        validateParentRolePermission(rowDynamicObject, row, importLogger, entityJsonMap);

        // HR业务单元判断
        validateJobHRBUPermission(rowDynamicObject, row, importLogger, entityJsonMap);
    }

    /**
     * The parent's own admin organisation decides access. For example, a parent under organisation
     * 300, when orgIds holds 100 and 200, logs the message naming the parent as name（number）. A
     * parent whose admin organisation lookup gives 0 is not checked.
     */
    private void validateParentPositionPermission(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject parentPosition = rowDynamicObject.getDynamicObject("parent");
        if (parentPosition != null && !HRObjectUtils.isEmpty(entityJsonMap.get("parent"))) {
            long parentPositionId = parentPosition.getLong("id");
            long parentAdminOrgId = getAdminOrgIdByPositionId(parentPositionId);
            if (parentAdminOrgId != 0L && orgIds.stream().noneMatch(e -> e == parentAdminOrgId)) {
                String msg = String.format(
                    ResManager.loadKDString("您没有该上级岗位【%s】的权限；", "HRPositionBatchImportPlugin_12",
                        "hrmp-hbos-formplugin", new Object[0]),
                    parentPosition.getString("name") + "（" + parentPosition.getString("number") + "）");
                importLogger.log(row, msg);
            }
        }
    }

    /**
     * The role's organisation comes from WorkRoleServiceHelper.getOrgIdByRoleId and is tested
     * against orgIds with no special case for 0, unlike the parent position check.
     */
    private void validateParentRolePermission(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject parentRole = rowDynamicObject.getDynamicObject(PARENT_ROLE);
        if (parentRole != null && !HRObjectUtils.isEmpty(entityJsonMap.get(PARENT_ROLE))) {
            long parentRoleId = parentRole.getLong("id");
            long parentAdminOrgId = WorkRoleServiceHelper.getOrgIdByRoleId(parentRoleId);
            if (orgIds.stream().noneMatch(e -> e == parentAdminOrgId)) {
                String msg = String.format(
                    ResManager.loadKDString("您没有该上级角色【%s】的权限；", "HRPositionBatchImportPlugin_13",
                        "hrmp-hbos-formplugin", new Object[0]), parentRole.getString("name"));
                importLogger.log(row,msg);
            }
        }
    }

    /**
     * Asks HRPermissionServiceHelper.getPermOrgs for the permitted organisations, using a fixed
     * code and the hbos_position entity, once for each row that supplies an HR business unit.
     * Access passes when the result grants all organisations or when its id set contains the
     * unit's id.
     */
    private void validateJobHRBUPermission(DynamicObject rowDynamicObject, Integer row, ImportLogger importLogger, Map<String, Object> entityJsonMap) {
        DynamicObject jobHrBu = rowDynamicObject.getDynamicObject("jobhrbu");
        if (jobHrBu != null && !HRObjectUtils.isEmpty(entityJsonMap.get("jobhrbu"))) {
            HasPermOrgResult permOrgs = HRPermissionServiceHelper.getPermOrgs("W11R1282DJK", "hbos_position");
            boolean hasPermission = permOrgs.hasAllOrgPerm();
            if (!hasPermission && !permOrgs.getHasPermOrgs().contains(jobHrBu.getLong("id"))) {
                String msg = String.format(
                    ResManager.loadKDString("您没有该HR业务单元【%s】的权限；", "HRPositionBatchImportPlugin_14",
                        "hrmp-hbos-formplugin", new Object[0]), jobHrBu.getString("name"));
                importLogger.log(row, msg);
            }
        }
    }

    /**
     * For option new, or no option, the created object gets status "C" and enable "2", the code
     * that the enable checks in this class report as not enabled. Whatever the option, a sheet
     * index whose text is longer than five characters is replaced by -1. For example, "123456"
     * becomes -1, a value that validateIndex reports as out of range.
     */
    @Override
    public void afterCreateDynamicObjectProcess(String entityId, DynamicObject dynamicObject, EntityRowData rowData, ImportLogger importLogger) {
        // 新增
        if (HRStringUtils.isEmpty(rowData.getOptionCode()) || "new".equals(rowData.getOptionCode())) {
            // 设置数据状态
            dynamicObject.set("status", "C");
            // 设置数据使用状态为未启用
            dynamicObject.set("enable", "2");
        }
        Map<String, Object> entityJson = rowData.getEntityJson();
        if (entityJson.get("index") != null) {
            String index = String.valueOf(entityJson.get("index"));
            // 序号过长
            if (index != null && index.length() > 5) {
                dynamicObject.set("index", -1);
            }
        }
    }

    /**
     * 查询默认角色类别-工作角色
     */
    private DynamicObject queryDefaultRoleType() {
        // Loads only the name field of the hbss_roletype entry whose id is DEFAULT_ROLE_TYPE. The
        // returned object becomes the row's roletype.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_roletype");
        QFilter idFilter = new QFilter("id", "=", DEFAULT_ROLE_TYPE);
        return serviceHelper.queryOne("name", idFilter);
    }

    @Override
    public boolean configFecthQueenDataMode() {
        return false;
    }

    /**
     * Dispatches by baseDataId to the checks for parent, parentrole and adminorg; other references
     * get no checks here. It returns true in every case, so the helpers report problems only
     * through importLogger, and validateParentPosition may also append a matching batch row to
     * dyobjs.
     */
    @Override
    public boolean validateBaseDataRef(List<DynamicObject> dyobjs, String entityId, String baseDataId, Map<String, JSONObject> basedataValues, Map<String, List<EntityRowData>> entityQueenDataMap, Integer execlRow, ImportLogger importLogger) {
        if ("parent".equals(baseDataId)) {
            validateParentPosition(dyobjs, entityId, baseDataId, basedataValues, entityQueenDataMap, execlRow, importLogger);
        }

        if (PARENT_ROLE.equals(baseDataId)) {
            validateParentRole(dyobjs, entityId, baseDataId, basedataValues, entityQueenDataMap, execlRow, importLogger);
        }

        if ("adminorg".equals(baseDataId)) {
            validateAdminOrg(dyobjs, entityId, baseDataId, basedataValues, entityQueenDataMap, execlRow, importLogger);
        }

        return true;
    }

    /**
     * Resolves the parent position from the sheet's importprop, name and number. dyobjs holds the
     * candidates passed in, and rows of the same batch found through filterEntity are appended to
     * it. In name mode, more than one candidate, or a candidate whose number differs from a
     * same-named batch row, is ambiguous and the user is asked for the number. In number mode, a
     * number that is not found but whose name exists in the batch or in hbos_position is reported
     * as a name and number mismatch. It returns false after logging and true when the parent is
     * resolved.
     */
    private boolean validateParentPosition(List<DynamicObject> dyobjs, String entityId,
        String baseDataId, Map<String, JSONObject> basedataValues,
        Map<String, List<EntityRowData>> entityQueenDataMap, Integer execlRow,
        ImportLogger importLogger) {
        JSONObject parent = basedataValues.get("parent");
        String importprop = parent.getString("importprop");
        String parentName = parent.getString("name");
        String parentNumber = parent.getString("number");
        boolean isNumber = false;
        boolean isName = false;
        boolean existNumber = false;
        boolean existName = false;
        // In name mode with one candidate, any batch row with the same name must be the only such
        // row and must share the candidate's number. For example, a candidate P01 named Sales and
        // a batch row P02 named Sales log the ask-for-number message and return false.
        if (HRStringUtils.equals(importprop, "name")) {
            if (dyobjs.size() > 1) {
                importLogger.log(execlRow,
                    ResManager.loadKDString("【上级岗位】请填写上级岗位的编码；",
                        "HRPositionBatchImportPlugin_81", "hrmp-hbos-formplugin", new Object[0]));
                return false;
            }
            isName = true;
            List<EntityRowData> parentListByName =
                filterEntity(entityQueenDataMap, entityId, "name", parentName);
            if (dyobjs.size() > 0) {
                if (parentListByName.size() > 1 || (parentListByName.size() > 0 && !HRStringUtils.equals(
                    ((DynamicObject)parentListByName.get(0).getRowDynamicObject().get(entityId)).getString("number"),
                    dyobjs.get(0).getString("number")))) {
                    importLogger.log(execlRow,
                        ResManager.loadKDString("【上级岗位】请填写上级岗位的编码；",
                            "HRPositionBatchImportPlugin_81", "hrmp-hbos-formplugin",
                            new Object[0]));
                    return false;
                }
                existName = true;
            } else {
                if (parentListByName.size() == 1) {
                    existName = true;
                    dyobjs.add(parentListByName.get(0).getRowDynamicObject()
                        .get(entityId));
                }

                if (parentListByName.size() > 1) {
                    importLogger.log(execlRow,
                        ResManager.loadKDString("【上级岗位】请填写上级岗位的编码；",
                            "HRPositionBatchImportPlugin_81", "hrmp-hbos-formplugin",
                            new Object[0]));
                    return false;
                }
            }
        }

        // Number mode never rejects a candidate that was passed in. Only when none was passed in
        // does it search the batch by number, taking a single match and rejecting several.
        if (HRStringUtils.equals(importprop, "number")) {
            isNumber = true;
            if (dyobjs.size() > 0) {
                existNumber = true;
            } else {
                List<EntityRowData> parentListByNumber =
                    this.filterEntity(entityQueenDataMap, entityId, "number", parentNumber);
                if (parentListByNumber.size() == 1) {
                    existNumber = true;
                    dyobjs.add(parentListByNumber.get(0).getRowDynamicObject()
                        .get(entityId));
                }

                if (parentListByNumber.size() > 1) {
                    importLogger.log(execlRow,
                        ResManager.loadKDString("【上级岗位】请检查上级岗位名称或编码；",
                            "HRPositionBatchImportPlugin_79", "hrmp-hbos-formplugin",
                            new Object[0]));
                    return false;
                }
            }
        }

        // When a number matched nothing but a name was given, a name found in the batch or in
        // hbos_position makes the pair inconsistent and false is returned, even after a batch
        // match has been appended to dyobjs. For example, an unknown number P09 with a name Sales
        // stored in hbos_position logs the check-name-or-number message.
        if (isNumber && !existNumber && !HRStringUtils.isEmpty(parentName)) {
            List<EntityRowData> parentListByName =
                this.filterEntity(entityQueenDataMap, entityId, "name", parentName);
            if (parentListByName.size() > 0) {
                existName = true;
                dyobjs.add(parentListByName.get(0).getRowDynamicObject()
                    .get(entityId));
            } else {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_position");
                QFilter filter = new QFilter("name", "=", parentName);
                DynamicObject[] nameList = helper.query(new QFilter[] {filter});
                if (nameList != null && nameList.length > 0) {
                    existName = true;
                }
            }
            if (existName) {
                importLogger.log(execlRow,
                    ResManager.loadKDString("【上级岗位】请检查上级岗位名称或编码；",
                        "HRPositionBatchImportPlugin_79", "hrmp-hbos-formplugin",
                        new Object[0]));
                return false;
            }
        }

        // A resolved number with a different name only logs a warning; it does not change the
        // result.
        logValidateParentInfo(dyobjs, execlRow, importLogger, parentName, isNumber, existNumber);
        // BooleanUtils.and is true only when all its arguments are. So this returns true unless
        // number mode found neither number nor name, or name mode found no name. With importprop
        // missing or set to any other value, both mode flags stay false and the result is true.
        if (!BooleanUtils.and(new boolean[] {isNumber, !existNumber, !existName}) && (!isName || existName)) {
            return true;
        } else {
            importLogger.log(execlRow,
                String.format(ResManager.loadKDString("【上级岗位】【%s】不存在，请重新填写；",
                    "HRPositionBatchImportPlugin_18", "hrmp-hbos-formplugin",
                    new Object[0]), isNumber ? parentNumber : parentName));
            return false;
        }
    }

    /**
     * Compares the first entry of dyobjs, the resolved parent, with the sheet name. For example,
     * number P01 resolving to a position named Sales while the sheet says Finance logs the
     * message. An empty sheet name is never compared.
     */
    private void logValidateParentInfo(List<DynamicObject> dyobjs, Integer execlRow, ImportLogger importLogger, String parentName, boolean isNumber, boolean existNumber) {
        if (isNumber && existNumber && !HRStringUtils.isEmpty(parentName) && !Objects.equals(dyobjs.get(0).getString("name"), parentName)) {
            importLogger.log(execlRow, ResManager.loadKDString("【上级岗位】请检查上级岗位名称或编码；", "HRPositionBatchImportPlugin_79", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * Works like validateParentPosition but only against the candidates passed in, without
     * searching the batch. In name mode, more than one candidate asks for the number and none is
     * reported as not existing. In number mode, an unknown number whose name exists in
     * hbss_workroles is reported as inconsistent, and a found number whose role name differs from
     * the sheet only logs.
     */
    private boolean validateParentRole(List<DynamicObject> dyobjs, String entityId,
        String baseDataId, Map<String, JSONObject> basedataValues,
        Map<String, List<EntityRowData>> entityQueenDataMap, Integer execlRow,
        ImportLogger importLogger) {
        JSONObject parentRole = basedataValues.get(PARENT_ROLE);
        String importprop = parentRole.getString("importprop");
        String parentRoleName = parentRole.getString("name");
        boolean isNumber = false;
        boolean isName = false;
        boolean existNumber = false;
        boolean existName = false;
        if (HRStringUtils.equals(importprop, "name")) {
            if (dyobjs.size() > 1) {
                importLogger.log(execlRow,
                    ResManager.loadKDString("【行政汇报上级角色】请填写行政汇报上级角色的编码；",
                        "HRPositionBatchImportPlugin_82", "hrmp-hbos-formplugin",
                        new Object[0]));
                return false;
            }

            isName = true;
            if (dyobjs.size() > 0) {
                existName = true;
            }
        }

        if (HRStringUtils.equals(importprop, "number")) {
            isNumber = true;
            if (dyobjs.size() > 0) {
                existNumber = true;
            }
        }

        if (isNumber && !existNumber && !HRStringUtils.isEmpty(parentRoleName)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_workroles");
            QFilter filter = new QFilter("name", "=", parentRoleName);
            DynamicObject[] nameList = helper.query(new QFilter[] {filter});
            if (nameList != null && nameList.length > 0) {
                existName = true;
                importLogger.log(execlRow, ResManager.loadKDString("【行政汇报上级角色】请检查行政汇报上级角色名称或编码；", "HRPositionBatchImportPlugin_80", "hrmp-hbos-formplugin", new Object[0]));
                return false;
            }
        }

        if (isNumber && existNumber && !HRStringUtils.isEmpty(parentRoleName) && !Objects
            .equals(dyobjs.get(0).getString("name"), parentRoleName)) {
            importLogger.log(execlRow,
                ResManager.loadKDString("【行政汇报上级角色】请检查行政汇报上级角色名称或编码；",
                    "HRPositionBatchImportPlugin_80", "hrmp-hbos-formplugin",
                    new Object[0]));
        }

        // True when name mode found a candidate or number mode found one, and also true when
        // neither mode was chosen. The not-exists message quotes the number in number mode and the
        // name otherwise.
        if ((!isNumber || existNumber || existName) && (!isName || existName)) {
            return true;
        } else {
            importLogger.log(execlRow,
                String.format(ResManager.loadKDString("【行政汇报上级角色】【%s】不存在，请重新填写；",
                    "HRPositionBatchImportPlugin_20", "hrmp-hbos-formplugin",
                    new Object[0]), isNumber ? parentRole.getString("number") : parentRoleName));
            return false;
        }
    }

    /**
     * Only name mode is checked here: two or more admin organisations with the same name are
     * ambiguous, and the user is asked for the code. Number mode and a single or empty match pass.
     * logAdminOrg holds the message for an empty match.
     */
    private boolean validateAdminOrg(List<DynamicObject> dyobjs, String entityId,
        String baseDataId, Map<String, JSONObject> basedataValues,
        Map<String, List<EntityRowData>> entityQueenDataMap, Integer execlRow,
        ImportLogger importLogger) {
        JSONObject parentRole = basedataValues.get("adminorg");
        String importprop = parentRole.getString("importprop");
        if (HRStringUtils.equals(importprop, "name") && dyobjs.size() > 1) {
            importLogger.log(execlRow, ResManager.loadKDString("【行政组织】请填写行政组织的编码；", "HRPositionBatchImportPlugin_83", "hrmp-hbos-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns the batch rows of entityId whose filterStr field equals baseValue after both are
     * trimmed. Empty values never match, so an empty sheet name or number gives an empty list. For
     * example, a baseValue of " P01 " matches a row numbered "P01". entityQueenDataMap must hold a
     * list for entityId.
     */
    private List<EntityRowData> filterEntity(
        Map<String, List<EntityRowData>> entityQueenDataMap, String entityId, String filterStr,
        String baseValue) {
        return entityQueenDataMap.get(entityId).stream().filter(e -> {
            String value = ((DynamicObject)e.getRowDynamicObject().get(entityId)).getString(filterStr);
            return !HRStringUtils.isEmpty(value) && !HRStringUtils.isEmpty(baseValue)
                ? baseValue.trim().equals(value.trim()) : false;
        }).collect(Collectors.toList());
    }

    /**
     * Runs the checks for each row in a fixed order. Some steps write as well as check:
     * validateInputLength may fill rolename, validateEstablishmentDate may set effdt,
     * establishmentdate and company, and compareJobGrade and compareJobLevel may replace the grade
     * and level references with ids. An early return inside one step does not stop the steps after
     * it.
     */
    @Override
    protected void validateDynamicObject(List<DynamicObject> rowDynamicObjectList, String entityId, Integer rowIndex, ImportLogger importLogger, String optionCode, EntityRowData rowData) {
        for (DynamicObject rowDynamicObject : rowDynamicObjectList) {
            // 权限判断
            validatePermission(rowDynamicObject, rowIndex, importLogger, rowData);
            // 输入项长度
            validateInputLength(rowDynamicObject, rowIndex, importLogger);
            // 状态判空（禁用、未启用）
            validateStatus(rowDynamicObject, rowIndex, importLogger, rowData);
            // 设立日期
            validateEstablishmentDate(rowDynamicObject, rowIndex, importLogger);
            // 职位、职位体系、HR业务单元、职级、职等
            validateJobInfo(rowDynamicObject, rowIndex, importLogger, rowData);
            // 上级岗位不能为本身且上级岗位不存在回路
            validateParent(rowDynamicObject, rowIndex, importLogger, rowData);

        }
    }

    /**
     * A parent equal to the row's own id logs the self-parent message. Otherwise, for a row with a
     * non-zero id, the stored parent chain above the chosen parent is walked with isRing. A row
     * with id 0 skips the walk.
     */
    private void validateParent(DynamicObject rowDynamicObject, Integer rowIndex, ImportLogger importLogger, EntityRowData rowData) {
        DynamicObject parent = (DynamicObject)rowDynamicObject.get("parent");
        if (Objects.isNull(parent)) {
            return;
        }
        Long parentId = parent.getLong("id");
        Long positionId = rowDynamicObject.getLong("id");

        if (parentId.equals(positionId)) {
            importLogger.log(rowIndex,
                ResManager.loadKDString("不能将当前岗位设置为【上级岗位】，请重新填写；",
                    "HRPositionBatchImportPlugin_50", "hrmp-hbos-formplugin",
                    new Object[0]));
            return;
        } else if (!positionId.equals(0L)){
            // isRing runs one query per ancestor against the position entity, so a deep hierarchy
            // costs up to MAX_TIMES queries per row.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(getModelInfo().getBillEntityNumber());
            int times = 0;
            boolean ring = isRing(helper, positionId, parentId, times);
            if (ring) {
                String parentName = parent.getString("name");
                String msg = String.format(
                    ResManager.loadKDString("岗位【%s】是当前的下级，不能作为当前岗位的上级岗位，请重新填写；", "HRPositionBatchImportPlugin_51",
                        "hrmp-hbos-formplugin", new Object[0]),
                    parentName);
                importLogger.log(rowIndex, msg);
                return;
            }
        }
    }

    // 沿上级链向上查找，遇到当前岗位或达到最大层级时视为回路
    private boolean isRing(HRBaseServiceHelper helper, Long positionId, Long parentId, int times) {
        // Example walk: a position 5 given parent 7, where 7's parent is 9 and 9's parent is 5. At
        // times 0, 5 differs from 7 and the query yields 9. At times 1, the query on 9 yields 5.
        // At times 2, the ids are equal and the result is true.
        if (positionId.equals(parentId) || times == MAX_TIMES) {
            return true;
        }
        // queryOne loads the position parentId and reads its own parent. A missing position or an
        // empty parent ends the chain as 0, which gives false.
        DynamicObject parentPosition = helper.queryOne("parent.id", parentId);
        if (parentPosition != null && parentPosition.get("parent") != null) {
            parentId = parentPosition.getLong("parent.id");
        } else {
            parentId = 0L;
        }
        if (parentId == 0) {
            return false;
        } else {
            return isRing(helper, positionId, parentId, times + 1);
        }
    }

    /**
     * Reads each job-related value from the sheet JSON and each resolved reference from the row.
     * It first checks that the job belongs to the scheme, then that the high and low grades and
     * levels lie within the range stored on the job and are in order. The grade and level checks
     * need the HR business unit, scheme and job to be present both in the sheet and on the row.
     */
    private void validateJobInfo(DynamicObject rowDynamicObject, Integer rowIndex, ImportLogger importLogger, EntityRowData rowData) {
        JSONObject entityJson = (JSONObject) rowData.getEntityJson();
        JSONObject jobhrbuJson = Optional.ofNullable(entityJson.getJSONObject("jobhrbu")).orElseGet(() -> new JSONObject());
        // Each value is read under the key named by its own importprop. For example, jobhrbu
        // {"importprop":"number","number":"BU01"} yields "BU01". A column absent from the sheet
        // becomes an empty JSONObject, whose lookup yields null and counts as empty.
        String jobhrbu = jobhrbuJson.getString(jobhrbuJson.getString("importprop"));
        JSONObject jobscmJson = Optional.ofNullable(entityJson.getJSONObject("jobscm")).orElseGet(() -> new JSONObject());
        String jobscm = jobscmJson.getString(jobscmJson.getString("importprop"));
        JSONObject jobJson = Optional.ofNullable(entityJson.getJSONObject("job")).orElseGet(() -> new JSONObject());
        String job = jobJson.getString(jobJson.getString("importprop"));
        JSONObject lowjobgradeJson = Optional.ofNullable(entityJson.getJSONObject("lowjobgrade"))
            .orElseGet(() -> new JSONObject());
        String lowjobgrade = lowjobgradeJson.getString(lowjobgradeJson.getString("importprop"));
        JSONObject highjobgradeJson = Optional.ofNullable(entityJson.getJSONObject("highjobgrade"))
            .orElseGet(() -> new JSONObject());
        String highjobgrade = highjobgradeJson.getString(highjobgradeJson.getString("importprop"));
        JSONObject lowjoblevelJson = Optional.ofNullable(entityJson.getJSONObject("lowjoblevel"))
            .orElseGet(() -> new JSONObject());
        String lowjoblevel = lowjoblevelJson.getString(lowjoblevelJson.getString("importprop"));
        JSONObject highjoblevelJson = Optional.ofNullable(entityJson.getJSONObject("highjoblevel"))
            .orElseGet(() -> new JSONObject());
        String highjoblevel = highjoblevelJson.getString(highjoblevelJson.getString("importprop"));
        DynamicObject jobhrbuObj = rowDynamicObject.getDynamicObject("jobhrbu");
        DynamicObject jobscmObj = rowDynamicObject.getDynamicObject("jobscm");
        DynamicObject jobObj = rowDynamicObject.getDynamicObject("job");
        final String id = "id";
        // A job without an HR business unit or scheme ends the method here, so neither the scheme
        // check nor the grade and level checks run. checkJobInfo reports that combination
        // separately.
        if (HRStringUtils.isNotEmpty(job) && Objects.nonNull(jobObj)) {
            if (HRStringUtils.isEmpty(jobhrbu) || HRStringUtils.isEmpty(jobscm) || Objects.isNull(jobhrbuObj) || Objects
                .isNull(jobscmObj)) {
                return;
            }
            if (jobObj.getBoolean("enable")) {


                // Confirms that the job id exists with enable "1" inside the row's scheme. An
                // empty result logs a message naming the scheme and ends the method, which skips
                // the grade and level checks.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_job");
                // 过滤项有效的数据
                QFilter qFilter = new QFilter(id, "=", jobObj.getLong(id)).and("enable", "=", "1")
                        .and("jobscm","=" , jobscmObj.getLong(id));
                DynamicObject[] dynObjArray =
                        serviceHelper.query("id", new QFilter[]{qFilter});
                if (dynObjArray == null || dynObjArray.length == 0) {
                    String msg = String.format(
                            ResManager.loadKDString("请填写职位体系方案【%s】下的职位；", "HRPositionBatchImportPlugin_55",
                                    "hrmp-hbos-formplugin", new Object[0]), jobscmObj.getString("name"));
                    importLogger.log(rowIndex,msg);
                    return;
                }

            }

        }

        // 职等、职级校验
        if (BooleanUtils.and(new boolean[] {HRStringUtils.isNotEmpty(jobhrbu), Objects.nonNull(jobhrbuObj), HRStringUtils.isNotEmpty(jobscm), Objects.nonNull(jobscmObj), HRStringUtils.isNotEmpty(job), Objects.nonNull(jobObj)})
                ) {
            HRBaseServiceHelper jobServiceHelper = new HRBaseServiceHelper("hbss_job");
            // The ranges come from the stored job's lowjobgrade, highjobgrade, lowjoblevel and
            // highjoblevel, so the job is read again from hbss_job by id.
            DynamicObject jobObjFrmdb = jobServiceHelper.queryOne(jobObj.getLong("id"));

            if (HRStringUtils.isNotEmpty(lowjobgrade) && HRStringUtils.isNotEmpty(highjobgrade)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_jobgrade");
                // 根据最高最低职等找出在范围内的职等;
                // 根据新增和批量更新时填写的职等顺序来分析职等顺序是否填写正确（即现有的最高职等是否在拟填写的职等之下，对应最低也同理）
                String lowGradeId = jobObjFrmdb.getString("lowjobgrade.id");
                String highGradeId = jobObjFrmdb.getString("highjobgrade.id");

                // A job missing either end of its grade range logs the missing-range message, and
                // the level check below still runs.
                if (HRStringUtils.isEmpty(lowGradeId) || HRStringUtils.isEmpty(highGradeId)) {
                    // 【职位】{%s}未设置职等范围；
                    String msg = String.format(
                            ResManager.loadKDString("【职位】{%s}未设置职等范围；", "HRPositionBatchImportPlugin_58",
                                    "hrmp-hbos-formplugin", new Object[0]), jobObj.getString("name"));
                    importLogger.log(rowIndex,msg);
                } else {
                    // The range filter comes from the hjms IHJMSService call
                    // getJobPropRangeQFilter, given the high id, the low id and the kind. The
                    // enable "1" condition is added to it before the query.
                    QFilter qFilter =
                            (QFilter) HRMServiceHelper.invokeODCService("hjms", "IHJMSService", "getJobPropRangeQFilter",
                                    new Object[] {highGradeId, lowGradeId, "jobgrade"});
                    // 过滤项有效的数据
                    qFilter.and("enable", "=", "1");
                    DynamicObject[] dynObjArray =
                            serviceHelper.query("id,name,number,jobgradescm,enable", new QFilter[] {qFilter});
                    if (dynObjArray == null || dynObjArray.length == 0) {
                        importLogger.log(rowIndex,
                                ResManager.loadKDString("【职等方案】不可用；", "HRPositionBatchImportPlugin_59",
                                        "hrmp-hbos-formplugin", new Object[0]));
                    } else {
                        // 校验职等方案
                        DynamicObject jobgradescm = dynObjArray[0].getDynamicObject("jobgradescm");
                        if (!jobgradescm.getBoolean("enable")) {

                            String msg = String.format(ResManager.loadKDString("【最高职等】、【最低职等】所属方案已禁用；", "HRPositionBatchImportPlugin_72",
                                    "hrmp-hbos-formplugin", new Object[0]), highjobgrade);
                            importLogger.log(rowIndex,msg);
                        } else {
                            compareJobGrade(highjobgrade, lowjobgrade, dynObjArray, importLogger, rowIndex, rowDynamicObject, jobObj);
                        }
                    }
                }
            }

            // The level checks mirror the grade checks but end the method at each failure. Since
            // this is the last block, that makes no difference to which messages a row can
            // receive.
            if (HRStringUtils.isNotEmpty(lowjoblevel) && HRStringUtils.isNotEmpty(highjoblevel)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_joblevel");
                // 根据最高最低职级找出在范围内的职级;
                String lowGradeId = jobObjFrmdb.getString("lowjoblevel.id");
                String highGradeId = jobObjFrmdb.getString("highjoblevel.id");
                if (HRStringUtils.isEmpty(lowGradeId) || HRStringUtils.isEmpty(highGradeId)) {
                    // 【职位】{%s}未设置职级范围；
                    String msg = String.format(
                            ResManager.loadKDString("【职位】{%s}未设置职级范围；", "HRPositionBatchImportPlugin_61",
                                    "hrmp-hbos-formplugin", new Object[0]), jobObj.getString("name"));
                    importLogger.log(rowIndex,msg);
                    return;
                }

                QFilter qFilter =
                    (QFilter)HRMServiceHelper.invokeODCService("hjms", "IHJMSService", "getJobPropRangeQFilter",
                        new Object[]{highGradeId, lowGradeId, "joblevel"});
                // 过滤项有效的数据
                qFilter.and("enable", "=", "1");
                DynamicObject[] dynObjArray =
                    serviceHelper.query("id,name,number,joblevelscm,enable", new QFilter[]{qFilter});
                if (dynObjArray == null || dynObjArray.length == 0) {
                    importLogger.log(rowIndex,
                        ResManager.loadKDString("【职级方案】不可用；", "HRPositionBatchImportPlugin_62",
                            "hrmp-hbos-formplugin", new Object[0]));
                    return;
                }
                // 校验职级方案
                DynamicObject jobgradescm = dynObjArray[0].getDynamicObject("joblevelscm");
                if (!jobgradescm.getBoolean("enable")) {

                    importLogger.log(rowIndex, ResManager.loadKDString("【最高职级】、【最低职级】所属方案已禁用；", "HRPositionBatchImportPlugin_73",
                            "hrmp-hbos-formplugin", new Object[0]));
                    return;
                }
                compareJobLevel(highjoblevel, lowjoblevel, dynObjArray, importLogger, rowIndex, rowDynamicObject, jobObj);
            }
        }
    }

    /**
     * Finds both sheet values in the range results with getSeq and compares their array positions;
     * the high value must sit at the same position as the low value or a later one. For example,
     * with results [G1, G2, G3], high G3 at 2 and low G1 at 0 pass, while high G1 and low G3 log
     * the order message. On success with both enabled, the row's highjobgrade and lowjobgrade are
     * set to the matched ids. A value outside the range logs a message naming the job.
     */
    private boolean compareJobGrade(String highName, String lowName,
                                    DynamicObject[] dynObjArray, ImportLogger importLogger, Integer rowIndex,
                                    DynamicObject rowDynamicObject, DynamicObject jobObj) {
        Map<String, Object> highResult = getSeq(highName, dynObjArray);
        Integer highSeq = (Integer) highResult.get("seq");
        Map<String, Object> lowResult = getSeq(lowName, dynObjArray);
        Integer lowSeq = (Integer) lowResult.get("seq");
        boolean result = false;
        if (!highSeq.equals(NOTFOUND) && !lowSeq.equals(NOTFOUND)) {
            if (highSeq < lowSeq) {
                importLogger.log(rowIndex, ResManager.loadKDString("请检查【职等】顺序是否填写正确；", "HRPositionBatchImportPlugin_64",
                        "hrmp-hbos-formplugin", new Object[0]));

                result = false;
            } else if (highSeq >= lowSeq) {
                DynamicObject highDynObj = (DynamicObject)highResult.get("object");
                DynamicObject lowDynObj = (DynamicObject)lowResult.get("object");
                if (highDynObj.getBoolean("enable") && lowDynObj.getBoolean("enable")) {
                    rowDynamicObject.set("highjobgrade", highDynObj.getLong("id"));
                    rowDynamicObject.set("lowjobgrade", lowDynObj.getLong("id"));
                    result = true;
                } else {
                    if (!highDynObj.getBoolean("enable")) {
                        importLogger.log(rowIndex, ResManager.loadKDString("【最高职等】未启用；", "HRPositionBatchImportPlugin_76", "hrmp-hbos-formplugin", new Object[0]));
                    }
                    if(!lowDynObj.getBoolean("enable")) {
                        importLogger.log(rowIndex, ResManager.loadKDString("【最低职等】未启用；", "HRPositionBatchImportPlugin_77", "hrmp-hbos-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // 请填写职位【%s】范围内的职等信息；
            String msg = String.format(
                    ResManager.loadKDString("请填写职位{%s}范围内的职等信息；", "HRPositionBatchImportPlugin_63",
                            "hrmp-hbos-formplugin", new Object[0]), jobObj.getString("name"));
            importLogger.log(rowIndex,msg);
            result = false;
        }

        return result;
    }

    /**
     * Uses the same procedure for levels and writes highjoblevel and lowjoblevel. For example,
     * high L2 and low L2 both sit at position 1 and pass, because equal positions are allowed, so
     * a single-level range works.
     */
    private boolean compareJobLevel(String highName, String lowName,
                                    DynamicObject[] dynObjArray, ImportLogger importLogger, Integer rowIndex,
                                    DynamicObject rowDynamicObject, DynamicObject jobObj) {
        Map<String, Object> highResult = getSeq(highName, dynObjArray);
        Integer highSeq = (Integer)highResult.get("seq");
        Map<String, Object> lowResult = getSeq(lowName, dynObjArray);
        Integer lowSeq = (Integer)lowResult.get("seq");
        boolean result = false;
        if (!highSeq.equals(NOTFOUND) && !lowSeq.equals(NOTFOUND)) {

            if (highSeq < lowSeq) {
                importLogger.log(rowIndex, ResManager.loadKDString("请检查【职级】顺序是否填写正确；", "HRPositionBatchImportPlugin_66",
                        "hrmp-hbos-formplugin", new Object[0]));
            } else if (highSeq >= lowSeq) {
                DynamicObject highDynObj = (DynamicObject)highResult.get("object");
                DynamicObject lowDynObj = (DynamicObject)lowResult.get("object");
                if (highDynObj.getBoolean("enable") && lowDynObj.getBoolean("enable")) {
                    rowDynamicObject.set("highjoblevel", highDynObj.getLong("id"));
                    rowDynamicObject.set("lowjoblevel", lowDynObj.getLong("id"));
                    result = true;
                } else {
                    if (!highDynObj.getBoolean("enable")) {
                        importLogger.log(rowIndex, ResManager.loadKDString("【最高职级】未启用；", "HRPositionBatchImportPlugin_74",
                                "hrmp-hbos-formplugin", new Object[0]));
                    }
                    if (!lowDynObj.getBoolean("enable"))
                        importLogger.log(rowIndex, ResManager.loadKDString("【最低职级】未启用；", "HRPositionBatchImportPlugin_75",
                                "hrmp-hbos-formplugin", new Object[0]));
                }
            }
        } else {
            // 请填写职位【%s】范围内的职级信息；
            String msg = String.format(
                ResManager.loadKDString("请填写职位{%s}范围内的职级信息；", "HRPositionBatchImportPlugin_65",
                    "hrmp-hbos-formplugin", new Object[0]), jobObj.getString("name"));
            importLogger.log(rowIndex,msg);
        }


        return result;
    }

    /**
     * Returns the zero-based position of the first entry whose name or number equals the value exactly,
     * together with that entry. A missing name gives seq -1 (NOTFOUND) and a null object. Because
     * the position is the array index, the high/low ordering checks that use it rely on the order
     * the range query returns its rows in.
     */
    private Map<String, Object> getSeq(String name, DynamicObject[] dynObjArray) {
        Map<String, Object> result = new HashMap(3);

        for(int i = 0; i < dynObjArray.length; ++i) {
            DynamicObject jobgrade = dynObjArray[i];
            if (HRStringUtils.equals(jobgrade.getString("name"), name) || HRStringUtils.equals(jobgrade.getString("number"), name)) {
                result.put("seq", i);
                result.put("object", jobgrade);
                return result;
            }
        }

        // Callers compare seq with NOTFOUND before they read object, which is null here.
        result.put("seq", -1);
        result.put("object", null);
        return result;
    }

    /**
     * Walks up the parent references until one has an establishment date. With no parent it falls
     * back to the admin organisation's date, or to null. For example, a row whose parent has no
     * date but whose grandparent has one gets the grandparent's date. Each step reads parent and
     * adminorg from the parent object it has reached.
     */
    private Date getParentEstablishmentdate(DynamicObject rowDynamicObject) {
        DynamicObject parent = (DynamicObject)rowDynamicObject.get("parent");
        DynamicObject adminorg = (DynamicObject)rowDynamicObject.get("adminorg");
        if (parent == null) {
            if (adminorg != null) {
                return adminorg.getDate("establishmentdate");
            }
            return null;
        }
        if (HRObjectUtils.isEmpty(parent.get(ESTABLISHMENTDATE))) {
            return this.getParentEstablishmentdate(parent);
        } else {
            return parent.getDate(ESTABLISHMENTDATE);
        }
    }

    /**
     * Checks the row's establishment date and aligns it and effdt with the parent position and the
     * admin organisation. A disabled parent, with enable "0", skips everything, including the
     * admin organisation checks and the company assignment. A future date logs and also skips the
     * rest. The admin organisation's enable code is checked next, and a usable organisation sets
     * company and may raise the dates.
     */
    private void validateEstablishmentDate(DynamicObject rowDynamicObject, Integer rowIndex,
        ImportLogger importLogger) {
        DynamicObject parent = (DynamicObject)rowDynamicObject.get("parent");
        DynamicObject adminorg = (DynamicObject)rowDynamicObject.get("adminorg");
        // Evaluated before any change. It tells whether the admin organisation object has an
        // establishmentdate property at all.
        boolean existFlag = this.containProp(adminorg, ESTABLISHMENTDATE);
        Date establishmentDate = null;
        if (Objects.nonNull(parent)
            && HRStringUtils.equals(parent.getString("enable"), "0")) {
            return;
        }

        // Only a date the row already holds is range-checked. A date later than today, compared by
        // day, logs and ends the method without setting effdt or company.
        if (Objects.nonNull(rowDynamicObject.get(ESTABLISHMENTDATE))) {
            establishmentDate = rowDynamicObject.getDate(ESTABLISHMENTDATE);
            Date currDate = new Date();
            if (HRDateTimeUtils.dayAfter(establishmentDate, currDate)) {
                importLogger.log(rowIndex,
                    ResManager.loadKDString("设立日期不能晚于当前日期；",
                        "HRPositionBatchImportPlugin_7", "hrmp-hbos-formplugin",
                        new Object[0]));
                return;
            }

            // effdt defaults to the establishment date only when it is empty. An effdt that was
            // given is kept even if it falls before the date, unless the raises below move it.
            if (Objects.isNull(rowDynamicObject.get("effdt"))) {
                rowDynamicObject.set("effdt", establishmentDate);
            }

            if (Objects.nonNull(parent) && Objects.nonNull(parent.get(ESTABLISHMENTDATE))) {
                Date parentEstablishmentDate = (Date)parent.get(ESTABLISHMENTDATE);
                // A date earlier than the parent's date is raised to the parent's date, and so is
                // an effdt earlier than that.
                if (HRDateTimeUtils.dayAfter(parentEstablishmentDate, establishmentDate)) {
                    rowDynamicObject.set(ESTABLISHMENTDATE, parentEstablishmentDate);
                    if (HRDateTimeUtils.dayBefore(rowDynamicObject.getDate("effdt"), parentEstablishmentDate)) {
                        rowDynamicObject.set("effdt", parentEstablishmentDate);
                    }
                }
            }
        }

        // A disabled or not-enabled admin organisation logs and ends the method before company is
        // set.
        if (Objects.nonNull(adminorg)) {
            //校验行政组织是否禁用或未启用
            if ("0".equals(adminorg.getString("enable"))) {
                String msg = String.format(
                    ResManager.loadKDString("【行政组织】{%s}已禁用", "HRPositionBatchImportPlugin_78",
                        "hrmp-hbos-formplugin", new Object[0]), adminorg.getString("name"));
                importLogger.log(rowIndex, msg);
                return;
            }
            if ("2".equals(adminorg.getString("enable"))) {
                String msg = String.format(
                    ResManager.loadKDString("【行政组织】{%s}未启用；", "HRPositionBatchImportPlugin_68",
                        "hrmp-hbos-formplugin", new Object[0]), adminorg.getString("name"));
                importLogger.log(rowIndex, msg);
                return;
            }

            rowDynamicObject.set("company",
                AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(adminorg.getLong("id"), false));
            // The date, as raised so far, is raised to the admin org's date when it is earlier, or
            // when the row had no date at all; so is an effdt that is empty or earlier.
            if (existFlag && Objects.nonNull(adminorg.get(ESTABLISHMENTDATE))) {
                Date adminorgEstablishmentDate = adminorg.getDate(ESTABLISHMENTDATE);
                // For example, a row date on day 10 and an admin organisation date on day 20 give
                // day 20. An effdt on day 12 moves to day 20, and one on day 30 is kept.
                if (Objects.isNull(establishmentDate)
                    || HRDateTimeUtils.dayBefore(rowDynamicObject.getDate(ESTABLISHMENTDATE), adminorgEstablishmentDate)) {
                    rowDynamicObject.set(ESTABLISHMENTDATE, adminorgEstablishmentDate);
                    if (Objects.isNull(rowDynamicObject.get("effdt")) || HRDateTimeUtils.dayBefore(rowDynamicObject.getDate("effdt"), adminorgEstablishmentDate)) {
                        rowDynamicObject.set("effdt", adminorgEstablishmentDate);
                    }
                }
            } else {
                log.info("can not get adminorg establishmentDate...");
            }
        } else {
            log.info("can not get adminorg ...");
        }
    }

    /**
     * A property counts as present when get does not throw, even if its value is null. An empty
     * object counts as absent.
     */
    private boolean containProp(DynamicObject dynamicObject, String propName) {
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return false;
        } else {
            try {
                dynamicObject.get(propName);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns a one-entry map that pairs the position entity's number with the field name
     * "number".
     */
    @Override
    public Map<String, String> updateRowdataByFileds() {
        Map<String, String> keyfieldsMap = new HashMap(1);
        keyfieldsMap.put(this.getModelInfo().getBillEntityNumber(), "number");
        return keyfieldsMap;
    }

    /**
     * Turns an empty lookup result into a does-not-exist message quoting the sheet value, for
     * adminorg, roletype, jobhrbu, jobscm, job and the high and low levels and grades. Other
     * fields log nothing here. Each helper tests its own field name, so at most one message is
     * logged per call, and the result is true in every case.
     */
    @Override
    protected boolean logErrorMsg(List<DynamicObject> dynamicObjectList, String entityId, ImportLogger importLogger,
        String filed, String value, String key, Integer rowNum) {
        this.logAdminOrg(dynamicObjectList, importLogger, filed, value, rowNum);
        this.logRoleType(dynamicObjectList, importLogger, filed, value, rowNum);
        if (filed.equals("jobhrbu") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【HR业务单元】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_21",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum,msg);
        }
        if (filed.equals("jobscm") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【职位体系方案】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_22",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum, msg);
        }
        this.logJob(dynamicObjectList, importLogger, filed, value, rowNum);
        this.logJobLevel(dynamicObjectList, importLogger, filed, value, rowNum);
        this.logJobGrade(dynamicObjectList, importLogger, filed, value, rowNum);
        return true;
    }

    /**
     * Logs the role type message for an empty match. A role type filled by queryDefaultRoleType
     * does not come through this path.
     */
    private void logRoleType(List<DynamicObject> dynamicObjectList, ImportLogger importLogger,
        String filed, String value, Integer rowNum) {
        if (filed.equals("roletype") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【角色类别】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_19",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum,msg);
        }
    }

    /**
     * Logs the admin organisation message for an empty match, the case that validateAdminOrg
     * leaves to this method.
     */
    private void logAdminOrg(List<DynamicObject> dynamicObjectList, ImportLogger importLogger,
        String filed, String value, Integer rowNum) {
        if (filed.equals("adminorg") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【行政组织】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_17",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum,msg);
        }
    }

    /**
     * Logs the job message for an empty match, quoting the raw sheet value.
     */
    private void logJob(List<DynamicObject> dynamicObjectList, ImportLogger importLogger,
        String filed, String value, Integer rowNum) {
        if (filed.equals("job") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【职位】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_23",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum,msg);
        }
    }

    /**
     * Handles both grade fields. The two tests cannot both be true in one call because filed has a
     * single value.
     */
    private void logJobGrade(List<DynamicObject> dynamicObjectList, ImportLogger importLogger,
        String filed, String value, Integer rowNum) {
        if (filed.equals("highjobgrade") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【最高职等】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_26",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum, msg);
        }

        if (filed.equals("lowjobgrade") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【最低职等】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_70",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * Handles both level fields in the same way as logJobGrade, with separate messages for highest
     * and lowest.
     */
    private void logJobLevel(List<DynamicObject> dynamicObjectList, ImportLogger importLogger,
        String filed, String value, Integer rowNum) {
        if (filed.equals("highjoblevel") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【最高职级】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_24",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum, msg);
        }

        if (filed.equals("lowjoblevel") && this.isEmpty(dynamicObjectList)) {
            String msg = String.format(
                ResManager.loadKDString("【最低职级】【%s】不存在，请重新填写；", "HRPositionBatchImportPlugin_25",
                    "hrmp-hbos-formplugin", new Object[0]), value);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * A null list and a list of size zero both count as no match, so either produces a message.
     */
    private boolean isEmpty(List<DynamicObject> dynamicObjectList) {
        return null == dynamicObjectList || dynamicObjectList.size() == 0;
    }

    /**
     * Both entries share one set object. The checks in this class read id, name, number, enable
     * and establishmentdate from the adminorg and parent references, and status from the row, and
     * all of these names are in the set.
     */
    @Override
    public Map<String, Set<String>> selectEntityProps() {
        Map<String, Set<String>> entitySelectPropes = new HashMap(2);
        Set<String> props = Sets.newHashSet("id,name,number,status,enable,effdt,establishmentdate".split(","));
        entitySelectPropes.put("hbss_adminorg", props);
        entitySelectPropes.put(this.getModelInfo().getBillEntityNumber(), props);
        return entitySelectPropes;
    }

    /**
     * Logs the sheet's number and name when no matching value is found. String.format prints
     * either value as null when the sheet omits it.
     */
    @Override
    protected boolean logUpdateExistsEntityErrorMsg(String entityId, Map<String, Object> entityJson,
        Integer excelLineIndex, List<String> keys, ImportLogger importLogger) {
        String msg = String.format(
            ResManager.loadKDString("未找到匹配值{%s}，{%s}；", "HRPositionBatchImportPlugin_69",
                "hrmp-hbos-formplugin", new Object[0]), entityJson.get("number"),
            entityJson.get("name"));
        importLogger.log(excelLineIndex,msg);
        return true;
    }

    /**
     * For every entity and row in the batch, a non-empty effdt from the sheet is parsed onto the
     * row, and a row without an establishment date inherits one from its parent chain or admin
     * organisation. The effdt is set first, so setParentEstablishmentdate keeps it and fills effdt
     * only when it is still empty.
     */
    @Override
    protected void extendProcessRowData(ImportLogger importLogger, String optionCode,
        Map<String, List<EntityRowData>> entityQueenDataMap) {
        for (Map.Entry<String, List<EntityRowData>> entry : entityQueenDataMap.entrySet()) {
            List<EntityRowData> rowDataList = entityQueenDataMap.get(entry.getKey());
            for (EntityRowData rowData : rowDataList) {
                DynamicObject rowDynamicObject = (DynamicObject) rowData.getRowDynamicObject().get(entry.getKey());
                if (!ObjectUtils.isEmpty(rowData.getEntityJson()) && !ObjectUtils
                    .isEmpty(rowData.getEntityJson().get("effdt"))) {
                    this.setEffdt(rowDynamicObject, importLogger, rowData.getExcelLineIndex(),
                        rowData.getEntityJson().get("effdt"));
                }
                // A row map with no object under this entity key is skipped for the date fill.
                if (rowDynamicObject != null && null == rowDynamicObject.get(ESTABLISHMENTDATE)) {
                    this.setParentEstablishmentdate(rowDynamicObject, importLogger,
                        rowData.getExcelLineIndex());
                }
            }
        }
    }

    /**
     * Copies the inherited date to establishmentdate and to an empty effdt. When no date is found,
     * for example for a row with neither parent nor admin organisation, the parent date message is
     * logged and both fields stay as they were.
     */
    private void setParentEstablishmentdate(DynamicObject rowDynamicObject, ImportLogger importLogger,
        Integer rownum) {
        Date establishmentDate = this.getParentEstablishmentdate(rowDynamicObject);
        if (!HRObjectUtils.isEmpty(establishmentDate)) {
            rowDynamicObject.set(ESTABLISHMENTDATE, establishmentDate);
            if (Objects.isNull(rowDynamicObject.get("effdt"))) {
                rowDynamicObject.set("effdt", establishmentDate);
            }
        } else {
            importLogger.log(rownum, ResManager.loadKDString("上级岗位成立日期不能为空；", "HRPositionBatchImportPlugin_28", "hrmp-hbos-formplugin", new Object[0]));
        }
    }

    /**
     * Parses the string form of the sheet value with HRDateTimeUtils.parseDate. A ParseException
     * goes to the server log and to the row's message with the raw value appended, and effdt then
     * keeps its prior value.
     */
    private void setEffdt(DynamicObject rowDynamicObject, ImportLogger importLogger, Integer rownum,
        Object effdt) {
        try {
            rowDynamicObject.set("effdt", HRDateTimeUtils.parseDate(String.valueOf(effdt)));
        } catch (ParseException e) {
            log.error("日期转换错误,", e);
            importLogger.log(rownum, ResManager.loadKDString("日期转换错误,无效值为:",
                "HRPositionBatchImportPlugin_84", "hrmp-hbos-formplugin", new Object[0]) + effdt);
        }
    }

    /**
     * Reads each bill's data entry as a JSONObject keyed by entity id and runs checkJobInfo on
     * every entity's JSON. It works on the raw sheet values, so it sees what the user typed, not
     * resolved references.
     */
    @Override
    protected void wrapOriginalJson(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) {
        for (ImportBillData bill : rowdatas) {
            JSONObject rowdata = (JSONObject) bill.getData().get("data");
            for (String entityId : rowdata.keySet()) {
                JSONObject entityData = (JSONObject) rowdata.get(entityId);
                this.checkJobInfo(entityData, importLogger);
            }
        }

    }

    /**
     * Enforces how the job fields depend on each other. jobscm needs jobhrbu, job needs both, a
     * grade or level needs its partner, and grades or levels need all three of jobhrbu, jobscm and
     * job. Any number of broken rules yields one message for the row. For example, job J01 with
     * jobhrbu BU01 but no jobscm, or a lowjobgrade without a highjobgrade, logs the
     * maintain-job-information message.
     */
    private void checkJobInfo(JSONObject entityData, ImportLogger importLogger) {
        Integer rowNum = entityData.getInteger("rownum");
        JSONObject jobhrbuJson = Optional.ofNullable(entityData.getJSONObject("jobhrbu"))
            .orElseGet(() -> new JSONObject());
        String jobhrbu = jobhrbuJson.getString(jobhrbuJson.getString("importprop"));
        JSONObject jobscmJson = Optional.ofNullable(entityData.getJSONObject("jobscm"))
            .orElseGet(() -> new JSONObject());
        String jobscm = jobscmJson.getString(jobscmJson.getString("importprop"));
        JSONObject jobJson = Optional.ofNullable(entityData.getJSONObject("job"))
            .orElseGet(() -> new JSONObject());
        String job = jobJson.getString(jobJson.getString("importprop"));
        JSONObject lowjobgradeJson = Optional.ofNullable(entityData.getJSONObject("lowjobgrade"))
            .orElseGet(() -> new JSONObject());
        String lowjobgrade = lowjobgradeJson.getString(lowjobgradeJson.getString("importprop"));
        JSONObject highjobgradeJson = Optional.ofNullable(entityData.getJSONObject("highjobgrade"))
            .orElseGet(() -> new JSONObject());
        String highjobgrade = highjobgradeJson.getString(highjobgradeJson.getString("importprop"));
        JSONObject lowjoblevelJson = Optional.ofNullable(entityData.getJSONObject("lowjoblevel"))
            .orElseGet(() -> new JSONObject());
        String lowjoblevel = lowjoblevelJson.getString(lowjoblevelJson.getString("importprop"));
        JSONObject highjoblevelJson = Optional.ofNullable(entityData.getJSONObject("highjoblevel"))
            .orElseGet(() -> new JSONObject());
        String highjoblevel = highjoblevelJson.getString(highjoblevelJson.getString("importprop"));
        boolean errorFlag = false;
        errorFlag = this.checkJobSCM(jobhrbu, jobscm, errorFlag);
        errorFlag = this.checkJob(jobhrbu, jobscm, job, errorFlag);
        // checkJobLevel only compares two values for one-sided emptiness, so it serves the grades
        // here and the levels below.
        errorFlag = this.checkJobLevel(lowjobgrade, highjobgrade, errorFlag);
        if (HRStringUtils.isNotEmpty(lowjobgrade) && HRStringUtils.isNotEmpty(highjobgrade)
            && (HRStringUtils.isEmpty(jobhrbu) || HRStringUtils.isEmpty(jobscm) || HRStringUtils.isEmpty(job))) {
            errorFlag = true;
        }

        errorFlag = this.checkJobLevel(lowjoblevel, highjoblevel, errorFlag);
        if (HRStringUtils.isNotEmpty(lowjoblevel) && HRStringUtils.isNotEmpty(highjoblevel)
            && (HRStringUtils.isEmpty(jobhrbu) || HRStringUtils.isEmpty(jobscm) || HRStringUtils.isEmpty(job))) {
            errorFlag = true;
        }

        if (errorFlag) {
            String msg = String.format(
                ResManager.loadKDString("请将职位信息维护完整；", "HRPositionBatchImportPlugin_8",
                    "hrmp-hbos-formplugin", new Object[0]));
            importLogger.log(rowNum, msg);
        }

    }

    /**
     * True when a scheme is given without an HR business unit; otherwise the incoming flag is
     * returned, so an earlier true is never cleared.
     */
    private boolean checkJobSCM(String jobhrbu, String jobscm, boolean errorFlag) {
        if (HRStringUtils.isNotEmpty(jobscm) && HRStringUtils.isEmpty(jobhrbu)) {
            errorFlag = true;
        }
        return errorFlag;
    }

    /**
     * True when a job is given but either the HR business unit or the scheme is empty. For
     * example, job J01 with jobhrbu BU01 and an empty jobscm sets the flag.
     */
    private boolean checkJob(String jobhrbu, String jobscm, String job, boolean errorFlag) {
        if (HRStringUtils.isNotEmpty(job) && (HRStringUtils.isEmpty(jobhrbu) || HRStringUtils.isEmpty(jobscm))) {
            errorFlag = true;
        }
        return errorFlag;
    }

    /**
     * Since && binds tighter than ||, this is true when exactly one of the two values is empty,
     * for example low G1 with an empty high. Both empty or both filled keep the incoming flag.
     */
    private boolean checkJobLevel(String lowjobgrade, String highjobgrade, boolean errorFlag) {
        if (HRStringUtils.isNotEmpty(lowjobgrade) && HRStringUtils.isEmpty(highjobgrade) || HRStringUtils.isEmpty(lowjobgrade)
            && HRStringUtils.isNotEmpty(highjobgrade)) {
            errorFlag = true;
        }
        return errorFlag;
    }
}
