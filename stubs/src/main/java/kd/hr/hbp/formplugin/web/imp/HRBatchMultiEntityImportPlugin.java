// Stand-in for the platform: the base of a plug-in that imports the rows of a sheet into a main entity and its sub-entities.
package kd.hr.hbp.formplugin.web.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;

/**
 * As the one-entity import (see HRBatchImportPlugin), for rows that fill several entities
 * ({entity: {field: value}}; the form's entity is the main one). Each row gets an object of each of
 * its entities, only the sheet's values on it, a new main one whatever the row holds. For override the
 * stored main object whose updateRowdataByFileds field matches gives its id (none:
 * logUpdateExistsEntityErrorMsg), and its values go to validateExistDynamicObject after the
 * references are set: "id", the selectEntityProps of the main entity (a reference as .id, .name and
 * .number) and selectCustomMainEntityProps, where "<entity>.<field>" reads the row of a sub-entity
 * that has the main object's id. Then validateDynamicObject, extendProcessRowData on the rows that
 * pass, convertToOpEntity on each, callOpSave, and each list it gives is saved through its
 * operation. addExcludeEntityIds changes nothing here: only operation objects are saved.
 */
public class HRBatchMultiEntityImportPlugin extends HRBatchImportPlugin {

    @Override
    protected int importRows(List<ImportBillData> bills, ImportLogger logger, String optionCode) {
        String main = getView().getEntityId();
        String keyField = updateRowdataByFileds().get(main);
        boolean update = "override".equals(optionCode);
        List<String> customProps = update ? selectCustomMainEntityProps() : Collections.emptyList();
        List<MultiEntityRowData> rows = new ArrayList<>();
        Map<MultiEntityRowData, Map<String, Object>> stored = new HashMap<>();
        for (ImportBillData bill : bills) {
            JSONObject data = bill.getData().getJSONObject("data");
            MultiEntityRowData row = new MultiEntityRowData(bill.getData().getInteger("rownum"), data, optionCode, main, logger);
            row.getRowDynamicObject().put(main, newObject(main, false));
            for (String entity : data.keySet()) {
                fill(row.getRowDynamicObject().computeIfAbsent(entity, e -> newObject(e, false)), data.getJSONObject(entity));
            }
            if (update) {
                JSONObject mainJson = data.getJSONObject(main);
                DynamicObject found = findStored(main, keyField, mainJson == null ? null : mainJson.get(keyField));
                if (found == null) {
                    logUpdateExistsEntityErrorMsg(row, logger);
                } else {
                    row.getMainEntityDy().set("id", found.getPkValue());
                    stored.put(row, dataSet(found, customProps));
                }
            }
            rows.add(row);
        }
        List<MultiEntityRowData> passing = new ArrayList<>();
        for (MultiEntityRowData row : rows) {
            Integer line = row.getRownum();
            row.getRowDynamicObject().forEach((entity, obj) -> references(obj, row.getEntityJson().getJSONObject(entity))
                    .forEach((field, ref) -> {
                        if (!logger.isFailed(line)) {
                            List<DynamicObject> found = lookUp(obj, field, ref);
                            List<DynamicObject> chosen = new ArrayList<>();
                            validateBaseDataRef(found, field, entity, row, rows, () -> chosen);
                            setReference(obj, field, ref, chosen, found, entity, logger, line);
                        }
                    }));
            if (stored.containsKey(row) && !logger.isFailed(line)) {
                validateExistDynamicObject(row, stored.get(row), logger);
            }
            if (!logger.isFailed(line)) {
                validateDynamicObject(optionCode, row);
            }
            if (!logger.isFailed(line)) {
                passing.add(row);
            }
        }
        extendProcessRowData(logger, optionCode, passing);
        List<MultiEntityRowData> converted = new ArrayList<>();
        for (MultiEntityRowData row : passing) {
            if (!logger.isFailed(row.getRownum())) {
                row.setOpEntity(convertToOpEntity(row, passing));
                converted.add(row);
            }
        }
        converted.removeIf(row -> row.getOpEntity() == null || logger.isFailed(row.getRownum()));
        int saved = 0;
        for (Map.Entry<String, List<DynamicObject>> op : callOpSave(converted).entrySet()) {
            saved += save(op.getKey(), op.getValue());
        }
        return saved;
    }

    private Map<String, Object> dataSet(DynamicObject obj, List<String> customProps) {
        List<String> paths = new ArrayList<>(Collections.singletonList("id"));
        for (String p : selectEntityProps().getOrDefault(obj.getDataEntityType().getName(), Collections.emptySet())) {
            boolean ref = obj.getDataEntityType().getProperty(p) instanceof BasedataProp;
            paths.addAll(ref ? List.of(p + ".id", p + ".name", p + ".number") : List.of(p));
        }
        paths.addAll(customProps);
        Map<String, Object> values = new HashMap<>();
        for (String path : paths) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (obj.getDataEntityType().getProperty(head) == null && EntityMetadataCache.exists(head)) {
                DynamicObject page = ORM.create().loadSingle(head, obj.getPkValue());
                values.put(path, page == null ? null : plain(page.get(path.substring(head.length() + 1))));
            } else {
                values.put(path, plain(obj.get(path)));
            }
        }
        return values;
    }

    // ---- hooks ----

    /** Entities not saved on their own. */
    public Set<String> addExcludeEntityIds() {
        return new HashSet<>();
    }

    /** Further fields read of the stored main object on update. */
    protected List<String> selectCustomMainEntityProps() {
        return new ArrayList<>();
    }

    /** Chooses the record of a reference: the first found. */
    public boolean validateBaseDataRef(List<DynamicObject> dyobjs, String basedataId, String entityName,
            MultiEntityRowData currentRowData, List<MultiEntityRowData> rowDataList,
            Supplier<List<DynamicObject>> filterRefListSuppier) {
        if (!dyobjs.isEmpty()) {
            filterRefListSuppier.get().add(dyobjs.get(0));
        }
        return true;
    }

    protected boolean logUpdateExistsEntityErrorMsg(MultiEntityRowData rowData, ImportLogger importLogger) {
        return true;
    }

    protected void validateExistDynamicObject(MultiEntityRowData rowData, Map<String, Object> dataSetMap,
            ImportLogger importLogger) {
    }

    protected void validateDynamicObject(String optionCode, MultiEntityRowData rowData) {
    }

    protected void extendProcessRowData(ImportLogger importLogger, String optionCode, List<MultiEntityRowData> rowDataList) {
    }

    /** The object the row's operation saves: its main object. */
    protected DynamicObject convertToOpEntity(MultiEntityRowData rowData, List<MultiEntityRowData> rowAllDataList) {
        return rowData.getMainEntityDy();
    }

    /** The objects to save by operation key: every row's under save. */
    protected Map<String, List<DynamicObject>> callOpSave(List<MultiEntityRowData> rowDataList) {
        List<DynamicObject> objs = new ArrayList<>();
        rowDataList.forEach(row -> objs.add(row.getOpEntity()));
        return Collections.singletonMap("save", objs);
    }
}
