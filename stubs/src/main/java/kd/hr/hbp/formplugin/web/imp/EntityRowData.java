// Stand-in for the platform: a row of a one-entity import: its sheet values and its object.
package kd.hr.hbp.formplugin.web.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityRowData {

    private final Integer excelLineIndex;
    private final String optionCode;
    private final JSONObject entityJson;
    private final Map<String, DynamicObject> rowDynamicObject = new LinkedHashMap<>();

    public EntityRowData(Integer excelLineIndex, String optionCode, JSONObject entityJson) {
        this.excelLineIndex = excelLineIndex;
        this.optionCode = optionCode;
        this.entityJson = entityJson;
    }

    public Integer getExcelLineIndex() {
        return excelLineIndex;
    }

    public String getOptionCode() {
        return optionCode;
    }

    /** The row's values of the entity as the sheet gives them. */
    public JSONObject getEntityJson() {
        return entityJson;
    }

    /** The row's object, by entity. */
    public Map<String, DynamicObject> getRowDynamicObject() {
        return rowDynamicObject;
    }
}
