// Stand-in for the platform: the view of one object of an entity: new, or loaded by its primary key; saves to the store.
package kd.bos.mvc.bill;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;

public class BillView extends BaseView implements IBillView {

    public BillView(FormShowParameter showParameter, FormMeta meta, List<String> pluginNames) {
        super(showParameter, meta, pluginNames);
    }

    private Object pkId() {
        return showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
    }

    /** New data for a new object, else the object of the primary key (edited when no other status is given), then afterLoadData. */
    @Override
    protected void loadData() {
        Object pk = pkId();
        if (pk == null || "".equals(pk) || "0".equals(String.valueOf(pk))) {
            super.loadData();
            return;
        }
        DynamicObject obj = ORM.create().loadSingle(meta.getEntity(), pk);
        if (obj == null) {
            showErrorNotification("数据不存在");
            super.loadData();
            return;
        }
        if (getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
        model.beginInit();
        model.setDataEntity(obj);
        model.endInit();
        EventObject e = new EventObject(this);
        fire(p -> p.afterLoadData(e));
    }

    /** save, submit, submitandchange, audit, saveandnew (then new) write the object; delete, enable, disable, new, refresh, modify act on it. */
    @Override
    protected void doOperation(FormOperate op, OperationResult result) {
        DynamicObject obj = model.getDataEntity();
        switch (op.getOperateType()) {
            case "save":
            case "submit":
            case "submitandchange":
            case "audit":
            case "saveandnew":
                save(obj, result);
                if ("saveandnew".equals(op.getOperateType())) {
                    invokeOperation("new");
                }
                break;
            case "enable":
            case "disable":
                obj.set("enable", "enable".equals(op.getOperateType()) ? "1" : "0");
                save(obj, result);
                break;
            case "delete":
                ORM.create().delete(meta.getEntity(), Collections.singletonList(obj.getPkValue()));
                result.getSuccessPkIds().add(obj.getPkValue());
                break;
            case "new":
                reload(null);
                break;
            case "refresh":
                reload(pkId());
                break;
            case "modify":
            case "edit":
                setStatus(OperationStatus.EDIT);
                break;
            default:
                super.doOperation(op, result);
        }
    }

    private void save(DynamicObject obj, OperationResult result) {
        ORM.create().save(obj);
        if (showParameter instanceof BaseShowParameter) {
            ((BaseShowParameter) showParameter).setPkId(obj.getPkValue());
        }
        if (getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
        model.setDataChanged(false);
        result.getSuccessPkIds().add(obj.getPkValue());
    }

    private void reload(Object pk) {
        if (pk == null) {
            setStatus(OperationStatus.ADDNEW);
        }
        if (showParameter instanceof BaseShowParameter) {
            ((BaseShowParameter) showParameter).setPkId(pk);
        }
        loadData();
        bindData();
    }
}
