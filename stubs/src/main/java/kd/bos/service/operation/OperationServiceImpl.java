// Stand-in for the platform: runs an operation on data objects without a form (save, submit, submitandchange write them, a change bill changing its object).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey) || "submit".equals(operationKey) || "submitandchange".equals(operationKey)) {
            for (DynamicObject obj : objects) {
                BillView.applyChange(obj);
            }
            for (Object id : ORM.create().save(objects)) {
                result.getSuccessPkIds().add(id);
            }
        }
        return result;
    }
}
