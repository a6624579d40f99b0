// Stand-in for the platform: the view of an object's form, with its bill status.
package kd.bos.mvc.base;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.form.FormView;

public class BaseView extends FormView {

    private BillOperationStatus billStatus;

    protected BaseView(FormShowParameter showParameter, FormMeta meta, List<String> pluginNames) {
        super(showParameter, meta, pluginNames);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
