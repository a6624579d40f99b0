// Stand-in for the platform: the view of one object of an entity: new, or loaded by its primary key; saves to the store.
package kd.bos.mvc.bill;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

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

    /** An operation; after saveandnew has been heard (afterDoOperation) the form runs new. */
    @Override
    public OperationResult invokeOperation(String key, kd.bos.dataentity.OperateOption option) {
        OperationResult result = super.invokeOperation(key, option);
        if ("saveandnew".equals(meta.getOperationType(key)) && result.isSuccess()) {
            invokeOperation("new");
        }
        return result;
    }

    /**
     * save, submit, submitandchange, audit, saveandnew write the object (a change bill changes its object:
     * applyChange); copy turns the form to a new object with the stored values; delete, enable, disable, new,
     * refresh, modify act on it.
     */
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
                break;
            case "copy":
                DynamicObject copy = ORM.create().newDynamicObject(meta.getEntity());
                ((MainEntityType) obj.getDataEntityType()).getFields().forEach((name, p) -> {
                    if (p.getAlias() != null && !"id".equals(name)) {
                        copy.set(name, obj.get(name));
                    }
                });
                model.setDataEntity(copy);
                setStatus(OperationStatus.ADDNEW);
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
        applyChange(obj);
        ORM.create().save(obj);
        meta.getControls().forEach((key, type) -> {
            if ("AttachmentPanel".equals(type)) {
                control(key, kd.bos.form.control.AttachmentPanel.class).save(meta.getNumber(), obj.getPkValue(), getServiceAppId(getPageId()));
            }
        });
        if (showParameter instanceof BaseShowParameter) {
            ((BaseShowParameter) showParameter).setPkId(obj.getPkValue());
        }
        if (getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
        model.setDataChanged(false);
        result.getSuccessPkIds().add(obj.getPkValue());
    }

    /** Applies a change bill to the object it refers to (see below); an object of another entity is left as it is. */
    public static void applyChange(DynamicObject obj) {
        JSONObject entity = EntityMetadataCache.readJson("entity/" + obj.getDataEntityType().getName() + ".json");
        if (entity != null && entity.containsKey("change")) {
            applyChange(obj, entity.getString("change").split(" "));
        }
    }

    /**
     * A change bill (entity metadata "change": "<reference field> <effect date field> <history group> [<object's
     * effect date field>, the bill's name when not given]") changes the object its reference names (a new one, with
     * the id referred to, when it is not stored): the object takes the bill's values of the fields they share (an
     * empty value of the bill leaves the object's alone) and the effect date in its own field, and the bill then
     * refers to it; the history facade of the group saves both, with a version of the object from the effect date
     * in each history entity of the group.
     */
    private static void applyChange(DynamicObject bill, String[] change) {
        ORM orm = ORM.create();
        String entity = ((BasedataProp) bill.getDataEntityType().getProperty(change[0])).getBaseEntityId();
        long id = bill.getLong(change[0] + ".id");
        DynamicObject bo = orm.loadSingle(entity, id);
        if (bo == null) {
            bo = orm.newDynamicObject(entity);
            bo.set("id", id);
        }
        for (String field : ((MainEntityType) bo.getDataEntityType()).getFields().keySet()) {
            if (!"id".equals(field) && bill.getDataEntityType().getProperty(field) != null && ObjectUtils.isNotEmpty(bill.get(field))) {
                bo.set(field, bill.get(field));
            }
        }
        String effectDate = change.length > 3 ? change[3] : change[1];
        if (bill.get(change[1]) != null) {
            bo.set(effectDate, bill.get(change[1]));
        }
        orm.save(bo);
        bill.set(change[0], bo.getPkValue());
        for (HistoryEntityModel his : HistoryEntityRegister.getEntityHistoryList(change[2])) {
            new EntityHistoryFacade(change[2], "id").batchSaveAndEffectDataHis(his.getHisEntityNumber(),
                    Collections.singletonList(new HistoryObjectInfoMdoel(bill, bo, effectDate)));
        }
    }

    /** Shows the object again as its show parameter now asks (plug-ins hear beforeBindData and afterBindData). */
    @Override
    public void updateView() {
        bindData();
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
