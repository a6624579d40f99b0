// Stand-in for the platform: opens the form of one bill, by its primary key.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {

    private String statusValue;
    private BillOperationStatus billStatus;

    public String getStatusValue() {
        return statusValue;
    }

    /** The status the bill opens in, as the value of an OperationStatus ("0" add new, "1" edit, "2" view). */
    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
        setStatus(OperationStatus.values()[Integer.parseInt(statusValue)]);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
