/*
 * Customises a batch import of administrative organisations. It prunes each sheet row's JSON to
 * the sub-pages that fit the organisation's type, drops repeated numbers, and resolves the parent
 * organisation from stored records and from other rows of the same batch. It then checks field
 * lengths and base-data references and turns each row into either a new-organisation bill or a
 * change bill. Stored records are merged into update rows through a column table that
 * selectCustomMainEntityProps fills and validateExistDynamicObject reads, so the columns must be
 * chosen before rows are merged. Per-instance state lives as long as the plugin object: the
 * permitted org ids loaded at construction, the company cache and the parent path used by
 * computeCompany. callOpSave groups the bills by operation and puts new ones parent-first.
 */
package kd.hrmp.hbos.formplugin.web.adminorg.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.HRBatchMultiEntityImportPlugin;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

import org.apache.commons.lang3.BooleanUtils;

/**
 * @description 行政组织导入插件
 *
 */
public class HRImportAdminOrgPlugin extends HRBatchMultiEntityImportPlugin {

    /**
     * Base-data field ids that logErrorMsg compares with the field whose lookup came back empty,
     * to pick the layer or type message.
     */
    private static final String ADMIN_ORG_LAYER = "adminorglayer";
    private static final String ADMIN_ORG_TYPE = "adminorgtype";
    /**
     * Separator for dataset column keys built by assembleColumnKey, such as entity.field.id.
     * assembleSubEntityByDataSet strips the entity prefix and separator again to turn a prefixed
     * column back into a property path.
     */
    private static final String JOIN_POINT = ".";

    public static final String EFFDT = "effdt";
    public static final String ESTABLISHMENTDATE = "establishmentdate";

    /* 字段长度校验 */
    public static final int LENGTH_0 = 0;
    /**
     * Exclusive upper bounds handed to checkFieldLength: a value is reported only when its
     * String.length() is greater than the bound, so a value of exactly the bound passes.
     */
    public static final int LENGTH_18 = 18;
    public static final int LENGTH_30 = 30;//行政组织编码、联系电话长度
    public static final int LENGTH_50 = 50;
    public static final int LENGTH_100 = 100;
    public static final int LENGTH_255 = 255;

    /**
     * Page-number and entity-name lookup used by the validation, conversion and column-building
     * methods; getAdminOrgPageInfo creates it on first use, and it is kept for the life of this
     * plugin instance.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    /**
     * Hook that supplies the model: returns the field if it is already set, otherwise a fresh
     * AdminOrgPageInfoModel, so a subclass can override it to provide another model.
     */
    protected AdminOrgPageInfoModel initAdminOrgPageInfo() {
        return Optional.ofNullable(adminOrgPageInfoModel).orElseGet(AdminOrgPageInfoModel::new);
    }

    /**
     * Sets the field from initAdminOrgPageInfo on first use, then returns the same object on later
     * calls; requireNonNull throws if an override of initAdminOrgPageInfo returned null.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo() {
        if (Objects.isNull(adminOrgPageInfoModel)) {
            adminOrgPageInfoModel = initAdminOrgPageInfo();
        }
        return Objects.requireNonNull(adminOrgPageInfoModel);
    }

    /**
     * Maps a batch row's admin org id to the company found for its stored parent. Only
     * computeCompany's database branch fills it; results for the types that are their own company,
     * or found by climbing through batch rows, are not cached.
     */
    private Map<Long, DynamicObject> companyCache = Maps.newLinkedHashMapWithExpectedSize(16);

    /** The ids of the parents in this batch that computeCompany is climbing through. */
    private Set<Long> companyPath = new HashSet<>();

