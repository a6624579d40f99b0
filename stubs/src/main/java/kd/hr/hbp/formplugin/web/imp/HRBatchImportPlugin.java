// Stand-in for the platform: the base of a plug-in that imports the rows of a sheet into one entity.
package kd.hr.hbp.formplugin.web.imp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

/**
 * The import form (its entity is the one imported) is opened with the custom params "importtype"
 * (new, override or overridenew) and "rows": the sheet as read, one JSON object a row,
 * {entity: {field: value}}, a reference given as {"importprop": "number", "number": .., "name": ..}.
 * Its operation "import" runs: wrapOriginalJson; for each row its object: a new one with an id (rows
 * may refer to each other), or the stored one whose updateRowdataByFileds field matches
 * (validateExistDynamicObject; none: logUpdateExistsEntityErrorMsg, or a new one for overridenew),
 * the sheet's plain values, afterCreateDynamicObjectProcess; then for each row its references (the
 * stored records whose importprop value matches, validateBaseDataRef with every row at hand,
 * logErrorMsg when none is found), setDynamicObjectValuesAfterPropsFilled, validateDynamicObject;
 * extendProcessRowData; the rows with no message are saved through the operation "save". A row with a
 * message logged has failed and skips the later steps. The form shows each failed row with its
 * messages, then the counts. Objects are read whole and the rows are handed on at once, so
 * selectEntityProps and configFecthQueenDataMode change nothing here.
 */
