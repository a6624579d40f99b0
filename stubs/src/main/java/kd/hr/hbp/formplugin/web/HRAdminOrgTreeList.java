// Stand-in for the platform: the base of tree lists over the admin-org structure (hbos_adminstruct, root 100000); node clicks filter by buildNodeClickFilter; the tree-filter dialog's answer (show departments, show disabled) rebuilds the tree.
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
     * The orgs one level under the parent: disabled ones (enable 0) only when the tree-filter dialog
     * asked for them, departments unless it turned them off (then groups, companies and regions:
     * type standards 1010, 1020, 1030), unused ones (enable 2) when isShowUnUsing.
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String dataEntityType, String parentId) {
        QFilter filter = new QFilter("parent", "=", parentId);
        if (!Boolean.parseBoolean(getPageCache().get("chkshowdisable"))) {
            filter.and(new QFilter("adminorg.enable", "!=", "0"));
        }
        if (!isShowUnUsing()) {
            filter.and(new QFilter("adminorg.enable", "!=", "2"));
        }
        if ("false".equals(getPageCache().get("chkshowdept"))) {
            filter.and(new QFilter("adminorg.adminorgtype.adminorgtypest", "in", new Long[] { 1010L, 1020L, 1030L }));
        }
        return HRBaseDaoFactory.getInstance(dataEntityType).queryColl("adminorg.id id,adminorg.name name,parent,longnumber",
                new QFilter[] { filter }, "longnumber");
    }

    /** Sets the tree list's own custom params, which the forms it opens read from it; nothing by default. */
    public void setCustomerParam() {
    }

    /** The tree-filter dialog ("treefilteroperation") returns chkshowdept/chkshowdisable: kept, tree rebuilt, rows read again. */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("treefilteroperation".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<String, Object> options = (Map<String, Object>) e.getReturnData();
            for (String key : new String[] { "chkshowdept", "chkshowdisable" }) {
                if (options.containsKey(key)) {
                    getPageCache().put(key, String.valueOf(options.get(key)));
                }
            }
            initializeTree(new java.util.EventObject(this));
            ((kd.bos.list.IListView) getView()).refresh();
        }
    }
}