    /**
     * Ids of the organisations returned for the current user by the hbss service, fetched once
     * when the plugin is constructed. validateBasedataParent rejects a stored parent whose id is
     * not in this set, while a parent found among the batch rows skips the check.
     */
    private Set<Long> orgIds = new HashSet<>((Collection) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
            "getAllOrgListFromPermFiles", new Object[]{RequestContext.get().getUserId()}));

    /**
     * Row key is an entity name, column key is a dataset column such as entity.field.id, value is
     * the property metadata. selectCustomMainEntityProps and handleMainEntitySpec fill it and
     * assemebleDynamicObjectByDataSet walks it, so until the columns are chosen no stored values
     * are merged into update rows.
     */
    private Table<String, String, IDataEntityProperty> fieldCacheTable = HashBasedTable.create();

    /**
     * Returns a one-element set holding the admin structure page number for the base plugin's
     * exclusion list. The structure entry is still read from the row objects in convertToOpEntity
     * and computeCompany, and is skipped by the blank-field merge in validateExistDynamicObject.
     */
    @Override
    public Set<String> addExcludeEntityIds() {
        Set<String> excludeEntityIdSet = new HashSet<>(16);
        excludeEntityIdSet.add(getAdminOrgPageInfo().getAdminStructPageNumber());
        return excludeEntityIdSet;
    }

    /**
     * Answers false to the base plugin's fetch-mode switch; Boolean.FALSE is unboxed to the
     * primitive return.
     */
    @Override
    public boolean configFecthQueenDataMode() {
        return Boolean.FALSE;
    }

    /**
     * Tells the base plugin to match imported admin org rows to stored records by the number
     * field; logUpdateExistsEntityErrorMsg reports a typed number with no stored match.
     */
    @Override
    public Map<String, String> updateRowdataByFileds() {
        Map<String, String> keyfieldsMap = Maps.newHashMapWithExpectedSize(1);
        keyfieldsMap.put(getAdminOrgPageInfo().getAdminOrgPageNumber(), "number");
        return keyfieldsMap;
    }

    /**
     * Lists the properties loaded for lookups: on the admin org entity, the enable, status and
     * date fields that the parent checks and conversion read, and on the admin org type entity,
     * its own fields plus the adminorgtypest id, name and number.
     */
    @Override
    public Map<String, Set<String>> selectEntityProps() {
        Map<String, Set<String>> entitySelectPropes = new HashMap<>(1);
        Set<String> adminorgProps = Sets.newHashSet(
                "id,name,number,status,enable,city,stratgytype,adminorgtype,effdt,establishmentdate".split(","));
        entitySelectPropes.put(getAdminOrgPageInfo().getAdminOrgPageNumber(), adminorgProps);

        Set<String> admintypeProps = Sets.newHashSet(
                "id,name,number,status,enable,adminorgtypest.id,adminorgtypest.name,adminorgtypest.number".split(","));
        entitySelectPropes.put(getAdminOrgPageInfo().getAdminOrgType(), admintypeProps);
        return entitySelectPropes;
    }

    /**
     * Base-data reference check run for each resolved field. The parent field gets its own
     * multi-step resolution. For the fields named in getNameByBasedataId, the row fails when every
     * candidate has enable "0", which the message reports as disabled. All other cases go to the
     * base plugin.
     */
    @Override
    public boolean validateBaseDataRef(List<DynamicObject> dyobjs, String basedataId, String entityName,
                                       MultiEntityRowData currentRowData, List<MultiEntityRowData> rowDataList,
                                       Supplier<List<DynamicObject>> filterRefListSuppier) {
        if ("parent".equals(basedataId)) {
            return validateBasedataParent(dyobjs, basedataId, entityName, currentRowData, rowDataList, filterRefListSuppier);
        }
        String basedataName = getNameByBasedataId(basedataId);
        // Example: a city value matching two records, both with enable "0", gives a count of 2
        // equal to a size of 2, so the row is logged with the first record's name and rejected. If
        // one of them has another enable value, the count is 1 and the base check decides. Fields
        // outside the switch give an empty label and skip this test.
        if (!CollectionUtils.isEmpty(dyobjs) && !HRStringUtils.isEmpty(basedataName)) {
            long count = dyobjs.stream().filter(dy -> HRStringUtils.equals(dy.getString("enable"), "0")).count();
            if (dyobjs.size() == count) {
                String name = dyobjs.get(0).getString("name");
                getNameByBasedataId(entityName);
                currentRowData.getImportLogger().log(currentRowData.getRownum(),
                        String.format(ResManager.loadKDString("【%s】填写值“%s”已禁用;",
                                "HRImportAdminOrgPlugin_52", "hrmp-hbos-formplugin"), basedataName, name));
                return false;
            }
        }
        return super.validateBaseDataRef(dyobjs, basedataId, entityName, currentRowData, rowDataList, filterRefListSuppier);
    }

    /**
     * Localised label for the disabled message; any id outside the seven cases returns an empty
     * string, which makes validateBaseDataRef skip its disabled check.
     */
    private String getNameByBasedataId(String basedataId) {
        String name = "";
        switch (basedataId) {
            case "adminorgtype": {
                name = ResManager.loadKDString("行政组织类型", "HRImportAdminOrgPlugin_45", "hrmp-hbos-formplugin");
                break;
            }
            case "adminorglayer": {
                name = ResManager.loadKDString("行政组织层级", "HRImportAdminOrgPlugin_46", "hrmp-hbos-formplugin");
                break;
            }
            case "city": {
                name = ResManager.loadKDString("所在城市", "HRImportAdminOrgPlugin_47", "hrmp-hbos-formplugin");
                break;
            }
            case "companytype": {
                name = ResManager.loadKDString("公司类型", "HRImportAdminOrgPlugin_48", "hrmp-hbos-formplugin");
                break;
            }
            case "industrytype": {
                name = ResManager.loadKDString("行业类别", "HRImportAdminOrgPlugin_49", "hrmp-hbos-formplugin");
                break;
            }
            case "companyarea": {
                name = ResManager.loadKDString("国家地区", "HRImportAdminOrgPlugin_50", "hrmp-hbos-formplugin");
                break;
            }
            case "departmenttype": {
                name = ResManager.loadKDString("部门类型", "HRImportAdminOrgPlugin_51", "hrmp-hbos-formplugin");
                break;
            }
            default: {
                break;
            }
        }
        return name;
    }

    /**
     * Resolves a row's parent organisation from two sources: the stored candidates passed in
     * dyobjs, and other rows of this batch. On success the single chosen parent is appended to the
     * list behind filterRefListSuppier and true is returned. On failure a message is logged for
     * the row and false is returned.
     */
    private boolean validateBasedataParent(List<DynamicObject> dyobjs, String entityId, String entityName,
                                           MultiEntityRowData currentRowData, List<MultiEntityRowData> rowDataList,
                                           Supplier<List<DynamicObject>> filterRefListSuppier) {
        Integer execlRow = currentRowData.getRownum();
        List<DynamicObject> filterRefList = filterRefListSuppier.get();
        // No stored candidate matched, yet a stored organisation carries the typed number.
        // validateNumber logs that the name and number don't fit together, and the row fails
        // without searching the batch.
        if (CollectionUtils.isEmpty(dyobjs) && validateNumber(currentRowData, entityName, entityId)) {
            return false;
        }
        // No stored candidate and no stored number: the parent can only be another row of this
        // import, matched on the column the sheet imported by.
        if (CollectionUtils.isEmpty(dyobjs)) {
            return findParentImportList(entityId, entityName, currentRowData, rowDataList, execlRow, filterRefList);
        }
        // Batch rows matching the parent are merged into the caller's candidate list, unless this
        // row is an override, so the following checks see stored and batch candidates together.
        // The map is kept to tell later whether the chosen parent came from the batch.
        Map<Long, DynamicObject> orgDyMap = filterParentImportList(entityId, entityName, currentRowData, rowDataList, execlRow);
        dyobjs.addAll(orgDyMap.values());
        JSONObject parent = ((JSONObject) currentRowData.getEntityJson().get(entityName)).getJSONObject(entityId);
        String jsonNumber = parent.getString("number");
        boolean numberNotNull = Objects.nonNull(jsonNumber);
        //一步校验名称编码是否匹配
        Optional<List<DynamicObject>> oneStepCheckOptional = checkParentNameAndNumber(currentRowData, dyobjs, parent);
        // Each check below logs its own message and returns empty on failure, so the method just
        // stops. When a number was given, the list is narrowed to one exact name-and-number match;
        // otherwise the name must not be ambiguous.
        if (!oneStepCheckOptional.isPresent()) {
            return false;
        }
        dyobjs = oneStepCheckOptional.get();
        //二步校验名称是否重名，编码为空
        if (!numberNotNull) {
            Optional<List<DynamicObject>> towStepCheckOptional = checkParentName(currentRowData, dyobjs);
            if (!towStepCheckOptional.isPresent()) {
                return false;
            }
            dyobjs = towStepCheckOptional.get();
        }
        //三步校验上级组织是否启用
        Optional<List<DynamicObject>> threeStepCheckOptional = checkParentEnable(dyobjs, currentRowData, parent);
        if (!threeStepCheckOptional.isPresent()) {
            return false;
        }
        // After the checks, no remaining candidate has enable "0"; the first one is taken as the
        // parent.
        DynamicObject parentDynamicObject = threeStepCheckOptional.get().get(0);
        String enable = parentDynamicObject.getString("enable");
        // An override row may not hang under a parent whose enable is "2", which the message
        // reports as not enabled; new rows may.
        if (HRStringUtils.equals("2", enable) && HRStringUtils.equals("override", currentRowData.getOptionCode())) {
            String msg = ResManager.loadKDString("上级行政组织未启用，请选择已启用的组织",
                    "HRImportAdminOrgPlugin_54", "hrmp-hbos-formplugin");
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
            return false;
        }
        /* 权限判断 */
        boolean isExsitsInExcel = orgDyMap.containsKey(parentDynamicObject.getLong("id"));
        // Permission rule: a parent taken from this batch needs no permission, while a stored
        // parent must be in orgIds, the set fetched for the current user.
        if (!isExsitsInExcel && !(orgIds.contains(parentDynamicObject.getLong("id")))) {
            String msg = ResManager.loadKDString("您没有上级行政组织权限，请添加权限后再试；",
                    "HRImportAdminOrgPlugin_31", "hrmp-hbos-formplugin");
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
            return false;
        }
        // A parent created in this batch may have no establishment date yet. It gets today's
        // midnight, so handleEstablishmentdate later has a date to compare the child against.
        if (isExsitsInExcel) {
            if (Objects.isNull(parentDynamicObject.getDate("establishmentdate"))) {
                parentDynamicObject.set("establishmentdate", getNowOneDate());
            }
        }
        filterRefList.add(parentDynamicObject);
        return true;
    }

    /**
     * Returns true, after logging, only when the parent JSON has a number and a stored admin org
     * with that number exists. A missing number returns false without a query.
     */
    private boolean validateNumber(MultiEntityRowData currentRowData, String entityName, String entityId) {
        JSONObject parent = ((JSONObject) currentRowData.getEntityJson().get(entityName)).getJSONObject(entityId);
        String jsonNumber = parent.getString("number");
        boolean numberNotNull = Objects.nonNull(jsonNumber);
        if (!numberNotNull) {
            return false;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getAdminOrgPageInfo().getAdminOrgPageNumber());
        QFilter numberFilter = new QFilter("number", "=", jsonNumber);
        boolean exists = helper.isExists(numberFilter);
        if (exists) {
            String msg = ResManager.loadKDString("请检查上级行政组织名称或编码。",
                    "HRImportAdminOrgPlugin_38", "hrmp-hbos-formplugin");
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
        }
        return exists;
    }

    /**
     * Used only when no parent number was typed. More than one candidate whose enable is not "0"
     * makes the name ambiguous, so the row fails with a request for the number; one candidate or
     * none passes on.
     */
    private Optional<List<DynamicObject>> checkParentName(MultiEntityRowData currentRowData, List<DynamicObject> parentList) {
        if (parentList.stream().filter(dy -> !HRStringUtils.equals(dy.getString("enable"), "0")).count() > 1) {
            String msg = ResManager.loadKDString("请填写上级行政组织的编码",
                    "HRImportAdminOrgPlugin_53", "hrmp-hbos-formplugin");
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
            return Optional.empty();
        }
        return Optional.ofNullable(parentList);
    }

    /**
     * When the parent JSON has a number, keeps only the first candidate whose name and number both
     * equal the typed ones, and returns it as a one-element list. Objects.equals is used, so case
     * and spacing must match exactly. Without a number the list passes through unchanged.
     */
    private Optional<List<DynamicObject>> checkParentNameAndNumber(MultiEntityRowData currentRowData, List<DynamicObject> parentList, JSONObject parentJson) {
        String jsonName = parentJson.getString("name");
        String jsonNumber = parentJson.getString("number");
        boolean numberNotNull = Objects.nonNull(jsonNumber);
        if (numberNotNull) {
            Optional<DynamicObject> parentOptional = parentList.stream().filter(dy -> {
                String name = dy.getString("name");
                String number = dy.getString("number");
                return Objects.equals(name, jsonName)
                        && Objects.equals(number, jsonNumber);
            }).findFirst();
            if (!parentOptional.isPresent()) {
                String msg = ResManager.loadKDString("请检查上级行政组织名称和编码。",
                        "HRImportAdminOrgPlugin_38", "hrmp-hbos-formplugin");
                currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
                return Optional.empty();
            }
            return parentOptional.map(parentObj -> Lists.newArrayList(parentObj));
        }
        return Optional.of(parentList);
    }

    /**
     * Rejects the row if any remaining candidate has enable "0". The message quotes the value
     * typed in whichever column importprop names.
     */
    private Optional<List<DynamicObject>> checkParentEnable(List<DynamicObject> parentList, MultiEntityRowData currentRowData, JSONObject parentJson) {
        if (parentList.stream().filter(dy -> HRStringUtils.equals(dy.getString("enable"), "0")).count() > 0) {
            String importprop = parentJson.getString("importprop");
            String value = parentJson.getString(importprop);
            String msg = String.format(ResManager.loadKDString("上级行政组织{%s}已禁用；",
                    "HRImportAdminOrgPlugin_21", "hrmp-hbos-formplugin"), value);
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
            return Optional.empty();
        }
        return Optional.of(parentList);
    }

    /**
     * Collects the other rows of this batch that match the parent by name or number, keyed by
     * admin org id. Override rows are left out, and when two matches share an id the first is
     * kept.
     */
    private Map<Long, DynamicObject> filterParentImportList(String entityId, String entityName,
                                                            MultiEntityRowData currentRowData,
                                                            List<MultiEntityRowData> rowDataList,
                                                            Integer execlRow) {
        String optionCode = currentRowData.getOptionCode();
        // A row being overridden looks for its parent only among stored records, so an empty map
        // is returned.
        if (HRStringUtils.equals("override", optionCode)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        JSONObject parent = ((JSONObject) currentRowData.getEntityJson().get(entityName)).getJSONObject(entityId);
        String importprop = parent.getString("importprop");
        List<MultiEntityRowData> parentList = filterParentByNameAndNumber(rowDataList, execlRow, parent, importprop);
        return parentList
                .stream()
                .filter(rowData -> !HRStringUtils.equals("override", rowData.getOptionCode()))
                .map(MultiEntityRowData::getMainEntityDy)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * Fallback when no stored candidate exists. Takes the first other batch row matching by
     * importprop, defaults its blank establishment date to today's midnight, and appends it as the
     * parent; no permission check applies. When nothing matches, it logs that the parent does not
     * exist.
     */
    private boolean findParentImportList(String entityId, String entityName, MultiEntityRowData currentRowData,
                                         List<MultiEntityRowData> rowDataList, Integer execlRow,
                                         List<DynamicObject> filterRefList) {
        JSONObject parent = ((JSONObject) currentRowData.getEntityJson().get(entityName)).getJSONObject(entityId);
        String importprop = parent.getString("importprop");
        List<MultiEntityRowData> parentList = filterParentByNameAndNumber(rowDataList, execlRow, parent, importprop);
        if (CollectionUtils.isEmpty(parentList)) {
            String msg = String.format(ResManager.loadKDString("上级行政组织不存在{%s}；",
                    "HRImportAdminOrgPlugin_23", "hrmp-hbos-formplugin"), parent.getString(importprop));
            currentRowData.getImportLogger().log(currentRowData.getRownum(), msg);
            return false;
        }
        MultiEntityRowData parentRowData = parentList.get(0);
        DynamicObject parentDyObj = parentRowData.getMainEntityDy();
        if (Objects.isNull(parentDyObj.getDate("establishmentdate"))) {
            parentDyObj.set("establishmentdate", getNowOneDate());
        }
        filterRefList.add(parentDyObj);
        return true;
    }

    /**
     * Returns the rows other than execlRow whose main entity name or number, as chosen by
     * importprop, equals the value in the parent JSON. Rows are compared by row number, so the
     * current row never matches itself; an importprop other than name or number matches nothing.
     */
    private List<MultiEntityRowData> filterParentByNameAndNumber(List<MultiEntityRowData> rowDataList,
                                                                 Integer execlRow, JSONObject parent,
                                                                 String importprop) {
        return rowDataList.stream().filter(rowData -> {
            DynamicObject mainDy = rowData.getMainEntityDy();
            //过滤掉自己
            if (rowData.getRownum().intValue() == execlRow.intValue()) {
                return false;
            }
            if (HRStringUtils.equals(importprop, "name")) {
                String name = mainDy.getString("name");
                return HRStringUtils.equals(name, parent.getString(importprop));
            } else if (HRStringUtils.equals(importprop, "number")) {
                String number = mainDy.getString("number");
                return HRStringUtils.equals(number, parent.getString(importprop));
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 校验导入字段长度是否符合限制
     * @param optionCode 导入模式
     * @param rowData 待导入数据
     */
    @Override
    protected void validateDynamicObject(String optionCode, MultiEntityRowData rowData) {
        // Runs only the length and format checks; optionCode is not consulted, so new and override
        // rows are checked alike.
        validateDyFieldLength(rowData, rowData.getRownum(), rowData.getImportLogger());
    }

    /**
     * 记录字长度过大的字段
     * @param checkName 字段值
     * @param length 字段长度
     * @param msg 问题描述
     * @param row 问题excel行
     */
    private void checkFieldLength(String checkName, int length, String msg, Integer row, ImportLogger importLogger) {
        // 若字段值非空，且值长度大于校验长度，则记录问题excel位置及问题描述
        if (HRStringUtils.isNotEmpty(checkName) && checkName.length() > length) {
            // Example with bound 50: a 51-character name is logged, a 50-character name passes,
            // and a null or empty value is never logged. Logging does not stop the caller, so one
            // row can collect several messages.
            importLogger.log(row, msg);
        }
    }

    /**
     * 校验DynamicObject中字段长度是否符合校验要求
     * @param rowData 单行待导入数据
     * @param row 问题excel行
     */
    private void validateDyFieldLength(MultiEntityRowData rowData, Integer row, ImportLogger importLogger) {
        //获取行政组织实体
        DynamicObject adminorg = (DynamicObject) rowData.getRowDynamicObject().get(getAdminOrgPageInfo().getAdminOrgPageNumber());
        if (ObjectUtils.isEmpty(adminorg)) {
            return;//行政组织对象为空时直接返回
        }

        //获取行政组织校验字段
        String name = adminorg.getString("name");
        // The main admin org fields are checked first. Each sub-page check that follows runs only
        // when that sub-page's object is on the row.
        checkFieldLength(name, LENGTH_50,
                ResManager.loadKDString("【行政组织名称】请填写小于50的字数；",
                        "HRImportAdminOrgPlugin_3", "hrmp-hbos-formplugin"), row, importLogger);
        String simplename = adminorg.getString("simplename");
        checkFieldLength(simplename, LENGTH_50,
                ResManager.loadKDString("【简称】请填写小于50的字数；",
                        "HRImportAdminOrgPlugin_4", "hrmp-hbos-formplugin"), row, importLogger);
        String number = adminorg.getString("number");
        checkFieldLength(number, LENGTH_30,
                ResManager.loadKDString("【行政组织编码】请填写小于30的字数；",
                        "HRImportAdminOrgPlugin_5", "hrmp-hbos-formplugin"), row, importLogger);
        String businessAddress = adminorg.getString("businessaddress");
        checkFieldLength(businessAddress, LENGTH_50,
                ResManager.loadKDString("【详细地址】请填写小于50的字数；",
                        "HRImportAdminOrgPlugin_6", "hrmp-hbos-formplugin"), row, importLogger);
        String description = adminorg.getString("description");
        checkFieldLength(description, LENGTH_255,
                ResManager.loadKDString("【描述】请填写小于255的字数；",
                        "HRImportAdminOrgPlugin_36", "hrmp-hbos-formplugin"), row, importLogger);
        // The sort number must lie within 0 to 999, inclusive.
        checkIndex(adminorg, row, importLogger);//效验index位置

        //新增子页面-校验字段长度-联系人信息
        validateContractInfo(rowData, row, importLogger);

        //新增子页面-校验字段长度-公司信息
        validateCompany(rowData, row, importLogger, adminorg);

        //新增子页面-校验字段长度-集团信息
        DynamicObject groupDy = (DynamicObject) rowData.getRowDynamicObject().get(getAdminOrgPageInfo().getAdminOrgInfoGroup());
        // Group fields are checked only when the group sub-object exists and the type name equals
        // the localised 集团 label. The check depends on the same resource text that
        // wrapOriginalJson compares against.
        if (Objects.nonNull(groupDy) &&
                ResManager.loadKDString("集团", "HRImportAdminOrgPlugin_2", "hrmp-hbos-formplugin").equals(adminorg.getString("adminorgtype.name"))) {
            String groupleader = groupDy.getString("groupleader");
            checkFieldLength(groupleader, LENGTH_50,
                    ResManager.loadKDString("【集团负责人】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_15", "hrmp-hbos-formplugin"), row, importLogger);
            String contactaddress = groupDy.getString("groupvision");
            checkFieldLength(contactaddress, LENGTH_50,
                    ResManager.loadKDString("【集团愿景】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_16", "hrmp-hbos-formplugin"), row, importLogger);
        }

        //新增子页面-校验字段长度-部门信息
        DynamicObject depDy = (DynamicObject) rowData.getRowDynamicObject().get(getAdminOrgPageInfo().getAdminOrgInfoDep());
        // The department function is checked under the same rule, using the localised 部门 label.
        if (Objects.nonNull(depDy) &&
                ResManager.loadKDString("部门", "HRImportAdminOrgPlugin_1", "hrmp-hbos-formplugin").equals(adminorg.getString("adminorgtype.name"))) {
            String deptfunction = depDy.getString("deptfunction");
            checkFieldLength(deptfunction, LENGTH_255,
                    ResManager.loadKDString("【部门职能】请填写小于255的字数；",
                            "HRImportAdminOrgPlugin_17", "hrmp-hbos-formplugin"), row, importLogger);
        }
    }

    /**
     * Checks company sub-page fields when the company object exists and the type name equals the
     * localised 公司 label. The credit code gets a format check only when it is filled in; the other
     * fields are checked by length.
     */
    private void validateCompany(MultiEntityRowData rowData, Integer row, ImportLogger importLogger, DynamicObject adminorg) {
        DynamicObject companyDy = (DynamicObject) rowData.getRowDynamicObject().get(getAdminOrgPageInfo().getAdminOrgInfoComp());
        if (Objects.nonNull(companyDy) &&
                ResManager.loadKDString("公司", "HRImportAdminOrgPlugin_1", "hrmp-hbos-formplugin").equals(adminorg.getString("adminorgtype.name"))) {
            String uniFormsocialCreditCode = companyDy.getString("uniformsocialcreditcode");
            if (HRStringUtils.isNotEmpty(uniFormsocialCreditCode)) {
                checkUniformsocialCreditcode(row, importLogger, uniFormsocialCreditCode);
            }


            String registeroffice = companyDy.getString("registeroffice");
            checkFieldLength(registeroffice, LENGTH_50,
                    ResManager.loadKDString("【注册机关】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_10", "hrmp-hbos-formplugin"), row, importLogger);
            String legalperson = companyDy.getString("legalperson");
            checkFieldLength(legalperson, LENGTH_50,
                    ResManager.loadKDString("【法人代表】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_11", "hrmp-hbos-formplugin"), row, importLogger);
            String contactnumber = companyDy.getString("contactnumber");
            checkFieldLength(contactnumber, LENGTH_30,
                    ResManager.loadKDString("【联系电话】请填写小于30的字数；",
                            "HRImportAdminOrgPlugin_37", "hrmp-hbos-formplugin"), row, importLogger);
            String registeredcapital = companyDy.getString("registeredcapital");
            checkFieldLength(registeredcapital, LENGTH_50,
                    ResManager.loadKDString("【注册资本】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_12", "hrmp-hbos-formplugin"), row, importLogger);
            String registeredaddress = companyDy.getString("registeredaddress");
            checkFieldLength(registeredaddress, LENGTH_50,
                    ResManager.loadKDString("【注册地址】请填写小于50的字数；",
                            "HRImportAdminOrgPlugin_13", "hrmp-hbos-formplugin"), row, importLogger);
            String businessscope = companyDy.getString("businessscope");
            checkFieldLength(businessscope, LENGTH_100,
                    ResManager.loadKDString("【经营范围】请填写小于100的字数；",
                            "HRImportAdminOrgPlugin_14", "hrmp-hbos-formplugin"), row, importLogger);
        }
    }

    /**
     * Contact fields are read under the literal key hbos_orginfocontact rather than through the
     * page model, and are checked whatever the organisation type.
     */
    private void validateContractInfo(MultiEntityRowData rowData, Integer row, ImportLogger importLogger) {
        DynamicObject contractDy = (DynamicObject) rowData.getRowDynamicObject().get("hbos_orginfocontact");
        if (!Objects.isNull(contractDy)) {
            String contactperson = contractDy.getString("contactperson");
            checkFieldLength(contactperson, LENGTH_100,
                    ResManager.loadKDString("【联系人】请填写小于100的字数；",
                            "HRImportAdminOrgPlugin_8", "hrmp-hbos-formplugin"), row, importLogger);
            String contactphone = contractDy.getString("contactphone");
            checkFieldLength(contactphone, LENGTH_30,
                    ResManager.loadKDString("【联系电话】请填写小于30的字数；",
                            "HRImportAdminOrgPlugin_37", "hrmp-hbos-formplugin"), row, importLogger);
            String contactaddress = contractDy.getString("contactaddress");
            checkFieldLength(contactaddress, LENGTH_255,
                    ResManager.loadKDString("【联系地址】请填写小于255的字数；",
                            "HRImportAdminOrgPlugin_9", "hrmp-hbos-formplugin"), row, importLogger);
        }
    }

    /**
     * Reads the index as an int; if the read throws, the message is logged and index keeps -1.
     * Values above 999 or below 0 are logged, for example 1000 or -5, while 0 and 999 pass.
     */
    private void checkIndex(DynamicObject dy, Integer row, ImportLogger importLogger) {
        int index = -1;
        try {
            index = dy.getInt("index");
        } catch (Exception e) {
            importLogger.log(row, ResManager.loadKDString("【排序号】请填写小于0-999的字数；",
                    "HRImportAdminOrgPlugin_7", "hrmp-hbos-formplugin"));
        }

        if (index > 999 || index < 0) {
            importLogger.log(row, ResManager.loadKDString("【排序号】请填写小于0-999的字数；",
                    "HRImportAdminOrgPlugin_7", "hrmp-hbos-formplugin"));
        }
    }

    /**
     * Logs one message when the code is not 18 digits or upper-case letters; the only caller
     * passes non-empty codes.
     */
    private void checkUniformsocialCreditcode(Integer row, ImportLogger importLogger, String uniFormsocialCreditCode) {
        if (!isRightUniFormsocialCreditCode(uniFormsocialCreditCode)) {
            //非可校验字符统一校验码
            importLogger.log(row, ResManager.loadKDString("【统一社会信用代码】请填写18位数字或大写字母；",
                    "HRImportAdminOrgPlugin_34", "hrmp-hbos-formplugin"));
        }
    }

    /**
     * 统一社会信用代码简易校验判断
     * @param code 统一社会信用代码
     * @return true:字符串为统一社会信用代码；false:字符串非统一社会信用代码
     */
    private boolean isRightUniFormsocialCreditCode(String code) {
        //暂做简易校验，只验证是否长度为18位的数字或大写字母
        Pattern pattern = Pattern.compile("^[0-9A-Z]{18}$");
        // The pattern is anchored, so the whole value must be exactly 18 characters drawn from 0-9
        // and A-Z: 18 digits match, while 17 characters or any lower-case letter fail. No check
        // digit is computed.
        Matcher creditCodeMatcher = pattern.matcher(code);
        return creditCodeMatcher.matches();
    }

    /**
     * 将excel数据中条件组织类型、排除多余数据，用于进入后续步骤。
     * @param rowdatas excel数据
     * @param importLogger 日志对象
     * @param optionCode 方案代码
     */
    @Override
    protected void wrapOriginalJson(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) {
        // Runs on the raw row JSON before entities are built. For each row it strips four import
        // properties from the admin org object, then drops the sub-page objects that do not fit
        // the organisation's type.
        for (ImportBillData bill : rowdatas) {
            JSONObject rowdata = (JSONObject) bill.getData().get("data");//单行导入数据
            JSONObject adminOrgJsonObj = rowdata.getJSONObject(getAdminOrgPageInfo().getAdminOrgPageNumber());//行政组织主体
            if (ObjectUtils.isEmpty(adminOrgJsonObj)) {
                // A row without an admin org object is passed over; the rows after it are still processed.
                continue;
            }
            JSONObject adminOrgTypeJsonObj = adminOrgJsonObj.getJSONObject("adminorgtype");//行政组织类型
            String adminorgtypeName = Objects.isNull(adminOrgTypeJsonObj) ? null : adminOrgTypeJsonObj.getString("name");//类型名称
            // These four keys are removed from the admin org object whatever the type, even when
            // no type was given.
            adminOrgJsonObj.remove("parent");//移除此处直接添加的导入属性
            adminOrgJsonObj.remove("hbos_department");//移除此处直接添加的导入属性
            adminOrgJsonObj.remove("hbos_company");//移除此处直接添加的导入属性
            adminOrgJsonObj.remove("hboscontactway");//移除此处直接添加的导入属性
            // The type name is compared with localised labels. 区域 drops the company, group and
            // department sub-pages; 部门 keeps only department; 公司 keeps only company; 集团 keeps
            // company and group. Any other name, or none, keeps all three.
            if (HRStringUtils.equals(adminorgtypeName, ResManager.loadKDString("区域", "HRImportAdminOrgPlugin_20", "hrmp-hbos-formplugin"))) { //处理区域信息子页面
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoComp());
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoGroup());
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoDep());
            } else if (HRStringUtils.equals(adminorgtypeName, ResManager.loadKDString("部门", "HRImportAdminOrgPlugin_19", "hrmp-hbos-formplugin"))) {  //处理部门信息子页面
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoComp());
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoGroup());
            } else if (HRStringUtils.equals(adminorgtypeName, ResManager.loadKDString("公司", "HRImportAdminOrgPlugin_1", "hrmp-hbos-formplugin"))) {  //处理公司信息子页面
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoGroup());
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoDep());
            } else if (HRStringUtils.equals(adminorgtypeName, ResManager.loadKDString("集团", "HRImportAdminOrgPlugin_2", "hrmp-hbos-formplugin"))) {  //处理集团信息子页面
                rowdata.remove(getAdminOrgPageInfo().getAdminOrgInfoDep());
            }
        }
    }

    /**
     * Logs a "create the base data first" message quoting the typed value when the lookup list for
     * one of seven base-data fields is empty. Other fields log nothing here.
     */
    @Override
    protected boolean logErrorMsg(List<DynamicObject> dynamicObjectList, String entityId, ImportLogger importLogger,
                                  String field, String value, String key, Integer rowNum) {
        // BooleanUtils.and over the array is true only when both entries are true, the same test
        // the later branches write with &&.
        if (BooleanUtils.and(new boolean[]{field.equals(ADMIN_ORG_TYPE), validateEmpty(dynamicObjectList)})) {
            String msg = String.format(ResManager.loadKDString("基础资料【行政组织类型】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_22", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals(ADMIN_ORG_LAYER) && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【行政组织层级】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_24", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals("city") && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【所在城市】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_25", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals("companytype") && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【公司类型】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_26", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals("industrytype") && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【行业类别】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_27", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals("companyarea") && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【国家地区】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_28", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        if (field.equals("departmenttype") && validateEmpty(dynamicObjectList)) {
            String msg = String.format(ResManager.loadKDString("基础资料【部门类型】未包含{%s}，请先创建基础资料；",
                    "HRImportAdminOrgPlugin_29", "hrmp-hbos-formplugin"), value);
            importLogger.log(rowNum, msg);
        }
        // Returns true in every case, whether or not a message was logged.
        return true;
    }

    private boolean validateEmpty(List<DynamicObject> dynamicObjectList) {
        return CollectionUtils.isEmpty(dynamicObjectList);
    }

    /**
     * Builds the bill to be saved for a row. An override row whose organisation's enable is not
     * "2" becomes a change bill. Every other row becomes a new bill, and its option code is forced
     * to new, which callOpSave later groups on. Returns null after logging when the parent and
     * child types don't fit.
     */
    @Override
    protected DynamicObject convertToOpEntity(MultiEntityRowData rowData, List<MultiEntityRowData> rowAllDataList) {
        boolean isOverrideOp = HRStringUtils.equals(rowData.getOptionCode(), "override");
        boolean unUsingOrg = HRStringUtils.equals("2", rowData.getMainEntityDy().getString("enable"));
        String entityName = getAdminOrgPageInfo().getBillEntityNumber();
        // Example: an override row with enable "2" falls into the else branch and becomes new, so
        // it is saved like a first-time organisation.
        if (isOverrideOp && !unUsingOrg) {
            entityName = getAdminOrgPageInfo().getAdminOrgchangeBillPageNumber();
        } else {
            rowData.setOptionCode("new");
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject billDy = serviceHelper.generateEmptyDynamicObject();
        // Copies every row sub-object, the main entity and the sub-pages, into the one bill
        // object, skipping multilanguagetext, adminorg and adminorg_id; adminorg is set explicitly
        // below.
        rowData.getRowDynamicObject().entrySet().forEach(entry -> HRDynamicObjectUtils.copy(entry.getValue(), billDy,
                Sets.newHashSet("multilanguagetext", "adminorg", "adminorg_id")));
        //父数据
        DynamicObject structDy = (DynamicObject) rowData.getRowDynamicObject().get(getAdminOrgPageInfo().getAdminStructPageNumber());
        // Assumes the structure sub-object and its parent are both set; a null for either throws
        // here.
        DynamicObject parentDy = structDy.getDynamicObject("parent");

        //校验上下级行政组织类型是否符合限制条件
        String parentOrgTypeStdId = parentDy.getString("adminorgtype.id");
        String curOrgTypeStdId = billDy.getString("adminorgtype.id");
        // Compares the parent's adminorgtype.id with the bill's. On failure the row already has
        // its message, and null is returned before any field is set.
        if (!validateAdminOrgOrgTypeInfoByRules(rowData, parentOrgTypeStdId, curOrgTypeStdId)) {
            return null;
        }

        // Fields common to both bill kinds: the resolved parent, the current user as tracepeople,
        // effectstatus "1", a fixed change description and the row's admin org entity.
        billDy.set("parent", parentDy);
        billDy.set("tracepeople", RequestContext.get().getUserId());
        billDy.set("effectstatus", "1");//生效状态默认为已生效
        billDy.set("changedesc",
                ResManager.loadKDString("行政组织导入", "HRImportAdminOrgPlugin_39", "hrmp-hbos-formplugin"));
        billDy.set("adminorg", rowData.getMainEntityDy());
        Date now = getNowOneDate();//给个默认生效日期
        // Change bill: effective from today's midnight, with change operation id 1020. An index of
        // 0 is cleared to null rather than saved as 0.
        if (isOverrideOp && !unUsingOrg) {
            billDy.set("effectdate", now);//修改类
            HRBaseServiceHelper changeoperHelper = new HRBaseServiceHelper("hbss_changeoper");
            DynamicObject changeoperDy = changeoperHelper.generateEmptyDynamicObject();
            changeoperDy.set("id", "1020");
            billDy.set("changeoper", changeoperDy);
            if (0 == billDy.getInt("index")) {
                billDy.set("index", null);
            }
        } else {
            // New bill: effdt defaults to today's midnight. For organisations whose enable is not
            // "2", change operation 1010 is set and company, city, short name, index and
            // establishment date are derived. A row with enable "2" keeps only the copied values.
            billDy.set("effdt", now);//调整类一
            if (!unUsingOrg) {
                HRBaseServiceHelper changeoperHelper = new HRBaseServiceHelper("hbss_changeoper");
                DynamicObject changeoperDy = changeoperHelper.generateEmptyDynamicObject();
                changeoperDy.set("id", "1010");
                billDy.set("changeoper", changeoperDy);
                // A missing company only produces a message; the bill is still built and returned
                // with company null.
                DynamicObject company = computeCompany(rowData, rowAllDataList);
                if (Objects.isNull(company)) {
                    rowData.getImportLogger().log(rowData.getRownum(),
                            ResManager.loadKDString("行政组织未找到所在公司。",
                                    "HRImportAdminOrgPlugin_41", "hrmp-hbos-formplugin"));
                }
                // Fills short name, index and city where the import left them blank, taking the
                // city from the parent.
                handleRelationFields(billDy, parentDy);
                billDy.set("company", company);

                //调整类一需处理成立日期的生效日期场景
                handleEstablishmentdate(rowData, billDy);
            }
        }
        // Runs for every bill kind, so company and group types get companyname equal to name on
        // both new and change bills.
        handleCompany(billDy);
        // Each bill gets a fresh id from the ORM for the chosen entity, separate from the admin
        // org id held in adminorg.
        billDy.set("id", ORM.create().genLongId(entityName));
        return billDy;
    }

    //处理关联数据
    private void handleRelationFields(DynamicObject billDy, DynamicObject parentDy) {
        // An empty short name copies the full name, an index of 0 becomes 999, and a missing city
        // is taken from the parent object.
        String simplename = billDy.getString("simplename");
        if (HRStringUtils.isEmpty(simplename)) {
            billDy.set("simplename", billDy.get("name"));
        }
        if (0 == billDy.getInt("index")) {
            billDy.set("index", 999);
        }
        DynamicObject cityDy = parentDy.getDynamicObject("city");
        if (Objects.isNull(billDy.get("city"))) {
            billDy.set("city", cityDy);
        }
    }

    /**
     * 取当天零点时间
     * @return Date
     */
    private Date getNowOneDate() {
        // Midnight at the start of the current day in the JVM's default zone; any time during a
        // day yields that day's 00:00 local time. Used as the default effective and establishment
        // date.
        ZonedDateTime zonedDateTime = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }

    //处理成立日期的生效日期场景
    private void handleEstablishmentdate(MultiEntityRowData rowData, DynamicObject billDy) {
        // Aligns the establishment date with the parent's. The row's date comes from the main
        // entity and the parent's from the bill's parent. If the parent has no date, a message is
        // logged and the bill keeps its copied date and today's effdt.
        Date establishmentDate = rowData.getMainEntityDy().getDate("establishmentdate");
        //获取上级成立日期
        DynamicObject parent = billDy.getDynamicObject("parent");
        Date parentEstablishmentDate = parent.getDate("establishmentdate");
        if (Objects.isNull(parentEstablishmentDate)) {
            rowData.getImportLogger().log(rowData.getRownum(),
                    ResManager.loadKDString("上级成立日期为空", "HRImportAdminOrgPlugin_18",
                            "hrmp-hbos-formplugin"));
            return;
        }
        // A blank date makes both establishmentdate and effdt take the parent's date. Example: the
        // parent was founded ten days ago and the child typed a date three days before that;
        // dayBefore is true, so both fields become the parent's date. A date between the parent's
        // and today is kept, and effdt stays at today's midnight.
        if (Objects.isNull(establishmentDate)) {
            //当成立日期为空时，成立日期默认为上级成立日期，生效日期默认为上级成立日期
            billDy.set("establishmentdate", parentEstablishmentDate);
            billDy.set("effdt", parentEstablishmentDate);
        } else if (Objects.nonNull(establishmentDate)) {
            //早于上级
            if (HRDateTimeUtils.dayBefore(establishmentDate, parentEstablishmentDate)) {
                billDy.set("establishmentdate", parentEstablishmentDate);
                billDy.set("effdt", parentEstablishmentDate);
            } else if (HRDateTimeUtils.dayBefore(getNowOneDate(), establishmentDate)) {
                // A future date is pulled back to today's midnight for establishmentdate only;
                // effdt already holds today's midnight.
                billDy.set("establishmentdate", getNowOneDate());
            }
        }
    }

    /**
     * 设置公司名称
     * <li>当行政组织类型为“公司”或“集团”的公司名称为行政组织名称。</li>
     * @param billDy
     */
    private void handleCompany(DynamicObject billDy) {
        // The type name is compared with the localised 公司 and 集团 labels; a blank type leaves
        // companyname unchanged.
        String adminorgtype = billDy.getString("adminorgtype.name");
        if (HRStringUtils.isEmpty(adminorgtype)) {
            return;
        }
        if (adminorgtype.equals(
                ResManager.loadKDString("公司", "HRImportAdminOrgPlugin_1", "hrmp-hbos-formplugin"))
                || adminorgtype.equals(
                ResManager.loadKDString("集团", "HRImportAdminOrgPlugin_2", "hrmp-hbos-formplugin"))) {
            billDy.set("companyname", billDy.getString("name"));
        }
    }

    /**
     * 行政组织类型的限制条件<br>
     * 以本行政组织类型为例；本组织类型标识为"1010"时，可添加上级组织类型为"集团"、"区域"的行政组织；
     * 本组织类型标识为"1020"时，可添加上级组织类型为"公司"、"集团"、"区域"的行政组织；
     * 其他组织类型不做限制。
     *
     *
     * @param rowData            当前导入的组织信息行数据
     * @param parentOrgTypeStdId 上级行政组织类型
     * @param curOrgTypeStdId    当前导入的行政组织类型
     * @return
     */
    private boolean validateAdminOrgOrgTypeInfoByRules(MultiEntityRowData rowData, String parentOrgTypeStdId, String curOrgTypeStdId) {
        // Checks the type ids of child and parent. A child of type 1010 needs a parent of type
        // 1010 or 1030. A child of type 1020 is refused only when the parent is 1040. Types 1030,
        // 1040 and any other id pass. Example: a 1010 child under a 1040 parent logs and returns
        // false, so convertToOpEntity returns null.
        String param;
        switch (curOrgTypeStdId) {
            case "1010":
                /*
                本组织类型标示为"1010"时，可添加上级组织类型为"集团"、"区域"的行政组织；
                * */
                if (!"1010".equals(parentOrgTypeStdId) && !"1030".equals(parentOrgTypeStdId)) {
                    // The message names the allowed parent types and the child's type name from
                    // the main entity.
                    param = ResManager.loadKDString("集团、区域", "HRImportAdminOrgPlugin_43", "hrmp-hbos-formplugin");
                    rowData.getImportLogger().log(rowData.getRownum(),
                            String.format(ResManager.loadKDString("行政组织类型为%s的上级行政组织类型只能为%s，请重新输入！",
                                    "HRImportAdminOrgPlugin_42", "hrmp-hbos-formplugin"),
                                    rowData.getMainEntityDy().getString("adminorgtype.name"), param));
                    return false;
                }
                break;
            case "1020":
                /*
                 本组织类型标示为"1020"时，可添加上级组织类型为"公司"、"集团"、"区域"的行政组织；
                * */
                if ("1040".equals(parentOrgTypeStdId)) {
                    param = ResManager.loadKDString("集团、区域、公司", "HRImportAdminOrgPlugin_44", "hrmp-hbos-formplugin");
                    rowData.getImportLogger().log(rowData.getRownum(),
                            String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s，请重新输入！",
                                    "HRImportAdminOrgPlugin_42", "hrmp-hbos-formplugin"),
                                    rowData.getMainEntityDy().getString("adminorgtype.name"), param));
                    return false;
                }
                break;
            case "1030":
                break;
            case "1040":
                break;
        }
        return true;
    }

    /**
     * Type ids "1020" and "1010" are their own company. Other types take the parent's company from
     * the database, or recurse into the parent row of this batch when the parent is not stored
     * yet. A parent chain that cycles back within the batch gives null.
     */
    private DynamicObject computeCompany(MultiEntityRowData currentData, List<MultiEntityRowData> rowAllDataList) {
        // A null row ends the climb with no company.
        if (Objects.isNull(currentData)) {
            return null;
        }
        DynamicObject adminorg = currentData.getMainEntityDy();
        // A company already cached for this org id is returned before any type test or query.
        DynamicObject company = companyCache.get(adminorg.getLong("id"));
        if (Objects.nonNull(company)) {
            return company;
        }
        DynamicObject type = adminorg.getDynamicObject("adminorgtype");
        Long typeId = type.getLong("id");
        // Organisations of type id 1020 or 1010 are their own company, so the row's own main
        // entity is returned and nothing is cached.
        if (HRStringUtils.equals("1020", typeId.toString())) {
            return adminorg;
        }
        if (HRStringUtils.equals("1010", typeId.toString())) {
            return adminorg;
        }
        //获取父数据
        DynamicObject parent = ((DynamicObject) currentData.getRowDynamicObject()
                .get(getAdminOrgPageInfo().getAdminStructPageNumber()))
                .getDynamicObject("parent");
        // No parent reference gives null, which convertToOpEntity logs as company not found.
        if (Objects.isNull(parent)) {
            return null;
        }
        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("hbos_adminorg");
        Long parentOrgId = parent.getLong("id");
        QFilter filter = new QFilter("id", "=", parentOrgId);
        // Looks up the stored parent's company id and number. The result is cached under the
        // current row's org id, so a sibling under the same parent still runs its own query once.
        DynamicObject companyReal = companyServiceHelper.queryOne("company.id,company.number", filter);
        if (Objects.isNull(companyReal)) {
            //在本批次导入数据中回溯上级，排除自身
            Optional<MultiEntityRowData> parentRowData =
                    rowAllDataList.stream().filter(rowData -> rowData.getMainEntityDy().getLong("id") != currentData.getMainEntityDy().getLong("id"))
                            .filter(rowData -> rowData.getMainEntityDy().getLong("id") == parentOrgId).findAny();
            // The parent is not stored, so the batch row with the parent's id is followed.
            // companyPath.add returns false when that id is already on the current climb, which
            // ends a cycle: rows 1 and 2 naming each other as parent give null instead of endless
            // recursion. The id is removed after the call so other rows can climb through it.
            if (parentRowData.isPresent() && companyPath.add(parentOrgId)) {
                DynamicObject parentCompany = computeCompany(parentRowData.get(), rowAllDataList);
                companyPath.remove(parentOrgId);
                return parentCompany;
            } else {
                return null;
            }
        } else {
            DynamicObject companyDy = companyReal.getDynamicObject("company");
            companyCache.put(adminorg.getLong("id"), companyDy);
            return companyDy;
        }
    }

    /**
     * 按操作类型分组待保存数据，新增数据按上下级关系排序。
     * @param rowDataList
     * @return
     */
    @Override
    protected Map<String, List<DynamicObject>> callOpSave(List<MultiEntityRowData> rowDataList) {
        // Splits the bills into operation groups: override rows go to submitandchange and all
        // others to save. New bills are then reordered so that every parent created in this batch
        // comes before its children.
        Map<String, List<DynamicObject>> returnMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
        Multimap<Long, Long> orgAndParentMap = HashMultimap.create();
        Map<Long, MultiEntityRowData> orgAndRowDataMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
        rowDataList.stream()
                .forEach(rowData -> {
                    //默认为save
                    String key = "save";
                    DynamicObject opEntity = rowData.getOpEntity();
                    // Only rows still marked override reach this group, because convertToOpEntity
                    // has already switched override rows with enable "2" to new.
                    if (HRStringUtils.equals(rowData.getOptionCode(), "override")) {
                        key = "submitandchange";
                    } else {
                        //调整类一
                        Long orgId = opEntity.getLong("adminorg.id");
                        Long parentId = opEntity.getLong("parent.id");
                        // Records child-to-parent links for new bills only; the HashMultimap keeps
                        // one entry per distinct pair.
                        orgAndParentMap.put(orgId, parentId);
                        orgAndRowDataMap.put(orgId, rowData);
                    }
                    List<DynamicObject> dyList = returnMap.get(key);
                    if (Objects.isNull(dyList)) {
                        dyList = Lists.newArrayListWithCapacity(rowDataList.size());
                        returnMap.put(key, dyList);
                    }
                    dyList.add(opEntity);
                });
        //查找上级id去掉下级id（本批次导入组织）
        Set<Long> rootSet = Sets.difference(Sets.newHashSet(orgAndParentMap.values()), orgAndParentMap.keySet())
                .copyInto(Sets.newHashSetWithExpectedSize(16));
        // Roots are parent ids that are not themselves created in this batch. Example: new orgs 10
        // under 1, 11 under 10 and 12 under 2 give parents {1, 10, 2} minus {10, 11, 12} = {1, 2}.
        // With no root, the save list is returned in sheet order.
        if (rootSet.size() == 0) {
            return returnMap;
        }
        List<DynamicObject> sortedList = Lists.newArrayListWithExpectedSize(rowDataList.size());
        // Each root adds its subtree in turn. The roots come from a HashSet, so separate subtrees
        // need not follow sheet order.
        rootSet.stream().forEach(rootId -> {
            makeTree(returnMap.get("save"), rootId, sortedList);
        });
        setCity(sortedList);
        // The save list is rebuilt in place from the sorted list. It exists whenever there is a
        // root, since roots come only from bills that went into save.
        returnMap.get("save").clear();
        returnMap.get("save").addAll(sortedList);
        return returnMap;
    }

    /**
     * Fills a missing city from the parent bill in this batch. The list is parent-first and
     * processed in order, so a city set on a parent is already there when its child is reached.
     * Example: if 10 has a city and neither 11 nor its child 12 has one, 11 and then 12 inherit
     * it.
     */
    private void setCity(List<DynamicObject> sortedList) {
        Map<Long, DynamicObject> idAndDyMap = sortedList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), Function.identity()));
        sortedList.stream().filter(dy -> Objects.isNull(dy.get("city"))).forEach(dy -> {
            Long orgId = dy.getLong("parent.id");
            DynamicObject parentDy = idAndDyMap.get(orgId);
            Optional.ofNullable(parentDy).map(parent -> parent.get("city"))
                    .ifPresent(cityDy -> dy.set("city", cityDy));
        });
    }

    /**
     * Appends the bills whose parent is rootId, then repeats for each of those children on the
     * bills that were not children of rootId. Example: for root 1 it adds 10, then finds 11 under
     * 10 among the rest, then 12 under 11.
     */
    private void makeTree(List<DynamicObject> dyList, Long rootId, List<DynamicObject> sortedList) {
        List<DynamicObject> childrenList = dyList.stream()
                .filter(dy -> Objects.equals(dy.getLong("parent.id"), rootId))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childrenList)) {
            return;
        }
        //添加到父之下
        sortedList.addAll(childrenList);
        List<DynamicObject> successorList = dyList.stream()
                .filter(dy -> !Objects.equals(dy.getLong("parent.id"), rootId)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(successorList)) {
            return;
        }
        // Each recursive call works on a shorter list, because the matched children were left out
        // of successorList before going down.
        childrenList.forEach(child -> makeTree(successorList, child.getLong("adminorg.id"), sortedList));
    }

    /**
     * Logs that the typed admin org number has no stored match, reading the number from the main
     * entity's JSON, and returns true.
     */
    @Override
    protected boolean logUpdateExistsEntityErrorMsg(MultiEntityRowData rowData, ImportLogger importLogger) {
        String msg = String.format(ResManager.loadKDString("行政组织编码未找到匹配值{%s}；",
                "HRImportAdminOrgPlugin_30", "hrmp-hbos-formplugin"),
                ((JSONObject) rowData.getEntityJson().get(rowData.getMainEntity())).get("number"));
        importLogger.log(rowData.getRownum(), msg);
        return true;
    }

    /**
     * Called for a row that matched a stored record, whose columns dataSetMap holds. Checks that
     * the record is still staged and its type unchanged, then fills the fields the sheet left
     * blank from the stored values.
     */
    @Override
    protected void validateExistDynamicObject(MultiEntityRowData rowData, Map<String, Object> dataSetMap,
                                              ImportLogger importLogger) {
        // A null map means there is no stored record to compare with, so nothing is checked or
        // merged.
        if (Objects.isNull(dataSetMap)) {
            return;
        }
        // Only status "A" may be updated, and the message reports anything else. The checks
        // continue after logging.
        String status = dataSetMap.get("status").toString();
        //只能修改暂存态的数据
        if (!Objects.equals("A", status)) {
            importLogger.log(rowData.getRownum(),
                    ResManager.loadKDString("行政组织只能更新暂存的数据；",
                            "HRImportAdminOrgPlugin_32", "hrmp-hbos-formplugin"));
        }
        //组织类型不可更改，此处做校验提示
        Object adminorgtypeSoure = dataSetMap.get("adminorgtype.name");
        // The stored type name must equal the typed one; this read needs the row's JSON to contain
        // an adminorgtype object.
        JSONObject adminorgtypeJson =
                (JSONObject) ((JSONObject) rowData.getEntityJson().get(rowData.getMainEntity())).get("adminorgtype");
        String adminorgtype = adminorgtypeJson.getString("name");
        if (!Objects.equals(adminorgtypeSoure, adminorgtype)) {
            importLogger.log(rowData.getRownum(),
                    ResManager.loadKDString("行政组织类型不可更改；",
                            "HRImportAdminOrgPlugin_33", "hrmp-hbos-formplugin"));
        }
        //处理主实体的成立日期，读取数据库的成立日期赋值到主实体上
        if (Objects.isNull(rowData.getMainEntityDy().get("establishmentdate"))) {
            // A blank establishment date on the main entity takes the stored one.
            rowData.getMainEntityDy().set("establishmentdate", dataSetMap.get("establishmentdate"));
        }
        //赋值数据库不为空的字段值
        Map<String, DynamicObject> subEntityMap = assemebleDynamicObjectByDataSet(rowData, dataSetMap);
        //获取导入数据未更改的字段二次赋值
        Map<String, DynamicObject> entriesOnlyOnFromDB = Maps
                .difference(subEntityMap, rowData.getRowDynamicObject())
                .entriesOnlyOnLeft();
        // Sub-entities that exist in the database but are absent from the row are added whole;
        // entriesOnlyOnLeft keeps the keys found only in subEntityMap.
        rowData.getRowDynamicObject().putAll(entriesOnlyOnFromDB);
        // Every entity except the structure page then has its blank fields filled from the stored
        // copy; the structure page stays as imported.
        rowData.getRowDynamicObject().forEach((entityName, entityDy) -> {
            if (!HRStringUtils.equals(getAdminOrgPageInfo().getAdminStructPageNumber(), entityName)) {
                copyFieldValueIfNull(entityName, subEntityMap.get(entityName), entityDy);
            }
        });
    }

    /**
     * 字段值为null时，由原值赋值新值
     * @param fromDy
     * @param toDy
     */
    private void copyFieldValueIfNull(String entityName, DynamicObject fromDy, DynamicObject toDy) {
        // Walks every field in the entity's metadata and hands each to handleComplexType. An
        // entity with no stored copy passes null, and nothing is copied.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        allFields.forEach((field, prop) -> {
            //空判断 - from null
            //目标判断 - to null
            handleComplexType(fromDy, toDy, field, prop);
        });
    }

    /**
     * Multi-language fields are filled per language: zh_CN, zh_TW and en each take the stored text
     * only when the imported text for that language is empty. Other fields go through
     * checkCanCopy.
     */
    private void handleComplexType(DynamicObject fromDy, DynamicObject toDy, String field, IDataEntityProperty prop) {
        if (Objects.isNull(fromDy) || Objects.isNull(toDy)) {
            return;
        }
        boolean containField = toDy.getDataEntityType().getProperties().containsKey(field);
        if (containField && MuliLangTextProp.class.isAssignableFrom(prop.getClass())) {
            ILocaleString fromLocaleString = fromDy.getLocaleString(prop);
            ILocaleString toLocaleString = toDy.getLocaleString(prop);
            if (HRStringUtils.isEmpty(toLocaleString.getLocaleValue_zh_CN())) {
                toLocaleString.setLocaleValue_zh_CN(fromLocaleString.getLocaleValue_zh_CN());
            }
            if (HRStringUtils.isEmpty(toLocaleString.getLocaleValue_zh_TW())) {
                toLocaleString.setLocaleValue_zh_TW(fromLocaleString.getLocaleValue_zh_TW());
            }
            if (HRStringUtils.isEmpty(toLocaleString.getLocaleValue_en())) {
                toLocaleString.setLocaleValue_en(fromLocaleString.getLocaleValue_en());
            }
        } else if (checkCanCopy(toDy, field, containField)) {
            // Overwrites with the stored value, which may itself be null.
            toDy.set(field, fromDy.get(field));
        }
    }

    /**
     * A target field counts as blank when it is null, prints as "0" or prints as empty. Example:
     * an imported index of 0 or a missing city is replaced by the stored value. A BigDecimal of
     * 0.00 prints as "0.00" and a false flag prints as "false", so both stay. A field the target
     * lacks is never copied.
     */
    private boolean checkCanCopy(DynamicObject toDy, String field, boolean containField) {
        if (!containField || Objects.isNull(toDy)) {
            return Boolean.FALSE;
        }
        boolean isNull = Objects.isNull(toDy.get(field));
        boolean numberCheck = isNull || Objects.equals(String.valueOf(0), String.valueOf(toDy.get(field)));
        boolean isEmpty = isNull || HRStringUtils.isEmpty(String.valueOf(toDy.get(field)));
        return numberCheck || isEmpty;
    }

    /**
     * 将数据库查询出来的字段值赋值到导入的实体对象
     * @param rowData
     * @param dataSetMap
     * @return
     */
    private Map<String, DynamicObject> assemebleDynamicObjectByDataSet(MultiEntityRowData rowData,
                                                                       Map<String, Object> dataSetMap) {
        // Builds one DynamicObject per entity from the columns listed in fieldCacheTable; an
        // entity with no non-null column gets no object.
        Map<String, DynamicObject> subEntityMap = Maps.newHashMapWithExpectedSize(3);
        for (Table.Cell<String, String, IDataEntityProperty> cell : fieldCacheTable.cellSet()) {
            assembleSubEntityByDataSet(rowData, dataSetMap, subEntityMap, cell);
        }
        return subEntityMap;
    }

    /**
     * 从dataSetMap获取值赋值到cell，如果有值，则创建一个subEntityDy
     * @param rowData
     * @param dataSetMap
     * @param subEntityMap
     * @param cell
     */
    private void assembleSubEntityByDataSet(MultiEntityRowData rowData, Map<String, Object> dataSetMap,
                                            Map<String, DynamicObject> subEntityMap,
                                            Table.Cell<String, String, IDataEntityProperty> cell) {
        // Handles one cached column. It reads the column's stored value and creates the entity's
        // object the first time a non-null value appears. It then sets the value either as a plain
        // field or along a base-data path.
        String entityName = cell.getRowKey();
        IDataEntityProperty prop = cell.getValue();
        String field = cell.getColumnKey();
        Object valueOfDB = dataSetMap.get(field);
        DynamicObject subEntityDy = subEntityMap.get(entityName);
        boolean isMainEntity = false;
        // A sub-page's id column is prefixed with its entity name, as in entity.id, while the main
        // entity's is plain id, matching how the column keys were built.
        String pkField = new StringBuilder().append(entityName).append(JOIN_POINT).append("id").toString();
        if (HRStringUtils.equals(rowData.getMainEntity(), entityName)) {
            pkField = "id";
            isMainEntity = true;
        }
        if (Objects.nonNull(valueOfDB) && Objects.isNull(subEntityDy)) {
            subEntityDy = createInstanceDy(entityName);
            subEntityDy.set("id", dataSetMap.get(pkField));
            subEntityMap.put(entityName, subEntityDy);
        }
        if (Objects.nonNull(valueOfDB)) {
            //基础资料字段以及主实体设置基础资料问题
            if (prop instanceof BasedataProp) {
                // Base-data fields have two columns, .id and .number. A missing or 0 id means no
                // reference, so nothing is set. Otherwise an empty base-data object is attached
                // once, and the column path without the entity prefix is set on the entity object;
                // for example, entity.companytype.number becomes companytype.number.
                BasedataProp basedataProp = (BasedataProp) prop;
                String idPk =
                        assembleColumnKey(isMainEntity, entityName, Lists.newArrayList(basedataProp.getName(), "id"));
                Object pkValue = dataSetMap.get(idPk);
                if (Objects.isNull(pkValue) || Objects.equals("0", String.valueOf(pkValue))) {
                    return;
                }
                DynamicObject basedataDy = subEntityDy.getDynamicObject(prop.getName());
                if (Objects.isNull(basedataDy)) {
                    basedataDy = createInstanceDy(basedataProp.getBaseEntityId());
                    subEntityDy.set(prop.getName(), basedataDy);
                }
                subEntityDy.set(field.replace(entityName + JOIN_POINT, ""), valueOfDB);
            } else {
                // Plain fields are set by property name with the stored value.
                subEntityDy.set(prop.getName(), valueOfDB);
            }
        }
    }

    /**
     * Creates an empty object of the named entity type from its metadata.
     */
    private DynamicObject createInstanceDy(String entityName) {
        return (DynamicObject) MetadataServiceHelper.getDataEntityType(entityName).createInstance();
    }

    /**
     * 去除导入数据中编码重复的行
     * @param importLogger
     * @param optionCode
     * @param rowDataList
     */
    @Override
    protected void extendProcessRowData(ImportLogger importLogger, String optionCode,
                                        List<MultiEntityRowData> rowDataList) {
        // Removes rows whose number repeats within the same group. The forward pass handles new
        // rows whose enable is not "2" and keeps the first of each number. The backward pass
        // handles override rows and rows with enable "2" and keeps the last. Example: rows A (new,
        // X), B (new, X), C (override, Y) and D (override, Y) leave A and D.
        if (CollectionUtils.isEmpty(rowDataList)) {
            return;
        }
        Map<String, MultiEntityRowData> fliteredTempMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
        ListIterator<MultiEntityRowData> iterator = rowDataList.listIterator();
        // The forward pass leaves the shared iterator at the end of the list, where the backward
        // pass starts with hasPrevious, so these calls must keep this order.
        removeDuplicateOrderByAes(importLogger, fliteredTempMap, iterator);
        // Cleared so that a number seen among new rows does not count as a duplicate for override
        // rows.
        fliteredTempMap.clear();
        removeDuplicateOrderByDes(importLogger, fliteredTempMap, iterator);
    }

    private void removeDuplicateOrderByDes(ImportLogger importLogger,
                                           Map<String, MultiEntityRowData> fliteredTempMap,
                                           ListIterator<MultiEntityRowData> iterator) {
        while (iterator.hasPrevious()) {
            // The supplier moves the iterator back even when it returns null, so rows outside this
            // pass are still stepped over.
            removeDuplicateRowData(importLogger, fliteredTempMap, iterator, () -> {
                MultiEntityRowData rowData = iterator.previous();
                return HRStringUtils.equals(rowData.getOptionCode(), "override")
                        || isEditOrg(rowData) ? rowData : null;
            });
        }
    }

    private void removeDuplicateOrderByAes(ImportLogger importLogger,
                                           Map<String, MultiEntityRowData> fliteredTempMap,
                                           ListIterator<MultiEntityRowData> iterator) {
        while (iterator.hasNext()) {
            // The supplier moves the iterator forward even when it returns null, so rows outside
            // this pass are still stepped over.
            removeDuplicateRowData(importLogger, fliteredTempMap, iterator, () -> {
                MultiEntityRowData rowData = iterator.next();
                return HRStringUtils.equals(rowData.getOptionCode(), "new")
                        && !isEditOrg(rowData) ? rowData : null;
            });
        }
    }

    /**
     * Shared test for enable "2". Such rows join the backward pass with override rows, and
     * convertToOpEntity turns them into new bills without the derived company fields.
     */
    private boolean isEditOrg(MultiEntityRowData rowData) {
        return HRStringUtils.equals("2", rowData.getMainEntityDy().getString("enable"));
    }

    /**
     * 过滤首次导入重复的数据，仅保留第一条会保存，其余的从数据集中移除。
     * @param importLogger 导入日志
     * @param fliteredTempMap 第一条数据的映射表
     * @param iterator 数据集迭代器
     * @param rowDataSupplier 业务过滤条件
     */
    private void removeDuplicateRowData(ImportLogger importLogger,
                                        Map<String, MultiEntityRowData> fliteredTempMap,
                                        Iterator<MultiEntityRowData> iterator,
                                        Supplier<MultiEntityRowData> rowDataSupplier) {
        // A null from the supplier means the row belongs to the other pass, and it is left alone.
        MultiEntityRowData rowData = rowDataSupplier.get();
        if (Objects.isNull(rowData)) {
            return;
        }
        String number = rowData.getMainEntityDy().getString("number");
        MultiEntityRowData fisrtRowData = fliteredTempMap.get(number);
        if (Objects.nonNull(fisrtRowData)) {
            // remove() drops the element just returned by next or previous, so the later-seen
            // duplicate is removed in each direction. A null number is a valid map key, so rows
            // without a number are deduplicated among themselves too.
            iterator.remove();
        } else {
            fliteredTempMap.put(number, rowData);
        }
    }

    /**
     * 获取需要从数据库查询的主实体及子页面字段
     */
    @Override
    protected List<String> selectCustomMainEntityProps() {
        //一、获取单据字段作为基础
        Set<String> billFieldSet = getFieldSetByEntityName(getAdminOrgPageInfo().getAdminOrgchangeBillPageNumber());
        // The change bill's fields that have a non-empty alias, minus these four audit fields,
        // form the pool from which dataset columns are chosen.
        Set<String> ignoreKeys = Sets.newHashSet("modifier", "creator", "createtime", "modifytime");
        billFieldSet.removeAll(ignoreKeys);
        List<String> fieldList = Lists.newArrayListWithExpectedSize(16);
        //收集各子页面与单据共有的字段
        Lists.newArrayList(getAdminOrgPageInfo().getAdminOrgInfoComp(),
                        getAdminOrgPageInfo().getAdminOrgInfoDep(),
                        getAdminOrgPageInfo().getAdminOrgInfoContact(),
                        getAdminOrgPageInfo().getAdminOrgInfoGroup())
                .stream()
                .forEach((entityName) -> {
                    // For each sub-page, fields shared with the bill become cached columns keyed
                    // entity.field. A base-data field yields two columns, entity.field.id and
                    // entity.field.number.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
                    Set<String> aliasSet = getFieldSetByEntityName(dataEntityType);
                    Set<String> shareFieldSet = Sets.intersection(billFieldSet, aliasSet)
                            .copyInto(Sets.newHashSetWithExpectedSize(billFieldSet.size()));
                    shareFieldSet.stream().forEach(field -> {
                        IDataEntityProperty prop = dataEntityType.getAllFields().get(field);
                        if (prop instanceof BasedataProp) {
                            String basedataIdKey = assembleColumnKey(false, entityName,
                                    Lists.newArrayList(prop.getName(), "id"));
                            String basedataNumberKey = assembleColumnKey(false, entityName,
                                    Lists.newArrayList(prop.getName(), "number"));
                            fieldCacheTable.put(entityName, basedataIdKey, dataEntityType.getAllFields().get(field));
                            fieldCacheTable.put(entityName, basedataNumberKey, dataEntityType.getAllFields().get(field));
                            //主实体外字段由实体名作前缀
                        } else {
                            fieldCacheTable.put(entityName,
                                    assembleColumnKey(false, entityName, Lists.newArrayList(field)),
                                    dataEntityType.getAllFields().get(field));
                        }
                    });
                });
        // Adds the main entity's columns from its fixed field list.
        handleMainEntitySpec(billFieldSet);
        // Returns every column key in the table. Repeated calls put the same cells again, which
        // replaces them rather than duplicating them.
        fieldList.addAll(fieldCacheTable.columnKeySet());
        return fieldList;
    }

    /**
     * 处理主实体特殊字段
     * @param billFieldSet
     */
    private void handleMainEntitySpec(Set<String> billFieldSet) {
        //获取主实体字段
        Set<String> customFieldSet = Sets.newHashSet(
                "company",
                "city",
                "businessaddress",
                "status",
                "enable",
                "structnumber",
                "establishmentdate",
                "simplename",
                "adminorglayer",
                "index",
                "description"
        );
        // Only the listed fields that the change bill also has are cached, under plain names such
        // as index, or company.id and company.number for base data.
        String mainEntityName = getAdminOrgPageInfo().getAdminOrgPageNumber();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(mainEntityName);
        Set<String> shareFieldSet = Sets.intersection(customFieldSet, billFieldSet)
                .copyInto(Sets.newHashSetWithExpectedSize(billFieldSet.size()));
        shareFieldSet.stream().forEach(field -> {
            IDataEntityProperty prop = dataEntityType.getAllFields().get(field);
            if (prop instanceof BasedataProp) {
                String basedataIdKey = assembleColumnKey(true, mainEntityName,
                        Lists.newArrayList(prop.getName(), "id"));
                String basedataNumberKey = assembleColumnKey(true, mainEntityName,
                        Lists.newArrayList(prop.getName(), "number"));
                fieldCacheTable.put(mainEntityName, basedataIdKey, dataEntityType.getAllFields().get(field));
                fieldCacheTable.put(mainEntityName, basedataNumberKey, dataEntityType.getAllFields().get(field));
            } else {
                fieldCacheTable.put(mainEntityName, field, dataEntityType.getAllFields().get(field));
            }
        });
    }

    /**
     * Joins the path with dots and prefixes the entity name for sub-pages: (false, E, [city, id])
     * gives E.city.id, and (true, E, [city, id]) gives city.id. It inserts into the given list, so
     * callers pass a fresh list.
     */
    private String assembleColumnKey(boolean isMainEntity, String entityName, List<String> pathList) {
        if (isMainEntity) {
            return String.join(JOIN_POINT, pathList);
        }
        pathList.add(0, entityName);
        return String.join(JOIN_POINT, pathList);
    }

    private Set<String> getFieldSetByEntityName(String entityName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        return getFieldSetByEntityName(dataEntityType);
    }

    /**
     * Collects the names of properties with a non-empty alias, in metadata order since the set is
     * linked.
     */
    private Set<String> getFieldSetByEntityName(MainEntityType dataEntityType) {
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Set<String> fieldSet = Sets.newLinkedHashSetWithExpectedSize(16);
        allFields.values().stream().filter(prop -> !HRStringUtils.isEmpty(prop.getAlias()))
                .forEach(prop -> fieldSet.add(prop.getName()));
        return fieldSet;
    }

}
