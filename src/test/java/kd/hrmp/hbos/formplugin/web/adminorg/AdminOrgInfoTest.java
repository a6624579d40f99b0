/*
 * Opens the hbos_adminorg form and checks its behaviour. It covers toolbar permissions, mandatory
 * and enabled fields, the card panel, the defaults a new org takes from its parent, copying, and
 * what saving writes to the org, its structure row and its management strategy. info opens in
 * ADDNEW when no key is given and in EDIT otherwise, passing the extra pairs as custom parameters.
 * data reads the form's data entity. Setup rows are inserted, or changed with DB.update,
 * underneath the open forms.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AdminOrgInfoTest extends AdminOrgTest {

    static final String INFO = "hbos_adminorg";

    private static FormView info(Object pk, Object... params) {
        return bill(INFO, pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT, null, params);
    }

    private static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    @Test
    void toolbarActionsNeedTheirPermission() {
        FormView form = info(company);
        form.setValue("name", "改名公司");
        // Without the permission row inserted below, the save throws and the stored name stays
        // unchanged.
        assertThrows(KDBizException.class, () -> form.itemClick("tbmain", "bar_save"));
        assertEquals("公司", load(INFO, company).getString("name"));
        // Grants user 1 a permission item on haos_adminorg_query, after which the same unsaved
        // edit saves.
        insert("hbss_userperm", "user", 1L, "entity", "haos_adminorg_query", "permitem", "47156aff000000ac");
        form.itemClick("tbmain", "bar_save");
        assertEquals("改名公司", load(INFO, company).getString("name"));
    }

    @Test
    void parentIsMandatoryOnceTheRootExists() {
        // While the seeded root exists, a new group-type org (1010) must name a parent.
        assertTrue(((FieldEdit) info(null, "adminOrgTypeId", "1010").getControl("parent")).isMustInput());
        DB.update(null, "DELETE FROM t_haos_adminorg WHERE fid = ?", new Object[] {GROUP});
        // Deleting the root row makes the parent optional.
        assertFalse(((FieldEdit) info(null, "adminOrgTypeId", "1010").getControl("parent")).isMustInput());
    }

    @Test
    void cardEntriesGetABlankRowWithoutMarkingTheOrgChanged() {
        FormView form = info(company);
        for (String entry : new String[] {"haos_hrobuinfo", "haoscontactway", "haos_adminleader"}) {
            // Opening an existing org gives each of the three card entries exactly one row.
            assertEquals(1, form.getModel().getEntryRowCount(entry));
        }
        // Adding those rows leaves the model's changed flag false.
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void newOrgTakesTypeParentCompanyAndCityAndClearsTheImagePanel() {
        long city = insert("bd_admindivision", "name", "上海");
        // Sets the company's city directly in its table, so the form can only find it by reading
        // the parent.
        DB.update(null, "UPDATE t_haos_adminorg SET fcityid = ? WHERE fid = ?", new Object[] {city, company});
        FormView form = info(null, "adminOrgTypeId", "1040", "orgallowed", true, "parent", company);
        assertEquals(1040L, data(form).getLong("adminorgtype.id"));
        assertEquals(company, data(form).getLong("parent.id"));
        // A new department under the company takes that company as its company, as well as its
        // type from adminOrgTypeId and its city from the parent.
        assertEquals(company, data(form).getLong("company.id"));
        assertEquals(city, data(form).getLong("city.id"));
        // The card label starts blank and the image shows the default white logo.
        assertEquals("", ((Label) form.getControl("labelap")).getText());
        assertEquals("/images/pc/other/logo_white.png", ((Image) form.getControl("imageap")).getUrl());
    }

    @Test
    void rootParentIsLockedAndTheCardFollowsReadonlyMain() {
        // With readonlyMain on the root, parent cannot be edited, and the right container and
        // strategy-type panel show.
        FormView root = info(GROUP, "readonlyMain", "true");
        assertFalse(((Control) root.getControl("parent")).isEnable());
        assertTrue(visible(root, "flexpanelrightcontainer") && visible(root, "flexpanelapstratgytype"));
        FormView form = info(company);
        assertTrue(((Control) form.getControl("parent")).isEnable());
        // An ordinary edit hides both the copy button and the strategy-type panel.
        assertFalse(visible(form, "bar_copy") || visible(form, "flexpanelapstratgytype"));
    }

    @Test
    void leaderShowsOnTheCardAndAddressesFollowTheCity() {
        FormView form = info(company);
        form.setValue("leader", insert("hbss_person", "name", "王五", "picturefield", "/p/wang.png"));
        // The leader's name and picture path fill the first leader slot on the card.
        assertEquals("王五", ((Label) form.getControl("respLeaderName0")).getText());
        assertTrue(((Image) form.getControl("respLeaderImg0")).getUrl().endsWith("/p/wang.png"));
        form.setValue("businessaddress", "南京路1号");
        form.setValue("mapaddress", "南京路1号");
        form.setValue("city", insert("bd_admindivision", "name", "北京"));
        // Changing the city clears both addresses.
        assertNull(data(form).get("mapaddress"));
        assertNull(data(form).get("businessaddress"));
        form.setValue("businessaddress", "长安街1号");
        form.setValue("mapaddress", "");
        // Clearing mapaddress clears businessaddress as well, even after it was given a new value.
        assertNull(data(form).get("businessaddress"));
    }

    @Test
    void copyStartsANewOrgKeepingStrategyAndAddresses() {
        long hrbu = insert("bos_org", "name", "公司HR");
        // Strategy type 3 for the company, with its HR unit and the company as source.
        insert("haos_defmanagestratgy", "adminorg", company, "stratgytype", "3", "hrbu", hrbu, "sourceorg", company);
        DB.update(null, "UPDATE t_haos_adminorg SET fmapaddress = '南京路1号' WHERE fid = ?", new Object[] {company});
        insert("hbss_userperm", "user", 1L, "entity", "haos_adminorg_query", "permitem", "4730fc9f000020ae");
        FormView form = info(company);
        form.itemClick("tbmain", "bar_copy");
        assertEquals(OperationStatus.ADDNEW, form.getStatus());
        // The copy has id 0 until saved, yet keeps the name, strategy type, HR unit, map address
        // and one contact row.
        assertEquals(0, data(form).getLong("id"));
        assertEquals("公司", data(form).getString("name"));
        assertEquals("3", data(form).getString("stratgytype"));
        assertEquals(hrbu, data(form).getLong("hrbu.id"));
        assertEquals("南京路1号", data(form).getString("mapaddress"));
        assertEquals(1, form.getModel().getEntryRowCount("haoscontactway"));
        // A department with no strategy row also copies into a new org.
        FormView bare = info(dept);
        bare.itemClick("tbmain", "bar_copy");
        assertEquals(OperationStatus.ADDNEW, bare.getStatus());
        assertEquals("部门", data(bare).getString("name"));
    }

    @Test
    void savedOrgKeepsItsStrategyAndPlaceAndSaveAndNewStartsOneOfTheSameType() {
        long hrbu = insert("bos_org", "name", "公司HR");
        FormView form = info(null, "adminOrgTypeId", "1040", "orgallowed", true, "parent", company);
        form.setValue("number", "04");
        form.setValue("name", "采购部");
        form.setValue("stratgytype", "3");
        form.setValue("hrbu", hrbu);
        form.invokeOperation("save");
        long id = data(form).getLong("id");
        DynamicObject struct = ORM.create().load("hbos_adminstruct", new QFilter[] {new QFilter("adminorg", "=", id)}, null, 0).get(0);
        // Long number 01!02!04 is the parent's 01!02 plus the new number 04, under parent company.
        assertEquals(List.of(company, "01!02!04"), List.of(struct.getLong("parent.id"), struct.getString("structlongnumber")));
        FormView reopened = info(id);
        // Reopened, the org keeps strategy 3 and its HR unit, and its inheritedorg is itself.
        assertEquals(List.of("3", hrbu, id), List.of(data(reopened).getString("stratgytype"), data(reopened).getLong("hrbu.id"),
                data(reopened).getLong("inheritedorg.id")));
        reopened.setValue("name", "采购中心");
        reopened.invokeOperation("saveandnew");
        assertEquals("采购中心", load(INFO, id).getString("name"));
        // saveandnew writes the rename but adds no second strategy row.
        assertEquals(1, ORM.create().load("haos_defmanagestratgy", null, null, 0).size());
        assertEquals(OperationStatus.ADDNEW, reopened.getStatus());
        assertEquals(1040L, data(reopened).getLong("adminorgtype.id"));
        // The form restarts as a blank new org of the same type, 1040.
        assertNull(data(reopened).getString("name"));
    }

    @Test
    void savedOrgIsItsOwnCompanyOrTakesItFromItsParent() {
        FormView comp = info(null, "adminOrgTypeId", "1020", "orgallowed", true, "parent", GROUP);
        comp.setValue("name", "分公司");
        comp.setValue("stratgytype", "3");
        comp.invokeOperation("save");
        long id = data(comp).getLong("id");
        // A company-type org under GROUP becomes its own company and its own inheritedorg.
        assertEquals(id, load(INFO, id).getLong("company.id"));
        assertEquals(id, data(comp).getLong("inheritedorg.id"));
        FormView dept2 = info(null, "adminOrgTypeId", "1040");
        dept2.setValue("name", "部门二");
        dept2.setValue("parent", dept);
        // The parent department gets its company directly in the table, after it was chosen in the
        // form.
        DB.update(null, "UPDATE t_haos_adminorg SET fcompanyid = ? WHERE fid = ?", new Object[] {company, dept});
        // Clearing the company means the save has to fill it from the parent's stored company.
        dept2.getModel().getDataEntity().set("company", null);
        dept2.invokeOperation("save");
        assertEquals(company, load(INFO, data(dept2).getLong("id")).getLong("company.id"));
    }

    @Test
    void savedDepartmentPicksItsParentInItsCompanyOutsideItsOwnSubtree() {
        // A team one level below the department, at 01!02!03!04.
        long team = org(0, "小组", 1040, dept, "01!02!03!04");
        DB.update(null, "UPDATE t_haos_adminorg SET fcompanyid = ? WHERE fid IN (?, ?)", new Object[] {company, dept, team});
        // The department's parent picker offers only the company, not the department itself or its
        // team; GROUP, outside the company, is absent from both pickers.
        assertEquals(List.of(company), ((ListView) info(dept).f7("parent")).rowIds());
        // The team may move up to the company or stay under the department.
        assertEquals(List.of(company, dept), ((ListView) info(team).f7("parent")).rowIds());
    }
}
