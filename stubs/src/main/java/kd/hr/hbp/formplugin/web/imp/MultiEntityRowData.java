// Stand-in for the platform: a row of an import into several entities: its sheet values, objects and operation object.
package kd.hr.hbp.formplugin.web.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;

public class MultiEntityRowData {

    private final Integer rownum;
    private final JSONObject entityJson;
    private final String mainEntity;
    private final ImportLogger importLogger;
    private final Map<String, DynamicObject> rowDynamicObject = new LinkedHashMap<>();
    private String optionCode;
    private DynamicObject opEntity;

    public MultiEntityRowData(Integer rownum, JSONObject entityJson, String optionCode, String mainEntity, ImportLogger importLogger) {
        this.rownum = rownum;
        this.entityJson = entityJson;
        this.optionCode = optionCode;
        this.mainEntity = mainEntity;
        this.importLogger = importLogger;
    }

    public Integer getRownum() {
        return rownum;
    }

    /** The row's values as the sheet gives them: entity number to its values. */
    public JSONObject getEntityJson() {
        return entityJson;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    /** The row's objects, by entity. */
    public Map<String, DynamicObject> getRowDynamicObject() {
        return rowDynamicObject;
    }

    public DynamicObject getMainEntityDy() {
        return rowDynamicObject.get(mainEntity);
    }

    /** The object the row's operation saves. */
    public DynamicObject getOpEntity() {
        return opEntity;
    }

    public void setOpEntity(DynamicObject opEntity) {
        this.opEntity = opEntity;
    }
}
