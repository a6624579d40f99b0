/*
 * Covers the change records of project roles. changes() enables pending role R1 from the role list
 * and renames it with ProjectRoleFormTest.changeName. It then opens the change list through the
 * list's changeresult operation. The tests check that list, its export file and the expanded
 * before/after detail. relateInfo inserts an entity type row before opening the related-info page
 * that the last two tests drive.
 */
package kd.hrmp.hbos.formplugin.web.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The change records of roles (their list, export and detail) and the related-info page of a role. */
class ProjRolesChangeTest extends ProjRoleTest {

    /** The change list as the role list's change result opens it for R1, after R1 was enabled and renamed. */
    ListView changes() {
        // R1 has to be enabled first, since the change form is refused for roles that are not
        // enabled.
        long r1 = role("R1", "2");
        ListView list = roles();
        list.select(r1);
        list.invokeOperation("doenable");
        ProjectRoleFormTest.changeName(r1, insert("hbss_changeoper", "name", "调整"));
        list.select(r1);
        list.invokeOperation("changeresult");
        return (ListView) list.lastShown();
    }

    @Test
    void theChangeListShowsTheRolesChangesWithTheFieldsTheyChanged() {
        ListView changes = changes();
        // One record, whose changed field is the name. The same list opened without pkIds shows
        // the same rows, and opened for a role with no change it shows none.
        assertEquals(1, changes.rows().size());
        assertEquals("名称", changes.cells().get(0).get("changefield"));
        assertEquals(changes.rowIds(), list("hbos_projroleschangelist", null).rowIds());
        assertTrue(list("hbos_projroleschangelist", null, "pkIds", List.of(role("R2", "1"))).rows().isEmpty());
    }

    @Test
    void exportWritesOneRowPerChangedField() throws Exception {
        ListView changes = changes();
        changes.invokeOperation("donothing_export");
        List<String> lines = Files.readAllLines(Paths.get(new java.net.URI((String) changes.actions().get(0)[1])), StandardCharsets.UTF_8);
        assertTrue(lines.get(1).startsWith("\"1\",\"调整\",\"R1\",\"R1新\",\"名称\",\"R1\",\"R1新\""), lines.get(1));
        assertEquals(2, lines.size());
    }

    @SuppressWarnings("unchecked")
    static List<String> texts(FormView view, String panel) {
        return ((List<Map<String, Object>>) ((Control) view.getControl(panel)).getMetadata().get("items")).stream()
                .map(m -> m.get("name").toString()).collect(Collectors.toList());
    }

    @Test
    void expandingAChangeShowsTheRoleBeforeAndAfter() {
        ListView changes = changes();
        FormView detail = changes.expand(changes.rowIds().get(0));
        // Position of the name label in the label column, used to read the old and new values at
        // the same index.
        int name = texts(detail, "ldetailleftap").indexOf("名称");
        assertEquals("R1", texts(detail, "ldetailrightap").get(name));
        assertEquals("R1新", texts(detail, "rdetailrightap").get(name));
    }

    /** The related-info page of R1 as a role page opens it. */
    FormView relateInfo(long r1) {
        // Entity type 1230 with this page as its related page; the page is opened with that id as
        // hbss_entitytype_id.
        insert("hbss_entitytype", "id", 1230L, "relatepageinfo", "hbos_projrolerelateinfo");
        return open("hbos_projrolerelateinfo", null, null, "currentObjectPKId", String.valueOf(r1), "hbss_entitytype_id", "1230",
                "currentRelatePage", "hbos_projectroles");
    }

    @Test
    void theRelatedInfoHeaderShowsTheRole() {
        FormView info = relateInfo(role("R1", "1"));
        assertEquals("R1", ((Label) info.getControl("lblnumber")).getText());
        assertEquals("R1", ((Label) info.getControl("lblname")).getText());
        assertEquals("角色关联信息", info.getFormShowParameter().getCaption());
    }

    @Test
    void pickingAnotherRoleOpensTheSamePageForItAndClosesThisOne() {
        FormView info = relateInfo(role("R1", "1"));
        long r2 = role("R2", "1");
        // Picking R2 in the role picker opens a new related-info page for R2 and closes this one.
        info.click("lblotherprojectrole");
        ((ListView) info.lastShown()).pick(r2);
        FormView other = info.lastShown();
        assertEquals("hbos_projrolerelateinfo", other.getFormShowParameter().getFormId());
        assertEquals("角色关联信息-R2", other.getFormShowParameter().getCaption());
        assertEquals("R2", ((Label) other.getControl("lblnumber")).getText());
        assertTrue(info.isClosed());
    }
}
