/*
 * Lets the user pick one record from any of three bill lists on a chooser form and hands the full
 * record back to the opening form. The form registers itself as the row-click listener of each
 * list, and the click handler loads the clicked row by primary key, returns it and closes the
 * form.
 */
package kd.hrmp.hbos.formplugin.web.teamcooprel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 虚拟团队、组织选择
 */
public class TeamDataChoose extends HRDataBaseEdit implements ListRowClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = (BillList) this.getView().getControl("billlisorg");
        list.addListRowClickListener(this);
        BillList list1 = (BillList) this.getView().getControl("billlistproject");
        list1.addListRowClickListener(this);
        BillList list2 = (BillList) this.getView().getControl("billlistvi");
        list2.addListRowClickListener(this);
    }

    /**
     * Loads the record through the entity of the list that was clicked, so each of the three lists
     * returns a record of its own entity type.
     */
    public void listRowClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        ListSelectedRow rows = list.getCurrentSelectedRowInfo();
        // With no current selection the handler returns early, so nothing is sent to the parent
        // and the form stays open.
        if (ObjectUtils.isEmpty(rows)) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(list.getEntityId());
        DynamicObject object = serviceHelper.queryOne(rows.getPrimaryKeyValue());
        this.getView().returnDataToParent(object);
        this.getView().close();
    }

}
