/*
 * Resolves which organizations an administrative organization can inherit strategies from, and
 * builds a panel listing the entries of one strategy. The two lookup methods return a map keyed by
 * the strings 0, 1 and 2. Slot 1 and slot 2 are chosen by the id of the type set (adminorgtypest)
 * of the org's type, and they come from getOnlyCompanyByAdminOrgId and from getCompanyByAdminOrgId
 * with true. Any slot may hold null. An org id that finds no org yields an empty map with no keys
 * at all.
 */
package kd.hrmp.hbos.formplugin.web.help;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.StratgyServiceHelper;

public class ManageRelStratgyHelper {

    private static final Log logger = LogFactory.getLog(ManageRelStratgyHelper.class);

    /**
     * Slot 0 is the org's parent. For type-set id 1010, slots 1 and 2 are both null. For 1020,
     * slot 1 is null and slot 2 comes from getCompanyByAdminOrgId with true. For any other id,
     * slot 1 comes from getOnlyCompanyByAdminOrgId and slot 2 is filled as for 1020.
     */
    public static Map<String, DynamicObject> getCanInheritedOrg(Long orgId) {
        Map<String, DynamicObject> result = new HashMap<>();
        DynamicObject org = AdminOrgBusinesServiceHelper.getAdminOrgById(orgId);
        if (org != null) {

            //计算自己的父组织
            DynamicObject parent = org.getDynamicObject("parent");
            result.put("0", parent);
            DynamicObject orgType = org.getDynamicObject("adminorgtype");
            DynamicObject orgTypeSet = orgType.getDynamicObject("adminorgtypest");
            if (HRStringUtils.equals(orgTypeSet.getString("id"), "1010")) {   //是集团
                result.put("2", null);
                result.put("1", null);
            } else if (HRStringUtils.equals(orgTypeSet.getString("id"), "1020")) {   //是公司
                DynamicObject group = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(orgId, true);
                result.put("1", null);
                result.put("2", group);
            } else {
                DynamicObject company = AdminOrgBusinesServiceHelper.getOnlyCompanyByAdminOrgId(orgId);
                DynamicObject group = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(orgId, true);
                result.put("1", company);
                result.put("2", group);
            }
        }
        return result;
    }

    /**
     * Uses the same slots as getCanInheritedOrg, but the org itself replaces its parent in slot 0.
     * The org also takes the slot its own type points to: slot 2 for type-set id 1010 and slot 1
     * for 1020.
     */
    public static Map<String, DynamicObject> getCanInheritedOrgWithSelf(Long orgId) {
        Map<String, DynamicObject> result = new HashMap<>();
        DynamicObject org = AdminOrgBusinesServiceHelper.getAdminOrgById(orgId);
        if (org != null){
            //自身组织
            result.put("0", org);
            DynamicObject orgType = org.getDynamicObject("adminorgtype");
            DynamicObject orgTypeSet = orgType.getDynamicObject("adminorgtypest");
            if (HRStringUtils.equals(orgTypeSet.getString("id"),"1010")){   //是集团
                result.put("2", org);
                result.put("1", null);
            }else if(HRStringUtils.equals(orgTypeSet.getString("id"),"1020")){   //是公司
                DynamicObject group = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(orgId,true);
                result.put("1", org);
                result.put("2", group);
            }else{
                DynamicObject company = AdminOrgBusinesServiceHelper.getOnlyCompanyByAdminOrgId(orgId);
                DynamicObject group = AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(orgId,true);
                result.put("1", company);
                result.put("2", group);
            }
        }
        return result;
    }


    /**
     * Builds a panel keyed parentstratgyinfopanel with one row per entry of the given strategy. A
     * null strategy id, or no entries returned, gives the empty panel.
     */
    public static FlexPanelAp createStratgyListPanelAp(Long stratgyId) {
        DynamicObject[] entrys = null;
        if (stratgyId != null) {

            entrys = StratgyServiceHelper.getEmpStratgyEntry(stratgyId);
        }
        FlexPanelAp parentStratgyEntry = new HRFlexPanelAp.Builder("parentstratgyinfopanel").build();
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                DynamicObject bussinessField = entry.getDynamicObject("bussinessfield");
                DynamicObject empColl = entry.getDynamicObject("empcollection");
                DynamicObject hrbu = entry.getDynamicObject("hrbu");
                String bussinessFieldName = "";
                // A missing business field is shown as the localized all-fields text.
                if (bussinessField == null) {
                    bussinessFieldName = ResManager.loadKDString("全部领域", "ManageRelStratgyHelper_0",
                            "hrmp-haos-formplugin", new Object[0]);
                } else {
                    bussinessFieldName = bussinessField.getString("name");
                }

                String empCollName = "";
                // An empty employee collection is shown as all employees. Otherwise the label shows
                // the collection's name.
                if (empColl == null) {
                    empCollName = ResManager.loadKDString("全部员工", "ManageRelStratgyHelper_1",
                            "hrmp-haos-formplugin", new Object[0]);
                } else {
                    empCollName = empColl.getString("name");
                }

                // Every key carries the entry id, so rows stay distinct; entry 42 yields panel42,
                // bussiness42, empColl42 and hrbu42.
                FlexPanelAp stratgyEntryPanel = new HRFlexPanelAp.Builder("panel" + entry.getLong("id"))
                        .setMarginTop("5px").setHeight("18px").setWidth("100%").build();
                // Three labels at 30% width each, with grow 0, keep the columns aligned across
                // rows. Only the first label is indented by 20px.
                LabelAp bussinessLabel = new HRLabelAp.Builder("bussiness" + entry.getLong("id"))
                        .setName(bussinessFieldName).setWidth(new LocaleString("30%")).setGrow(0)
                        .setMarginLeft("20px").build();
                LabelAp empCollLabel = new HRLabelAp.Builder("empColl" + entry.getLong("id"))
                        .setName(empCollName).setWidth(new LocaleString("30%")).setGrow(0).build();
                // The HR business unit name is read without a fallback, unlike the other two
                // columns.
                LabelAp hrbuLabel = new HRLabelAp.Builder("hrbu" + entry.getLong("id"))
                        .setName(hrbu.getString("name")).setWidth(new LocaleString("30%")).setGrow(0).build();
                stratgyEntryPanel.getItems().add(bussinessLabel);
                stratgyEntryPanel.getItems().add(empCollLabel);
                stratgyEntryPanel.getItems().add(hrbuLabel);
                // Rows are added in the order the entries are returned.
                parentStratgyEntry.getItems().add(stratgyEntryPanel);
            }

        }
        return parentStratgyEntry;
    }


}
