package kd.hrmp.hbos.formplugin.web.util;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * The batch-operation confirm form (hbos_oper_confirm), opened when only some of the selected
 * rows fit an operation. Its opener passes, as custom params:
 * <ul>
 * <li>allnum, fitnum, nofitnum (counts, as text) and operation (what is acted on): shown;</li>
 * <li>excelname, headdatalist (HRExportHeadObject list) and exportdatalist (rows, maps by column
 * id): the export of the rows it cannot act on (button btnexport, hidden when
 * show_btn_exportexcel is false);</li>
 * <li>classname, methodname and parameters: on OK a new instance of the class (no-argument
 * constructor) has its public method (Object parameters, IFormView this form) called with the
 * parameters as they arrive here (after the JSON round trip: JSONArray, JSONObject); it reaches
 * the list through getParentView(), and reads opertype or other params of this form.</li>
 * </ul>
 * The form then closes and returns {"ret": true, "parameters": parameters} to the opener's
 * closedCallBack, or {"ret": false} when the method failed (its message shown on the opener).
 * Cancel closes with no data.
 */
public class OperationConfirmPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(OperationConfirmPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel", "btnexport");
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String key : new String[] { "allnum", "fitnum", "nofitnum", "operation" }) {
            Label label = this.getControl("lbl" + key);
            // The opener passes these as text; any other type fails the cast.
            label.setText((String) parameter.getCustomParam(key));
        }
        // Only an explicit false hides the button; a missing param leaves it shown.
        if (Boolean.FALSE.equals(parameter.getCustomParam("show_btn_exportexcel"))) {
            this.getView().setVisible(Boolean.FALSE, "btnexport");
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnok":
                // Data goes back before close so the opener's callback receives it. Cancel closes
                // with no data.
                this.getView().returnDataToParent(this.callBack());
                this.getView().close();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "btnexport":
                this.export();
                break;
            default:
                break;
        }
    }

    private Map<String, Object> callBack() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object parameters = parameter.getCustomParam("parameters");
        Map<String, Object> result = new HashMap<>();
        try {
            // The class needs a public no-argument constructor and a public method taking (Object,
            // IFormView). A fresh instance is made on every OK, so nothing is kept between calls.
            Class<?> type = Class.forName((String) parameter.getCustomParam("classname"));
            type.getMethod((String) parameter.getCustomParam("methodname"), Object.class, IFormView.class)
                    .invoke(type.getDeclaredConstructor().newInstance(), parameters, this.getView());
            result.put("ret", Boolean.TRUE);
            result.put("parameters", parameters);
        } catch (ReflectiveOperationException e) {
            // Unwraps the exception the called method threw, so the opener sees that message, not
            // the reflection wrapper.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.error(cause);
            // A cause with no message shows its toString, which names its class.
            this.getView().getParentView().showErrorNotification(cause.getMessage() == null ? cause.toString() : cause.getMessage());
            result.put("ret", Boolean.FALSE);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void export() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Serialised and parsed again, since after the JSON round trip the heads arrive as JSON
        // objects, not HRExportHeadObject.
        List<HRExportHeadObject> heads = JSON.parseArray(JSON.toJSONString(parameter.getCustomParam("headdatalist")), HRExportHeadObject.class);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) parameter.getCustomParam("exportdatalist");
        // Without heads or rows there is nothing to export, and the click does nothing.
        if (heads == null || rows == null) {
            return;
        }
        try {
            String url = HRExportDataHelper.getExportExcelUrl((String) parameter.getCustomParam("excelname"), rows, heads);
            // The client downloads the file from this URL.
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
