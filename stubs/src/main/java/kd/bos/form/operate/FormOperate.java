// Stand-in for the platform: an operation invoked on a form, by its key.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {

    private String operateKey;
    private String operateType;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    /** Creates the operation object of the type (donothing, saveandnew, modify, exportlist, or another). */
    public static FormOperate create(String key, String type, IFormView view, OperateOption option) {
        FormOperate op;
        switch (type) {
            case "donothing":
                op = new kd.bos.entity.operate.Donothing();
                break;
            case "saveandnew":
                op = new kd.bos.entity.operate.SaveAndNew();
                break;
            case "modify":
                op = new Modify();
                break;
            case "exportlist":
                op = new kd.bos.form.operate.listop.ExportList();
                break;
            default:
                op = new AbstractOperate() {
                };
        }
        op.operateKey = key;
        op.operateType = type;
        op.view = view;
        if (option != null) {
            op.option = option;
        }
        return op;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    /** The entity operated on (a list's: the entity it lists). */
    public String getEntityId() {
        return view instanceof kd.bos.mvc.form.FormView ? ((kd.bos.mvc.form.FormView) view).getMeta().getEntity() : view.getEntityId();
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
