package kd.hrmp.hbos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * The org-type selector (hbos_selectorgtype): it lists the enabled, audited org types. OK on the
 * chosen type closes it and opens, from the view that opened it (the org list), a new bill of that
 * type under the org of custom param "parent". The bill is custom param "adminorgbillnumber" and
 * its related page comes from "relatepageidmap"; without them, those of the admin-org pages.
 */
public class SelectOrgTypeListPlugIn extends HRDataBaseList implements ClickListener {

    private final AdminOrgPageInfoModel adminOrgPageInfoModel = new AdminOrgPageInfoModel();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after the base list's filters, so only enabled, audited types can be picked.
        e.getQFilters().add(new QFilter("enable", "=", "1"));
        e.getQFilters().add(new QFilter("status", "=", "C"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        BillList billList = this.getControl("billlistap");
        Object typeId = billList.getFocusRowPkId();
        // With no focused row, for example on an empty list, OK does nothing and the selector
        // stays open.
        if (typeId == null) {
            return;
        }
        // The type's adminorgtypest id decides the entity type of the new bill below.
        DynamicObject orgType = new HRBaseServiceHelper(adminOrgPageInfoModel.getAdminOrgType()).queryOne("id,adminorgtypest.id", typeId);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String billNumber = showParameter.getCustomParam("adminorgbillnumber");
        Map<String, String> relatePageIdMap = showParameter.getCustomParam("relatepageidmap");
        // The opener is the org list. The bill is shown from it and records its page id, so the
        // new tab is tied to the list, not to this closing selector.
        IFormView listView = this.getView().getParentView();
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(billNumber == null ? adminOrgPageInfoModel.getBillEntityNumber() : billNumber);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setParentPageId(listView.getPageId());
        billShowParameter.setCustomParam("parent", showParameter.getCustomParam("parent"));
        billShowParameter.setCustomParam("listPageId", listView.getPageId());
        // String.valueOf passes the id as text, whatever type the primary key has.
        billShowParameter.setCustomParam("adminOrgTypeId", String.valueOf(typeId));
        billShowParameter.setCustomParam("orgallowed", Boolean.TRUE);
        AdminOrgBusinesServiceHelper.setBillShowParameterEntityTypeById(orgType.getString("adminorgtypest.id"), billShowParameter,
            relatePageIdMap == null ? adminOrgPageInfoModel.getRelatePageIdMap() : relatePageIdMap);
        // The selector closes first, then the list shows the bill. sendFormAction pushes the
        // list's pending action out, since this request belongs to the selector's view.
        this.getView().close();
        listView.showForm(billShowParameter);
        this.getView().sendFormAction(listView);
    }
}
