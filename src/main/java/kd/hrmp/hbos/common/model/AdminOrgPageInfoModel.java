package kd.hrmp.hbos.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form and entity numbers of the admin-org pages.
 */
public class AdminOrgPageInfoModel {

    /** The admin-org entity. */
    public String getAdminOrgPageNumber() {
        return "hbos_adminorg";
    }

    /** The admin-org structure entity: adminorg, parent, longnumber, structlongnumber. */
    public String getAdminStructPageNumber() {
        return "hbos_adminstruct";
    }

    /** The admin-org type entity. */
    public String getAdminOrgType() {
        return "hbos_adminorgtype";
    }

    /** The admin-org bill: the form that creates and edits orgs. */
    public String getBillEntityNumber() {
        return "hbos_adminorgbill";
    }

    /** The admin-org change bill. */
    public String getAdminOrgchangeBillPageNumber() {
        return "hbos_orgchangebill";
    }

    /** The admin-org history entity. */
    public String getAdminorgHisPageNumber() {
        return "hbos_adminorghis";
    }

    /** The history entity type of admin orgs. */
    public String getHisEntityTypeId() {
        // The type id by which a history group lists its entities, as OrgBillConvertHelper takes
        // one.
        return "1010";
    }

    /** The dialog that picks an org type. */
    public String getAdminSelectorgtype() {
        return "hbos_selectorgtype";
    }

    /** The tree-filter dialog of the admin-org tree. */
    public String getAdminOrgtreefilterdialog() {
        return "hbos_orgtreefilterdialog";
    }

    /** The company sub-page of an admin org. */
    public String getAdminOrgInfoComp() {
        return "hbos_orginfocomp";
    }

    /** The department sub-page of an admin org. */
    public String getAdminOrgInfoDep() {
        return "hbos_orginfodep";
    }

    /** The group sub-page of an admin org. */
    public String getAdminOrgInfoGroup() {
        return "hbos_orginfogroup";
    }

    /** The contact sub-page of an admin org. */
    public String getAdminOrgInfoContact() {
        return "hbos_orginfocontact";
    }

    /** The related-info page of an org by its type standard: groups 1010, companies 1020, departments 1040. */
    public Map<String, String> getRelatePageIdMap() {
        // A new map on each call, so callers may change it. The keys keep their insertion order.
        Map<String, String> pages = new LinkedHashMap<>();
        // Only these three type standards have a related page; any other key gives null.
        pages.put("1010", getAdminOrgInfoGroup());
        pages.put("1020", getAdminOrgInfoComp());
        pages.put("1040", getAdminOrgInfoDep());
        return pages;
    }
}
