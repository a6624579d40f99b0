package kd.hrmp.hbos.formplugin.web.projectteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.cache.HRAppCache;

/** The team page, its summary, attachments and related-info page. */
class ProjectTeamPageTest extends ProjTeamTest {

    @Test
    void viewShowsTheTeamsVersionAndItsSummary() {
        long t1 = team("T1", "1", 0);
        long t2 = team("T2", "1", t1);
        team("T3", "2", team("T4", "1", t2));
        FormView page = page(t2);
        assertEquals("T2", page.getModel().getDataEntity().getString("name"));
        assertEquals(t1, page.getModel().getDataEntity().getLong("parent.id"));
        assertTrue(visible(page, "bar_disband") && visible(page, "bar_change") && visible(page, "flexpanelrightcontainer"));
        assertFalse(visible(page, "bar_modify") || enabled(page, "name") || enabled(page, "attachmentpanelap"));
        FormView summary = page.lastShown();
        assertEquals("T2/T2/2020-01-01/1/2/项目团队", String.join("/", text(summary, "lblname"), text(summary, "lblnumber"),
                text(summary, "lblestablishmentdate"), text(summary, "lbldirectsuborgnum"), text(summary, "lblallsuborgnum"),
                (String) summary.getModel().getValue("orgtype")));
    }

    FormView newPage(Object parent) {
        return open("hbos_projectteam", 0L, null, "operationStatus", "new", "parent", parent);
    }

    @Test
    void aNewTeamUnderAParentTakesTheNextIndexAndAReservedId() {
        long t1 = team("T1", "1", 0);
        team("T2", "1", t1, "index", 4);
        FormView page = newPage(String.valueOf(t1));
        assertEquals(t1, page.getModel().getDataEntity().getLong("parent.id"));
        assertEquals(5, page.getModel().getValue("index"));
        assertFalse(visible(page, "summaryap") || visible(page, "bar_enable") || visible(page, "flexpanelrightcontainer"));
        assertFalse(page.getModel().getDataChanged());
        assertTrue(reserved(page) > 0);
    }

    static long reserved(FormView page) {
        return HRAppCache.get("hbos").get(kd.bos.entity.cache.CacheKeyUtil.getAcctId() + ".pagecachehbos_projteambaseprojteambaseid.pageid." + page.getPageId(), Long.class);
    }

    @Test
    void saveWritesTheTeamItsStructureAndVersionUnderTheReservedId() {
        long t1 = team("T1", "1", 0);
        FormView page = newPage(String.valueOf(t1));
        long id = reserved(page);
        page.setValue("number", "N");
        page.setValue("name", "新团队");
        page.setValue("belongadminorg", org);
        page.click("bar_save");
        assertEquals("新团队", load("hbos_projteambase", id).getString("name"));
        assertEquals("T1!N", struct(id).getString("structlongnumber"));
        assertEquals(1, versions(id).size());
        assertTrue(visible(page, "bar_enable") && visible(page, "flexpanelrightcontainer"));
        assertFalse(enabled(page, "name"));
    }

    @Test
    void modifyUnlocksAPendingTeamInPlace() {
        FormView page = page(team("T1", "2", 0));
        assertTrue(visible(page, "bar_modify") && visible(page, "bar_enable"));
        page.click("bar_modify");
        assertTrue(enabled(page, "name") && enabled(page, "number") && visible(page, "bar_save"));
        assertFalse(visible(page, "bar_modify") || enabled(page, "parent"));
    }

    @Test
    void changeOpensTheChangeFormOfAnEnabledTeamAndClosesThePage() {
        long t1 = team("T1", "1", 0);
        FormView page = page(t1);
        page.click("bar_change");
        FormView change = page.lastShown();
        assertEquals("hbos_projteammod", change.getFormShowParameter().getFormId());
        assertEquals("变更-T1", change.getFormShowParameter().getCaption());
        assertTrue(page.isClosed());
        FormView pending = page(team("T2", "2", 0));
        pending.invokeOperation("donothing_change");
        assertEquals(List.of("tip: 变更操作仅支持变更启用数据"), pending.messages());
    }

    @Test
    void enableMakesThePendingTeamEffectiveWithItsOrgTeamAndRoles() {
        insert("hbss_orgtype", "id", 1020L, "number", "1020_S");
        long t1 = team("T1", "2", 0);
        FormView page = page(t1);
        page.click("bar_enable");
        assertEquals("1", load("hbos_projteambase", t1).getString("enable"));
        assertEquals("1", versions(t1).get(1).getString("enable"));
        assertEquals("0", versions(t1).get(0).getString("datastatus"));
        assertEquals(org, load("hbss_orgteam", t1).getLong("adminorg.id"));
        assertEquals("T1_01", ORM.create().load("hbos_projectroles", null, null, 0).get(0).getString("number"));
        assertFalse(visible(page, "bar_enable") || visible(page, "bar_modify"));
        assertEquals("1", page(t1).getModel().getDataEntity().getString("enable"));
    }

    @Test
    void saveAndNewKeepsTheTeamAndStartsAnotherUnderANewId() {
        FormView page = newPage(null);
        long first = reserved(page);
        page.setValue("number", "N1");
        page.setValue("name", "N1");
        page.click("bar_saveandnew");
        assertEquals("N1", load("hbos_projteambase", first).getString("number"));
        assertEquals("", page.getModel().getValue("number"));
        assertNotEquals(first, reserved(page));
        assertTrue(visible(page, "bar_save") && enabled(page, "name"));
        assertFalse(visible(page, "summaryap") || visible(page, "bar_change"));
    }

    @Test
    void disbandAsksTwiceThenDisbandsTheTeamItsSubTeamsAndRoles() {
        long t1 = team("T1", "1", 0);
        long t2 = team("T2", "2", t1);
        long t3 = team("T3", "1", 0);
        long role = insert("hbos_projectroles", "projteam", t2, "enable", "1");
        FormView page = page(t1);
        page.click("bar_disband");
        FormView pop = page.lastShown();
        assertEquals("1/1", text(pop, "labelapteamcount") + "/" + text(pop, "labelaprolecout"));
        pop.click("btnok");
        FormView confirm = page.lastShown();
        assertEquals("T1", confirm.getModel().getValue("number"));
        confirm.setValue("disbanddate", day(2024, 5, 1));
        confirm.click("btnok");
        assertTrue(confirm.isClosed());
        assertEquals("success: 解散成功", page.messages().get(0));
        assertEquals("0/0/1/0", String.join("/", load("hbos_projteambase", t1).getString("enable"),
                load("hbos_projteambase", t2).getString("enable"), load("hbos_projteambase", t3).getString("enable"),
                load("hbos_projectroles", role).getString("enable")));
        assertEquals(day(2024, 5, 1), versions(t2).get(1).getDate("disbanddate"));
        assertEquals("0", page.getModel().getDataEntity().getString("enable"));
    }
}
