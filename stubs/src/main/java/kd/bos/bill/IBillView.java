// Stand-in for the platform: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

import kd.bos.bill.BillOperationStatus;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
