// Stand-in for the platform: the base of tree lists over the admin-org structure (hbos_adminstruct, root 100000); node clicks filter by buildNodeClickFilter; the display options (show departments, show disabled: custom param, else page cache) shape the tree, and the tree-filter dialog's answer rebuilds it.
package kd.hr.hbp.formplugin.web;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;

public class HRAdminOrgTreeList extends HRStandardTreeList {

    public HRAdminOrgTreeList() {
        super("hbos_adminstruct", "100000", false);
    }

    @Override
    public void initialize() {
        super.initialize();
        setCustomerParam();
    }

    @Override
    protected DynamicObject getRootDynamicObject() {
        return HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne("adminorg.id id,adminorg.name name,longnumber",
                new QFilter[] { new QFilter("adminorg", "=", getRootId()) });
    }

    /**
     * The orgs one level under the parent: disabled ones (enable 0) only when the display options ask
     * for them, departments unless they turn them off (then groups, companies and regions: type
     * standards 1010, 1020, 1030), unused ones (enable 2) when isShowUnUsing. The options in use are
     * kept in the page cache.
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String dataEntityType, String parentId) {
        String showDisable = option("chkshowdisable", "false");
        String showDept = option("chkshowdept", "true");
        getPageCache().put("chkshowdisable", showDisable);
        getPageCache().put("chkshowdept", showDept);
        QFilter filter = new QFilter("parent", "=", parentId);
        if (!Boolean.parseBoolean(showDisable)) {
            filter.and(new QFilter("adminorg.enable", "!=", "0"));
        }
        if (!isShowUnUsing()) {
            filter.and(new QFilter("adminorg.enable", "!=", "2"));
        }
        if ("false".equals(showDept)) {
            filter.and(new QFilter("adminorg.adminorgtype.adminorgtypest", "in", new Long[] { 1010L, 1020L, 1030L }));
        }
        return HRBaseDaoFactory.getInstance(dataEntityType).queryColl("adminorg.id id,adminorg.name name,parent,longnumber",
                new QFilter[] { filter }, "longnumber");
    }

    /** A display option: the form's custom param (ticked on the list or answered by the dialog), else the page cache, else the default. */
    private String option(String key, String defaultValue) {
        Object param = getView().getFormShowParameter().getCustomParam(key);
        String cached = getPageCache().get(key);
        return param != null ? String.valueOf(param) : cached != null ? cached : defaultValue;
    }

    /** Sets the tree list's own custom params, which the forms it opens read from it; nothing by default. */
    public void setCustomerParam() {
    }

    /** The tree-filter dialog ("treefilteroperation") returns chkshowdept/chkshowdisable: kept as custom params, tree rebuilt, rows read again. */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("treefilteroperation".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> options = (Map<String, Object>) e.getReturnData();
            for (String key : new String[] { "chkshowdept", "chkshowdisable" }) {
                if (options.containsKey(key)) {
                    getView().getFormShowParameter().setCustomParam(key, options.get(key));
                }
            }
            initializeTree(new java.util.EventObject(this));
            ((kd.bos.list.IListView) getView()).refresh();
        }
    }
}
