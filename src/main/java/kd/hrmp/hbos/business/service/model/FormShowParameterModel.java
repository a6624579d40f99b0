package kd.hrmp.hbos.business.service.model;

import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * What the batch-operation confirm form is opened with: the plug-in whose public method
 * (Object parameters, IFormView) it calls back on OK (confirmCallBackEnable unless another is
 * set), the operation, the parameters handed to that method, the counts of the selected, fitting
 * and not fitting rows, and the export of the rows.
 */
public class FormShowParameterModel {

    private final IFormPlugin plugin;
    private final String opType;
    private final Map<String, Object> params;
    /**
     * The default callback; setMethodName replaces it, and the plug-in must have a public method
     * of that name.
     */
    private String methodName = "confirmCallBackEnable";
    /**
     * The counts are kept as text and shown as given; nothing here checks that all equals fit plus
     * nofit.
     */
    private String allnum;
    private String fitnum;
    private String nofitnum;
    /**
     * Each head's column id names a key of the row maps in exportData, as
     * ProjTeamExportServiceHelper builds them.
     */
    private List<HRExportHeadObject> headData;
    private List<Map<String, Object>> exportData;
    private String excelName;

    /**
     * Plug-in, operation and params are fixed for the model's life. The params map is kept as
     * given, so later changes by the caller show through.
     */
    public FormShowParameterModel(IFormPlugin plugin, String opType, Map<String, Object> params) {
        this.plugin = plugin;
        this.opType = opType;
        this.params = params;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getOpType() {
        return opType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getAllnum() {
        return allnum;
    }

    public void setAllnum(String allnum) {
        this.allnum = allnum;
    }

    public String getFitnum() {
        return fitnum;
    }

    public void setFitnum(String fitnum) {
        this.fitnum = fitnum;
    }

    public String getNofitnum() {
        return nofitnum;
    }

    public void setNofitnum(String nofitnum) {
        this.nofitnum = nofitnum;
    }

    public List<HRExportHeadObject> getHeadData() {
        return headData;
    }

    public void setHeadData(List<HRExportHeadObject> headData) {
        this.headData = headData;
    }

    public List<Map<String, Object>> getExportData() {
        return exportData;
    }

    public void setExportData(List<Map<String, Object>> exportData) {
        this.exportData = exportData;
    }

    public String getExcelName() {
        return excelName;
    }

    public void setExcelName(String excelName) {
        this.excelName = excelName;
    }
}
