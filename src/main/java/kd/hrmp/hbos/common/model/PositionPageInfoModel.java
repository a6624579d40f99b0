package kd.hrmp.hbos.common.model;

/**
 * Form and entity numbers of the position pages.
 */
public class PositionPageInfoModel {

    /** The position entity and its bill form. */
    public String getBillEntityNumber() {
        return "hbos_position";
    }

    /** The entity type of positions (hbss_entitytype): its relatepageinfo names the relate-info page. */
    public String getRelatePageId() {
        // This is an hbss_entitytype id, not a page number.
        return "1030";
    }

    /** The app of the position pages, for permission checks. */
    public String getAppKey() {
        return "hbos";
    }

    /** The position change records: entity and list. */
    public String getPositionChangeRedNumber() {
        return "hbos_positionchange";
    }

    /** The tree-filter dialog of the position tree. */
    public String getPageOrgTreeFilterDlg() {
        // The same dialog as the admin-org tree filter.
        return "hbos_orgtreefilterdialog";
    }
}
