/*
 * Drives the admin-org bill form as a user would and checks what it shows and what it stores. Two
 * helpers open it: card views an existing org by orgId with readonlyMain set, and newBill starts
 * an ADDNEW bill for a type code under an optional parent. data reads the form's entity. The
 * fixtures GROUP, company and dept are inherited from AdminOrgTest. Several tests set table
 * columns directly with SQL to create a state the form then reads.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AdminOrgBillTest extends AdminOrgTest {

    static final String BILL = "hbos_adminorgbill";

    /**
     * Puts orgId, as a string, and readonlyMain=true ahead of the caller's extra pairs, such as
     * effectDate. When more is empty, the array holds just these four values.
     */
    private static FormView card(long org, Object... more) {
        Object[] params = new Object[more.length + 4];
        System.arraycopy(new Object[] {"orgId", String.valueOf(org), "readonlyMain", "true"}, 0, params, 0, 4);
        System.arraycopy(more, 0, params, 4, more.length);
        return bill(BILL, null, OperationStatus.VIEW, null, params);
    }

    /**
     * orgallowed is always true here. parent may be null, which the layout, date and picker tests
     * use to start a bill with no parent.
     */
    private static FormView newBill(String type, Object parent) {
        return bill(BILL, null, OperationStatus.ADDNEW, null, "adminOrgTypeId", type, "orgallowed", true, "parent", parent);
    }

    private static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    @Test
    void cardShowsTheCurrentVersionOfTheOrgOrItsVersionOnADay() {
        // The 2020 version closes on 2020-12-31 and the later one is flagged current. The plain
        // card must therefore show the current one, and the card with effectDate 2020-06-01 the
        // old one.
        insert("hbos_adminorghis", "bo", company, "name", "旧公司", "adminorgtype", 1020L, "bsed", "2020-01-01", "bsled", "2020-12-31");
        insert("hbos_adminorghis", "bo", company, "name", "新名公司", "adminorgtype", 1020L, "parent", GROUP, "bsed", "2021-01-01",
                "bsled", "2999-12-31", "iscurrentversion", true);
        FormView card = card(company);
        assertEquals("新名公司", data(card).getString("name"));
        assertEquals(company, data(card).getLong("adminorg.id"));
        assertEquals("C", data(card).getString("status"));
        // The card's establishmentdate equals today with the time cut off, so the expected value
        // is truncated to the day too.
        assertEquals(DateUtils.truncate(new Date(), java.util.Calendar.DATE), data(card).getDate("establishmentdate"));
        assertEquals("", data(card).getString("mapaddress"));
        assertFalse(visible(card, "bar_modify"));
        assertTrue(visible(card, "bar_orgchange") && visible(card, "flexpanelrightcontainer"));
        assertTrue(((Control) card.getControl("parent")).isEnable());
        // Filling the card on open leaves the model unchanged.
        assertFalse(card.getModel().getDataChanged());
        // A card for a past day hides both the copy and the org-change buttons.
        FormView old = card(company, "effectDate", "2020-06-01");
        assertEquals("旧公司", data(old).getString("name"));
        assertFalse(visible(old, "bar_copy") || visible(old, "bar_orgchange"));
        // The group's card disables parent, while the company's card above keeps it enabled.
        assertFalse(((Control) card(GROUP).getControl("parent")).isEnable());
    }

    @Test
    void newBillUnderAnEnabledParentTakesItsCompanyAndCity() {
        long city = insert("bd_admindivision", "name", "上海");
        insert("hbss_changeoper", "id", 1010L, "number", "1010_S", "name", "新设");
        // The city is set on the company row by SQL so that a new bill under the company can copy
        // it.
        DB.update(null, "UPDATE t_haos_adminorg SET fcityid = ? WHERE fid = ?", new Object[] {city, company});
        DynamicObject bill = data(newBill("1040", company));
        assertEquals(company, bill.getLong("parent.id"));
        assertEquals(company, bill.getLong("company.id"));
        assertEquals(city, bill.getLong("city.id"));
        assertEquals(1010L, bill.getLong("changeoper.id"));
        assertEquals("1", bill.getString("effectstatus"));
        assertEquals(1L, bill.getLong("tracepeople"));
        assertEquals("组织新增", bill.getString("changedesc"));
        // Once the company is disabled, a new bill naming it as parent opens with no parent at
        // all.
        DB.update(null, "UPDATE t_haos_adminorg SET fenable = '0' WHERE fid = ?", new Object[] {company});
        assertNull(data(newBill("1040", company)).getDynamicObject("parent"));
    }

    @Test
    void layoutFollowsTheTypeStandard() {
        // A 1040 bill shows the department captions and panels; a 1020 bill shows the company
        // ones.
        FormView dept = newBill("1040", null);
        assertEquals("部门名称", ((TextEdit) dept.getControl("name")).getCaption().toString());
        assertEquals("部门编码", ((TextEdit) dept.getControl("number")).getCaption().toString());
        assertTrue(visible(dept, "fs_orginfodep") && visible(dept, "fs_baseinfo_p"));
        assertFalse(visible(dept, "fs_orginfocom") || visible(dept, "fs_orginfogroup"));
        FormView comp = newBill("1020", null);
        assertEquals("公司名称", ((TextEdit) comp.getControl("name")).getCaption().toString());
        assertTrue(visible(comp, "fs_orginfocom"));
    }

    @Test
    void parentPickerOffersTheTypesAboveOfPermittedOrgsAndParentChangeSetsCompanyAndCity() {
        // Rows come back in the order GROUP, company, dept, and assertEquals on the lists checks
        // that order as well. A new company is offered two orgs, a new department three.
        assertEquals(List.of(GROUP, company), ((ListView) newBill("1020", null).f7("parent")).rowIds());
        assertEquals(List.of(GROUP, company, dept), ((ListView) newBill("1040", null).f7("parent")).rowIds());
        long city = insert("bd_admindivision", "name", "上海");
        // dept gets a company and a city so that choosing it as parent can copy both.
        DB.update(null, "UPDATE t_haos_adminorg SET fcompanyid = ?, fcityid = ? WHERE fid = ?", new Object[] {company, city, dept});
        FormView bill = newBill("1040", null);
        bill.setValue("parent", dept);
        assertEquals(company, data(bill).getLong("company.id"));
        assertEquals(city, data(bill).getLong("city.id"));
        // A city set by hand survives the change of parent to GROUP, while company follows the
        // parent.
        bill.setValue("city", insert("bd_admindivision", "name", "北京"));
        bill.setValue("parent", GROUP);
        assertEquals(GROUP, data(bill).getLong("company.id"));
        assertEquals("北京", data(bill).getString("city.name"));
        // As user 2, with a perm file for the company only, the picker narrows to that one org.
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        insert("hbss_permfile", "user", 2L, "adminorg", company);
        assertEquals(List.of(company), ((ListView) newBill("1040", company).f7("parent")).rowIds());
    }

    @Test
    void futureDatesAreRefusedAndTheEstablishmentDateIsTheEffectDate() {
        FormView bill = newBill("1020", null);
        // A date three days back is accepted and copied into effdt. Two days ahead is refused: an
        // error is logged and both dates are cleared.
        Date past = DateUtils.addDays(new Date(), -3);
        bill.setValue("establishmentdate", past);
        assertEquals(past, data(bill).getDate("effdt"));
        bill.setValue("establishmentdate", DateUtils.addDays(new Date(), 2));
        assertEquals("error: 成立日期不能晚于当前日期", bill.messages().get(0));
        assertNull(data(bill).getDate("establishmentdate"));
        assertNull(data(bill).getDate("effdt"));
        // effdt alone is checked the same way and logs the second message.
        bill.setValue("effdt", DateUtils.addDays(new Date(), 2));
        assertEquals("error: 生效日期不能晚于当前日期", bill.messages().get(1));
        assertNull(data(bill).getDate("effdt"));
    }

    @Test
    void companyNameFollowsTheNameOfGroupsAndCompaniesOnly() {
        FormView comp = newBill("1020", null);
        comp.setValue("name", "新公司");
        assertEquals("新公司", data(comp).getString("companyname"));
        FormView dept = newBill("1040", null);
        dept.setValue("name", "新部门");
        assertNull(data(dept).getString("companyname"));
    }

    @Test
    void creditCodeMustBeWellFormedAndUnused() {
        // The company already holds this code, so saving the new bill with the same value must
        // fail.
        DB.update(null, "UPDATE t_haos_adminorg SET funiformsocialcreditcode = '91310000MA1FL0000X' WHERE fid = ?", new Object[] {company});
        FormView bill = newBill("1020", GROUP);
        // A value that is not 18 digits or capital letters gives the format error at once.
        bill.setValue("uniformsocialcreditcode", "9131-abc");
        assertEquals("error: 社会统一信用代码请输入18位数字或大写字母", bill.messages().get(0));
        bill.setValue("uniformsocialcreditcode", "91310000MA1FL0000X");
        bill.itemClick("tbmain", "bar_save");
        assertEquals("error: 统一社会信用代码已被其他组织使用", bill.messages().get(2));
        // An id of 0 and an unchanged row count show that the failed save stored nothing.
        assertEquals(0, data(bill).getLong("id"));
        assertEquals(3, ORM.create().load("hbos_adminorg", null, null, 0).size());
    }

    @Test
    void switchingTheTypeClosesTheBillAndOpensTheTypeSelector() {
        ListView list = (ListView) open("hbos_adminorglist", null, null);
        // The list is the opener, so the selector the bill shows after closing is found through
        // list.lastShown.
        FormView bill = bill(BILL, null, OperationStatus.ADDNEW, list, "adminOrgTypeId", "1020", "orgallowed", true, "parent", GROUP);
        bill.click("lblswaporgtype");
        assertEquals("confirm: 切换行政组织类型后，当前填写的内容将会被清空，是否继续？", bill.messages().get(0));
        // Only after Yes does the bill close. The selector then carries the parent as a string and
        // the bill's form number.
        bill.confirm(MessageBoxResult.Yes);
        assertTrue(bill.isClosed());
        FormView selector = list.lastShown();
        assertEquals("hbos_selectorgtype", selector.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(GROUP), selector.getFormShowParameter().getCustomParam("parent"));
        assertEquals(BILL, selector.getFormShowParameter().getCustomParam("adminorgbillnumber"));
    }

    @Test
    void copyOpensANewBillOfTheTypeUnderTheSameParentWithItsDatesPlaceAndAddresses() {
        // These columns are set by SQL so that the copy can be checked to carry them over while
        // name stays empty.
        DB.update(null, "UPDATE t_haos_adminorg SET festablishmentdate = '2010-05-01', findex = 7, fadminorglayerid = 3, "
                + "fbusinessaddress = '南京路1号', fmapaddress = '南京路1号' WHERE fid = ?", new Object[] {company});
        ListView list = (ListView) open("hbos_adminorglist", null, null);
        list.hyperlink(company, "number");
        FormView card = list.lastShown();
        // The card opened from the list's hyperlink is given the list's page id as listPageId.
        assertEquals(list.getPageId(), card.getFormShowParameter().getCustomParam("listPageId"));
        card.itemClick("tbmain", "bar_copy");
        assertTrue(card.isClosed());
        FormView copy = list.lastShown();
        assertEquals(Boolean.TRUE, copy.getFormShowParameter().getCustomParam("copy"));
        assertEquals(OperationStatus.ADDNEW, copy.getStatus());
        assertEquals(GROUP, data(copy).getLong("parent.id"));
        assertEquals(1020L, data(copy).getLong("adminorgtype.id"));
        assertNull(data(copy).getString("name"));
        // %tF formats the date as yyyy-MM-dd. index compares as an int and adminorglayer as a
        // long.
        assertEquals(List.of("2010-05-01", 7, 3L, "南京路1号", "南京路1号"), List.of(String.format("%tF", data(copy).getDate("establishmentdate")),
                data(copy).get("index"), data(copy).get("adminorglayer"), data(copy).getString("businessaddress"), data(copy).getString("mapaddress")));
    }

    @Test
    void aCopyTakesNoStrategyAnEarlierCopyOnTheOrgFormLeft() {
        // The company gets a strategy row, and the userperm row grants user 1 a perm item on
        // haos_adminorg_query.
        insert("haos_defmanagestratgy", "adminorg", company, "stratgytype", "3", "hrbu", insert("bos_org", "name", "公司HR"));
        insert("hbss_userperm", "user", 1L, "entity", "haos_adminorg_query", "permitem", "4730fc9f000020ae");
        // The company is copied first from the org form. The test then copies dept from the list
        // and saves it. The saved copy must have no stratgytype, and the strategy table must still
        // hold only the company's row.
        bill("hbos_adminorg", company, OperationStatus.EDIT, null).itemClick("tbmain", "bar_copy");
        ListView list = (ListView) open("hbos_adminorglist", null, null);
        list.hyperlink(dept, "number");
        list.lastShown().itemClick("tbmain", "bar_copy");
        FormView copy = list.lastShown();
        copy.setValue("number", "09");
        copy.setValue("name", "新部门");
        copy.itemClick("tbmain", "bar_save");
        assertNull(data(copy).get("stratgytype"));
        assertEquals(1, ORM.create().load("haos_defmanagestratgy", null, null, 0).size());
    }

    @Test
    void saveMakesTheOrgWithAVersionAndSaveAndNewStartsABillOfTheSameType() {
        FormView bill = newBill("1020", GROUP);
        bill.setValue("number", "09");
        bill.setValue("name", "新公司");
        bill.itemClick("tbmain", "bar_save");
        // Save writes the new org's id into the orgId param as a string, which is how the test
        // finds the org.
        long org = Long.parseLong(bill.getFormShowParameter().getCustomParam("orgId"));
        assertEquals("新公司", load("hbos_adminorg", org).getString("name"));
        assertEquals(GROUP, load("hbos_adminorg", org).getLong("parent.id"));
        // The version is found by bo. It must carry the new name and the current flag.
        DynamicObject version = ORM.create().load("hbos_adminorghis", new QFilter[] {new QFilter("bo", "=", org)}, null, 0).get(0);
        assertEquals("新公司", version.getString("name"));
        assertTrue(version.getBoolean("iscurrentversion"));
        assertEquals("true", bill.getFormShowParameter().getCustomParam("readonlyMain"));
        // bar_modify turns the read-only bill back to EDIT. saveandnew then stores the rename and
        // resets the same view to a blank ADDNEW bill that keeps type 1020.
        bill.itemClick("tbmain", "bar_modify");
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        bill.setValue("name", "新公司二");
        bill.itemClick("tbmain", "bar_saveandnew");
        assertEquals("新公司二", load("hbos_adminorg", org).getString("name"));
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        assertNull(data(bill).getString("name"));
        assertEquals(1020L, data(bill).getLong("adminorgtype.id"));
    }
}
