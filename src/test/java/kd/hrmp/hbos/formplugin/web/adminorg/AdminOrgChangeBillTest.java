/*
 * Exercises the org change bill, which alters an org through dated versions. Before each test a
 * single current version of company is seeded. version() adds more versions, change() opens a new
 * bill with params, versions() loads an org's versions ordered by bsed, and tip() reads the
 * effect-date tooltip. Tests submit through bar_submitandeffect and then check the org row, its
 * versions, the admin structure and the dialogs the bill opens.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AdminOrgChangeBillTest extends AdminOrgTest {

    static final String CHANGE = "hbos_orgchangebill";
    /**
     * Truncated to the day so that it compares equal to stored dates such as bsled.
     */
    static final Date TODAY = DateUtils.truncate(new Date(), java.util.Calendar.DATE);

    @BeforeEach
    void seedVersion() {
        // One enabled, current version running from 2020-01-01 to 2999-12-31. Tests that need
        // history add older rows through version().
        version("2020-01-01", "2999-12-31", "1", true);
    }

    /**
     * enable is passed as a string flag. Every row written here is for company, with number 02,
     * under GROUP, of type 1020.
     */
    private long version(String bsed, String bsled, String enable, boolean current) {
        return insert("hbos_adminorghis", "bo", company, "number", "02", "name", "公司", "enable", enable, "status", "C",
                "parent", GROUP, "adminorgtype", 1020L, "bsed", bsed, "bsled", bsled, "iscurrentversion", current);
    }

    private static FormView change(Object... params) {
        return bill(CHANGE, null, OperationStatus.ADDNEW, null, params);
    }

    private static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    private static List<DynamicObject> versions(long org) {
        // Ordered by bsed, so index 0 is the oldest version.
        return ORM.create().load("hbos_adminorghis", new QFilter[] {new QFilter("bo", "=", org)}, "bsed", 0);
    }

    private static String tip(FormView view) {
        return ((DateEdit) view.getControl("effectdate")).getTips().getContent().toString();
    }

    @Test
    void existingBillOpensByItsIdAndShowsItsHeaderWithoutAnOrg() {
        long user = insert("bos_user", "name", "管理员");
        // The billno param holds the row id, not the bill number text.
        long id = insert(CHANGE, "billno", "BG-001", "creator", user, "createtime", "2024-05-06");
        FormView bill = bill(CHANGE, null, OperationStatus.VIEW, null, "billno", id);
        assertEquals("BG-001", ((Label) bill.getControl("orgchangebillnoview")).getText());
        assertEquals("管理员", ((Label) bill.getControl("orgchangecreatorview")).getText());
        assertEquals("2024-05-06", ((Label) bill.getControl("orgchangecreatetimeview")).getText());
        assertEquals("", data(bill).getString("mapaddress"));
        long withOrg = insert(CHANGE, "billno", "BG-002", "adminorg", company, "effectdate", "2024-05-06");
        assertEquals(company, data(bill(CHANGE, null, OperationStatus.EDIT, null, "billno", withOrg)).getLong("adminorg.id"));
    }

    @Test
    void billIsFilledFromTheOrgsVersionAndLaidOutByItsType() {
        // An earlier effective bill dated 2023-03-01 gives the tooltip its date.
        insert(CHANGE, "adminorg", company, "effectdate", "2023-03-01", "effectstatus", "1");
        FormView bill = change("orgId", company);
        assertEquals("公司", data(bill).getString("name"));
        assertEquals(GROUP, data(bill).getLong("parent.id"));
        assertFalse(((Control) bill.getControl("adminorg")).isEnable());
        assertFalse(((Control) bill.getControl("companyname")).isEnable());
        assertTrue(visible(bill, "fs_orginfocom") && !visible(bill, "fs_orginfodep"));
        assertFalse(visible(bill, "changedetailap") || visible(bill, "bar_viewhistory"));
        assertEquals("上次变更生效日期：2023-03-01", tip(bill));
        // Opened without orgId, the bill fills from whichever org is then picked.
        FormView picked = change();
        picked.setValue("adminorg", dept);
        assertEquals("部门", data(picked).getString("name"));
        assertEquals("部门名称", ((TextEdit) picked.getControl("name")).getCaption().toString());
        kd.bos.db.DB.update(null, "UPDATE t_haos_adminorg SET festablishmentdate = '2019-05-05' WHERE fid = ?", new Object[] {dept});
        // Opened as if from the change list with an establishment date set, the tip shows
        // 2019-05-05, and the toolbar shows viewhistory instead of viewresult.
        FormView fromList = change("orgId", dept, "from_change_list", "from_change_list");
        assertEquals("上次变更生效日期：2019-05-05", tip(fromList));
        assertTrue(visible(fromList, "bar_viewhistory") && !visible(fromList, "bar_viewresult"));
        // The group's bill hides parent.
        assertFalse(visible(change("orgId", GROUP), "parent"));
    }

    @Test
    void otherChangeTypesAreShownReadOnly() {
        long oper = insert("hbss_changeoper", "number", "1040_S", "name", "禁用");
        // A bill whose changeoper number is 1040_S drops to VIEW even when opened in EDIT.
        long id = insert(CHANGE, "adminorg", company, "changeoper", oper, "adminorgtype", 1020L);
        FormView bill = bill(CHANGE, null, OperationStatus.EDIT, null, "billno", id, "orgId", company);
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertFalse(visible(bill, "bar_viewresult") || visible(bill, "attachmentpanel"));
        assertTrue(visible(bill, "fs_orginfocom"));
    }

    @Test
    void effectDateTipsTellOfFutureDatesAndPendingVersions() {
        FormView bill = change("orgId", company);
        // A date three days ahead only logs a tip.
        bill.setValue("effectdate", DateUtils.addDays(TODAY, 3));
        assertEquals("tip: 变更生效日期不能选择未来的日期", bill.messages().get(0));
        // A pending row (datastatus 0) starting 2022-01-01 adds no message for 2021-06-01. After a
        // datastatus 1 row and a pending row from 2021-01-01 are added, the same date gets the
        // pending tip naming 2021-01-01.
        insert("hbos_adminorghis", "bo", company, "bsed", "2022-01-01", "bsled", "2999-12-31", "datastatus", "0");
        bill.setValue("effectdate", "2021-06-01");
        assertEquals(1, bill.messages().size());
        insert("hbos_adminorghis", "bo", company, "bsed", "2021-06-01", "bsled", "2999-12-31", "datastatus", "1");
        insert("hbos_adminorghis", "bo", company, "bsed", "2021-01-01", "bsled", "2999-12-31", "datastatus", "0");
        bill.setValue("effectdate", "2021-06-01");
        assertEquals("tip: 当前组织已存在待生效记录，预计生效日期：2021-01-01", bill.messages().get(1));
    }

    @Test
    void submitAndChangeMakesTheNewVersionAndShowsItsResult() {
        FormView none = change();
        // With no org chosen, the submit only logs the prompt.
        none.itemClick("tbmain", "bar_submitandeffect");
        assertEquals(List.of("tip: 请选择要变更的行政组织"), none.messages());
        FormView bill = change("orgId", company);
        // Unchanged fields give the no-change tip. After a rename, the submit succeeds and the
        // bill becomes read-only.
        bill.setValue("effectdate", TODAY);
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals("tip: 组织信息没有变化，无需变更", bill.messages().get(0));
        bill.setValue("name", "新公司名");
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals("success: 操作成功！", bill.messages().get(1));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals("新公司名", load("hbos_adminorg", company).getString("name"));
        List<DynamicObject> versions = versions(company);
        // The old version now ends the day before TODAY. ce on the new version and lme on the old
        // one both hold the bill id.
        assertEquals(DateUtils.addDays(TODAY, -1), versions.get(0).getDate("bsled"));
        assertEquals("新公司名", versions.get(1).getString("name"));
        assertEquals(data(bill).getLong("id"), versions.get(1).getLong("ce"));
        assertEquals(data(bill).getLong("id"), versions.get(0).getLong("lme"));
        bill.itemClick("tbmain", "bar_viewresult");
        FormView result = bill.lastShown();
        assertEquals("查看变更结果", result.getFormShowParameter().getCaption());
        // The result's right panel holds the new name and not the group's; the left panel holds
        // the old name.
        String right = ((Control) result.getControl("rdetailrightap")).getMetadata().toString();
        String left = ((Control) result.getControl("ldetailrightap")).getMetadata().toString();
        assertTrue(right.contains("新公司名") && !right.contains("集团") && left.contains("公司"));
        bill.itemClick("tbmain", "bar_vieworginfo");
        FormView info = bill.lastShown();
        assertEquals("hbos_adminorgbill", info.getFormShowParameter().getFormId());
        assertEquals("新公司名", data(info).getString("name"));
        assertFalse(visible(info, "bar_copy"));
    }

    @Test
    void aMovedOrgTakesItsSubtreeToItsNewPlaceInTheTree() {
        // team sits under dept with a four-part long number; other is a second company under
        // GROUP.
        long team = org(0, "小组", 1040, dept, "01!02!03!04");
        long other = org(0, "二公司", 1020, GROUP, "01!05");
        FormView bill = change("orgId", dept);
        bill.setValue("effectdate", TODAY);
        bill.setValue("parent", other);
        bill.itemClick("tbmain", "bar_submitandeffect");
        ListView list = (ListView) open("hbos_adminorglist", null, null);
        // After the move, company has no children and other has dept. Listing other returns dept,
        // team and other in that order.
        assertEquals(List.of(), ids(list.expandNode(String.valueOf(company)).getChildren()));
        assertEquals(List.of(String.valueOf(dept)), ids(list.expandNode(String.valueOf(other)).getChildren()));
        list.clickNode(String.valueOf(other));
        assertEquals(List.of(dept, team, other), list.rowIds());
    }

    @Test
    void aBillWithItsParentLeftEmptyLeavesTheOrgAndItsSubtreeInPlace() {
        long team = org(0, "小组", 1040, dept, "01!02!03!04");
        FormView bill = change("orgId", dept);
        bill.setValue("effectdate", TODAY);
        // A cleared parent still lets the submit succeed, and team's long number stays the same.
        bill.setValue("parent", null);
        bill.setValue("name", "新部门");
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals("success: 操作成功！", bill.messages().get(0));
        DynamicObject struct = ORM.create().load("hbos_adminstruct", new QFilter[] {new QFilter("adminorg", "=", team)}, null, 0).get(0);
        assertEquals("01!02!03!04", struct.getString("structlongnumber"));
    }

    @Test
    void anUntouchedBillOfAVersionedOrgIsRefused() {
        // Changing description and index on the company row alone does not count as a change: the
        // bill gives the no-change tip and no version is added.
        kd.bos.db.DB.update(null, "UPDATE t_haos_adminorg SET fdescription = '总部', findex = 3 WHERE fid = ?", new Object[] {company});
        FormView bill = change("orgId", company);
        bill.setValue("effectdate", TODAY);
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals(List.of("tip: 组织信息没有变化，无需变更"), bill.messages());
        assertEquals(1, versions(company).size());
    }

    @Test
    void submitAsksBeforeChangingADisabledOrgOrOverwritingADay() {
        FormView bill = change("orgId", company);
        bill.setValue("name", "新公司名");
        // 2020-01-01 is the seeded version's start, so a submit on that day asks before
        // overwriting; No leaves the name as it was.
        bill.setValue("effectdate", "2020-01-01");
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals("confirm: 2020-01-01已有变更数据，确认要覆盖历史数据吗？", bill.messages().get(0));
        bill.confirm(MessageBoxResult.No);
        assertEquals("公司", load("hbos_adminorg", company).getString("name"));
        // A disabled 2019 version makes a submit dated 2019-06-01 ask first; Yes applies the
        // rename and the bill turns read-only.
        version("2019-01-01", "2019-12-31", "0", false);
        bill.setValue("effectdate", "2019-06-01");
        bill.itemClick("tbmain", "bar_submitandeffect");
        assertEquals("confirm: 当前组织在2019-06-01已为禁用状态，确认要进行本次变更吗？", bill.messages().get(1));
        bill.confirm(MessageBoxResult.Yes);
        assertEquals("新公司名", load("hbos_adminorg", company).getString("name"));
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    void resultOfABillWithNoVersionsFallsBackToTheReadOnlyBill() {
        long id = insert(CHANGE, "adminorg", company, "adminorgtype", 1020L);
        // changeView is set, but the bill has no versions, so it opens as a read-only bill without
        // the detail panels.
        FormView result = bill(CHANGE, id, OperationStatus.VIEW, null, "orgId", company, "billno", id, "changeView", true);
        assertEquals(kd.bos.bill.BillOperationStatus.VIEW, ((BillView) result).getBillStatus());
        assertFalse(visible(result, "changedetailap"));
        assertNull(((Control) result.getControl("rdetailrightap")));
    }
}
