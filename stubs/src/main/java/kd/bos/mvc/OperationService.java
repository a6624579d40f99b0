// Stand-in for the platform: the server work of an operation, named by a form's metadata ("services": {operation key: class}).
package kd.bos.mvc;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/**
 * A class with a no-argument constructor that does an operation's work on the server, after the
 * plug-ins' beforeDoOperation and before the host's generic effect of the operation; a failure it
 * sets on the result skips that effect. The same operation invoked on data objects without a form
 * (OperationServiceImpl.localInvokeOperation) runs the second method, before its generic effect.
 */
public interface OperationService {

    void execute(FormOperate operate, IFormView view, OperationResult result);

    default void execute(String operationKey, DynamicObject[] objects, OperateOption option, OperationResult result) {
    }
}