public class HRBatchImportPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(HRBatchImportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"import".equals(e.getOperateKey())) {
            return;
        }
        String optionCode = getView().getFormShowParameter().getCustomParam("importtype");
        JSONArray sheet = getView().getFormShowParameter().getCustomParam("rows");
        List<ImportBillData> rows = new ArrayList<>();
        for (int i = 0; i < sheet.size(); i++) {
            JSONObject row = sheet.getJSONObject(i);
            for (String entity : row.keySet()) {
                row.getJSONObject(entity).putIfAbsent("rownum", i + 1);
            }
            JSONObject data = new JSONObject();
            data.put("data", row);
            data.put("rownum", i + 1);
            rows.add(new ImportBillData(data));
        }
        ImportLogger logger = new ImportLogger();
        wrapOriginalJson(rows, logger, optionCode);
        int saved = importRows(rows, logger, optionCode);
        logger.getMessages().forEach((row, messages) -> getView().showErrorNotification(
                String.format("第%d行：%s", row, String.join("", messages))));
        getView().showMessage(String.format("引入成功%d行，失败%d行", saved, logger.getMessages().size()));
    }

    /** Imports the rows into the form's entity; the number of rows saved. */
    protected int importRows(List<ImportBillData> bills, ImportLogger logger, String optionCode) {
        String entity = getView().getEntityId();
        String keyField = updateRowdataByFileds().get(entity);
        boolean isNew = optionCode == null || optionCode.isEmpty() || "new".equals(optionCode);
        List<EntityRowData> rows = new ArrayList<>();
        for (ImportBillData bill : bills) {
            JSONObject json = bill.getData().getJSONObject("data").getJSONObject(entity);
            EntityRowData row = new EntityRowData(bill.getData().getInteger("rownum"), optionCode, json);
            DynamicObject obj = isNew ? null : findStored(entity, keyField, json.get(keyField));
            if (obj == null && !isNew && !"overridenew".equals(optionCode)) {
                logUpdateExistsEntityErrorMsg(entity, json, row.getExcelLineIndex(), Collections.singletonList(keyField), logger);
                continue;
            }
            row.getRowDynamicObject().put(entity, obj == null ? newObject(entity, true) : obj);
            if (obj != null) {
                validateExistDynamicObject(obj, entity, row, logger);
            }
            obj = row.getRowDynamicObject().get(entity);
            fill(obj, json);
            afterCreateDynamicObjectProcess(entity, obj, row, logger);
            rows.add(row);
        }
        Map<String, List<EntityRowData>> queue = Collections.singletonMap(entity, rows);
        List<EntityRowData> passing = new ArrayList<>();
        for (EntityRowData row : rows) {
            Integer line = row.getExcelLineIndex();
            DynamicObject obj = row.getRowDynamicObject().get(entity);
            Map<String, JSONObject> refs = references(obj, row.getEntityJson());
            refs.forEach((field, ref) -> {
                if (!logger.isFailed(line)) {
                    List<DynamicObject> found = lookUp(obj, field, ref);
                    validateBaseDataRef(found, entity, field, refs, queue, line, logger);
                    setReference(obj, field, ref, found, found, entity, logger, line);
                }
            });
            if (!logger.isFailed(line)) {
                setDynamicObjectValuesAfterPropsFilled(Collections.singletonList(obj), line, logger, optionCode, row);
                validateDynamicObject(Collections.singletonList(obj), entity, line, logger, optionCode, row);
            }
            if (!logger.isFailed(line)) {
                passing.add(row);
            }
        }
        extendProcessRowData(logger, optionCode, new HashMap<>(Collections.singletonMap(entity, passing)));
        List<DynamicObject> objs = new ArrayList<>();
        passing.stream().filter(row -> !logger.isFailed(row.getExcelLineIndex()))
                .forEach(row -> objs.add(row.getRowDynamicObject().get(entity)));
        return save("save", objs);
    }

    /** The stored object of the entity whose field holds the value; null when there is none. */
    protected DynamicObject findStored(String entity, String field, Object value) {
        List<DynamicObject> found = value == null ? Collections.emptyList()
                : ORM.create().load(entity, new QFilter[] { new QFilter(field, "=", value) }, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A new object of a row with an id; with the entity's defaults or only what the sheet gives. */
    protected DynamicObject newObject(String entity, boolean defaults) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = defaults ? (DynamicObject) type.createInstance() : new DynamicObject(type);
        obj.set("id", ORM.create().genLongId(entity));
        return obj;
    }

    /** Sets the sheet's plain values (references aside) on the object. */
    protected void fill(DynamicObject obj, JSONObject json) {
        if (json != null) {
            json.forEach((key, value) -> {
                IDataEntityProperty p = obj.getDataEntityType().getProperty(key);
                if (p instanceof FieldProp && !(p instanceof BasedataProp) && !"id".equals(key)) {
                    obj.set(key, value);
                }
            });
        }
    }

    /** The reference fields the sheet fills, with their values. */
    protected Map<String, JSONObject> references(DynamicObject obj, JSONObject json) {
        Map<String, JSONObject> refs = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((key, value) -> {
                if (obj.getDataEntityType().getProperty(key) instanceof BasedataProp && value instanceof JSONObject
                        && !isEmpty(text((JSONObject) value))) {
                    refs.put(key, (JSONObject) value);
                }
            });
        }
        return refs;
    }

    /** The stored records of the field's entity whose importprop value matches the sheet's. */
    protected List<DynamicObject> lookUp(DynamicObject obj, String field, JSONObject ref) {
        String entity = ((BasedataProp) obj.getDataEntityType().getProperty(field)).getBaseEntityId();
        return ORM.create().load(entity, new QFilter[] { new QFilter(ref.getString("importprop"), "=", text(ref)) }, null, 0);
    }

    /** Sets the first record chosen; when none was chosen and none found, logErrorMsg tells. */
    protected void setReference(DynamicObject obj, String field, JSONObject ref, List<DynamicObject> chosen,
            List<DynamicObject> found, String entity, ImportLogger logger, Integer line) {
        if (!chosen.isEmpty()) {
            obj.set(field, chosen.get(0));
        } else if (found.isEmpty()) {
            logErrorMsg(found, entity, logger, field, text(ref), ref.getString("importprop"), line);
        }
    }

    private static String text(JSONObject ref) {
        return ref.getString(ref.getString("importprop"));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Runs the operation on the objects; the number saved. */
    protected int save(String operationKey, List<DynamicObject> objs) {
        return new OperationServiceImpl().localInvokeOperation(operationKey, objs.toArray(new DynamicObject[0]), null)
                .getSuccessPkIds().size();
    }

    /** A flat value: a record's id, a text's value. */
    protected static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    // ---- hooks ----

    protected Object getModelInfo() {
        return null;
    }

    public boolean configFecthQueenDataMode() {
        return false;
    }

    /** The field that matches stored objects to rows, by entity. */
    public Map<String, String> updateRowdataByFileds() {
        return new HashMap<>();
    }

    /** The properties read of the records of each entity. */
    public Map<String, Set<String>> selectEntityProps() {
        return new HashMap<>();
    }

    protected void wrapOriginalJson(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) {
    }

    protected boolean logErrorMsg(List<DynamicObject> dynamicObjectList, String entityId, ImportLogger importLogger,
            String field, String value, String key, Integer rowNum) {
        return true;
    }

    protected boolean logUpdateExistsEntityErrorMsg(String entityId, Map<String, Object> entityJson,
            Integer excelLineIndex, List<String> keys, ImportLogger importLogger) {
        return true;
    }

    protected void validateExistDynamicObject(DynamicObject rowDynamicObject, String entityId, EntityRowData rowData,
            ImportLogger importLogger) {
    }

    public void afterCreateDynamicObjectProcess(String entityId, DynamicObject dynamicObject, EntityRowData rowData,
            ImportLogger importLogger) {
    }

    public boolean validateBaseDataRef(List<DynamicObject> dyobjs, String entityId, String baseDataId,
            Map<String, JSONObject> basedataValues, Map<String, List<EntityRowData>> entityQueenDataMap,
            Integer execlRow, ImportLogger importLogger) {
        return true;
    }

    public void setDynamicObjectValuesAfterPropsFilled(List<DynamicObject> rowDynamicObjectList, Integer excelLineIndex,
            ImportLogger importLogger, String optionCode, EntityRowData rowData) {
    }

    protected void validateDynamicObject(List<DynamicObject> rowDynamicObjectList, String entityId, Integer rowIndex,
            ImportLogger importLogger, String optionCode, EntityRowData rowData) {
    }

    protected void extendProcessRowData(ImportLogger importLogger, String optionCode,
            Map<String, List<EntityRowData>> entityQueenDataMap) {
    }
}
