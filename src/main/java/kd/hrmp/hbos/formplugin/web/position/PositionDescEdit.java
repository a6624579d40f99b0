/*
 * Edit form plugin for a position description that handles age-range and minimum-diploma
 * requirements plus five card entries. Ticking either checkbox clears its related values and
 * disables those fields, and unticking re-enables them. When a stored record loads, an empty
 * diploma or a 0–0 age range ticks the matching box, with the init flag set so these programmatic
 * changes are not treated as user edits. Before save, an age range with only one bound is
 * completed with 16 or 99, and after save or edit the view switches between read-only and editable
 * status.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 岗位说明书编辑表单插件
 */
public class PositionDescEdit extends HRDataBaseEdit {

    private static final String CHK_DIPLOMA = "diplomachk";
    private static final String CHK_AGE = "agechk";
    private static final String LOWAGE = "lowage";
    private static final String HIGHAGE = "highage";
    private static final String  DIPLOMA = "lowdiploma";
    //加载数据期间屏蔽值变更处理
    private boolean init = false;
    /**
     * 注册工具栏点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //控件值发生变化时触发的事件
        super.propertyChanged(e);
        IDataModel model = getModel();
        if(init){
            return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            case CHK_AGE:
                // Any toggle of the age box, on or off, resets both bounds on row 0 to 0, so
                // unticking starts from an empty range rather than the previous values.
                model.setValue(LOWAGE, 0, 0);
                model.setValue(HIGHAGE, 0, 0);
                changeEnable(CHK_AGE,LOWAGE);
                changeEnable(CHK_AGE,HIGHAGE);
                break;
            case CHK_DIPLOMA:
                model.setValue(DIPLOMA, null, 0);
                changeEnable(CHK_DIPLOMA,DIPLOMA);
                break;
            default:
                break;
        }
    }

    /**
     * Disables the target field when the checkbox is ticked and enables it otherwise; the cast
     * expects the checkbox value to be a non-null Boolean.
     */
    private void changeEnable(String key,String changeKey){
        Object value = getModel().getValue(key);
        if((Boolean) value){
            setEnable(changeKey,false);
        }else{
            setEnable(changeKey,true);
        }
    }

    private void setEnable(String key,boolean enable){
        Control control = this.getControl(key);
        // Only basedata editors and plain field editors are toggled; any other control type is
        // left unchanged.
        if(control instanceof BasedataEdit){
            BasedataEdit data = (BasedataEdit) control;
            data.setEnable("",enable,0) ;
        }else if(control instanceof FieldEdit){
            FieldEdit data = (FieldEdit) control;
            data.setEnable("", enable,0) ;
        }
    }

    /**
     * 表单菜单保存事件
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if("save".equals(key)){
            IDataModel model = this.getModel();
            // Worked cases: 20 and 0 becomes 20–99; 0 and 40 becomes 16–40; 0 and 0 stays empty; a
            // low bound of 10 or a high bound of 120 makes the method return without filling
            // either side.
            int lowAge =(int) model.getValue(LOWAGE, 0);
            int highAge =(int) model.getValue(HIGHAGE, 0);
            int MAXAGE = 99;
            int MINAGE = 16;
            if(lowAge <MINAGE && lowAge != 0 ){
                return;
            }
            if(highAge >MAXAGE && highAge != 0){
                return;
            }
            if(lowAge == 0 && highAge != 0){
                model.setValue(LOWAGE,MINAGE,0);
            }
            else if (lowAge != 0 && highAge == 0){
                model.setValue(HIGHAGE,MAXAGE,0);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs before the result is checked, so every card entry has at least one row whatever the
        // operation outcome.
        this.dealAllCard();
        OperationResult result = e.getOperationResult();
        String key = e.getOperateKey();
        if (result != null && result.isSuccess()) {
            if (HRStringUtils.equals(key, "save")) {
                this.getView().setStatus(OperationStatus.VIEW);
                ((BaseView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
            }else if(HRStringUtils.equals(key,"edit"))
            {
                this.getView().setStatus(OperationStatus.EDIT);
                ((BaseView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    }

    /**
     * 表单加载事件
     */
    @Override
    public void afterLoadData(EventObject e){
        super.afterLoadData(e);
        this.dealAllCard();
        // Any status other than add-new opens read-only in audited bill status, while new records
        // stay editable.
        if ( !OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) ) {
            this.getView().setStatus(OperationStatus.VIEW);
            ((BaseView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
        }
        IDataModel model = this.getModel();
        init = true;
        // Only records loaded from the database are inspected, so a new record keeps its
        // checkboxes untouched.
        if(model.getDataEntity().getDataEntityState().getFromDatabase()){
            if(model.getValue(DIPLOMA,0)==null){
                model.setValue(CHK_DIPLOMA,true,0);
                changeEnable(CHK_DIPLOMA,DIPLOMA);
            }
            if( ((int)model.getValue(LOWAGE,0) )==0 && ((int)model.getValue(HIGHAGE,0) )==0){
                model.setValue(CHK_AGE,true,0);
                changeEnable(CHK_AGE,LOWAGE);
                changeEnable(CHK_AGE,HIGHAGE);
            }
        }
        init=false;
    }


    private void dealAllCard() {
        // The changed flag is captured before rows are added and set back to false if it was
        // false, so rows created only to display empty cards do not mark the form as modified.
        boolean change = getModel().getDataChanged();
        this.dealCard("positionpurpose");
        this.dealCard("positionduty");
        this.dealCard("positioncont");
        this.dealCard("positionrel");
        this.dealCard("positionqual");
        if (!change){
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the close button triggers an action, a refresh; modify and all other items are left
        // to the parent handling.
        if (!"bar_modify".equals(key)) {
            if ("bar_close".equals(key)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 卡片条目不存在新增一条
     * @param cardKey 卡片分录标识
     */
    private void dealCard(String cardKey) {
        // Creates a row only when the entry is empty, so repeated calls never add more than one
        // blank row.
        if (this.getModel().getEntryRowCount(cardKey) <= 0) {
            this.getModel().createNewEntryRow(cardKey);
        }
    }

}
