// Stand-in for the platform: runs an operation on data objects without a form (the server work the form of their entity names for it, then save, submit, submitandchange write them, a change bill changing its object).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.OperationService;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        String service = objects.length == 0 ? null : FormMeta.of(objects[0].getDataEntityType().getName()).getService(operationKey);
        if (service != null) {
            try {
                ((OperationService) Class.forName(service).getDeclaredConstructor().newInstance()).execute(operationKey, objects, option, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the service of " + operationKey, e);
            }
        }
        if (result.isSuccess() && ("save".equals(operationKey) || "submit".equals(operationKey) || "submitandchange".equals(operationKey))) {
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
