/*
 * Lists the positions of one job and routes hyperlink clicks in the list. setFilter limits rows to
 * the job id passed in the custom parameter currentObjectPKId, and beforeShowBill tags opened
 * bills with an entity type id. billListHyperLinkClick replaces the default open with a modal tips
 * form for the name column or a new-tab bill page for the number column. Entity numbers come from
 * PositionModelService.
 */
package kd.hrmp.hbos.formplugin.web.position;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 按职位过滤的岗位列表
 */
public class JobPositionList extends HRDataBaseList {

    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {

        // Every bill opened from this list carries hbss_entitytype_id set to 1030.
        e.getParameter().setCustomParam("hbss_entitytype_id", "1030");
    }

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
        // The custom parameter is cast to String, so it must be passed as text; its value is
        // matched against job.id.
        String currentOrgId =  (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        setfilterevent.getQFilters().add(new QFilter("job.id","in",currentOrgId));
    }

    /**
     * 点击不同栏，打开不同页
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        //点击名称，弹出岗位信息弹窗
        if (StringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())) {

            // 不执行默认逻辑
            args.setCancel(true);

            IListView listview = (IListView) this.getView();
            // The focused row's primary key identifies the clicked position.
            String pid = listview.getFocusRowPkId().toString();

            FormShowParameter showParameter = new FormShowParameter();

            showParameter.setFormId("hbos_positionlisttips");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The tips form gets the position id through the position custom parameter and opens
            // modally in ADDNEW status.
            showParameter.setStatus(OperationStatus.ADDNEW);

            showParameter.setCustomParam("position", pid);

            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {

            // 不执行默认逻辑
            args.setCancel(true);

            BaseShowParameter showParameter = new BaseShowParameter();

            IListView listview = (IListView) this.getView();
            String pid = listview.getFocusRowPkId().toString();

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId(this.getModelInfo().getBillEntityNumber());
            showParameter.setPkId(pid);

            // The name is queried only for the caption; when no row matches, the page opens
            // without a custom caption.
            DynamicObject dy = QueryServiceHelper.queryOne(this.getModelInfo().getBillEntityNumber(), "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(pid))});
            if (dy != null) {
                showParameter.setCaption(ResManager.loadKDString("岗位-", "JobPositionList_0", "hrmp-hbos-formplugin", new Object[0]) + dy.getString("name"));
            }

            // The detail page receives the related page id from the model as its entity type id.
            showParameter.setCustomParam("hbss_entitytype_id", this.getModelInfo().getRelatePageId());

            this.getView().showForm(showParameter);
        }

    }
}
