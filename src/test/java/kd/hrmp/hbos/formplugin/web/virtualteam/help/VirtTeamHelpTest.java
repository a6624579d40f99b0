/*
 * Tests the virtual-team helpers: the leader avatar panel, the split of cooperation relations into
 * rows an operation can or cannot process, and the export rows that report each result.
 * relations() seeds four reporting relations that mix relation, role and parent enable states, and
 * keeps their ids in the fields. The split and export assertions then name the row each one should
 * land in. Both the split and the export tests start from the same query result, so the export is
 * expected to agree with the split.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.hrmp.hbos.HrTest;

/** The helpers of the virtual-team pages: leader avatars, batch status split and result export. */
class VirtTeamHelpTest extends HrTest {

    /**
     * Filled by relations(); they stay at the long default 0 in tests that never call it.
     */
    long a;
    long b;
    long c;
    long d;

    @Test
    void teamPageShowsUpToFourLeaders() {
        long team = insert("hbos_virtteambase", "name", "T");
        for (int i = 0; i < 5; i++) {
            // Person P0 gets an empty avatar path so the default image can be checked; seq orders
            // the five leaders.
            long person = insert("hbss_person", "name", "P" + i, "headsculpture", i == 0 ? "" : "p" + i + ".png");
            insert("hbss_maincharge", "adminorg", team, "person", person, "seq", i);
        }
        FormView view = open("hbos_virtteambase", null, null);
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(view);
        VirtTeamLeaderInfoHelper.loadLeaderCustomControlMetas(metas, team, "48px", 14);
        assertEquals("flexpanelap", metas.getItems().get(0).get("id"));
        // Eight items means four leaders with one image and one name label each, so the fifth
        // person (seq 4) gets no controls and respLeaderName4 is null.
        assertEquals(8, ((List<?>) metas.getItems().get(0).get("items")).size());
        view.control("flexpanelap", Container.class);
        VirtTeamLeaderInfoHelper.addLeaderCustomControlModel(view, null, team, "48px", 14);
        VirtTeamLeaderInfoHelper.setLeaderImgAndName(view, team);
        // P0's empty avatar falls back to the default person image, and the "/image/" prefix plus
        // that path's own leading slash gives the double slash.
        assertEquals("/image//images/pc/emotion/default_person_82_82.png", ((Image) view.getControl("respLeaderImg0")).getUrl());
        assertEquals("/image/p3.png", ((Image) view.getControl("respLeaderImg3")).getUrl());
        assertEquals("P3", ((Label) view.getControl("respLeaderName3")).getText());
        assertNull(view.getControl("respLeaderName4"));
        assertTrue(((Control) view.getControl("lblleader")).isVisible());
        assertFalse(((Control) view.getControl("noperson")).isVisible());
        // A team with no maincharge rows hides the leader label.
        VirtTeamLeaderInfoHelper.setLeaderImgAndName(view, insert("hbos_virtteambase", "name", "空"));
        assertFalse(((Control) view.getControl("lblleader")).isVisible());
    }

    /** Cooperation relations of team roles as the relation list reads them. */
    private DynamicObjectCollection relations() {
        long org = insert("hbos_adminorg", "name", "O");
        long line = insert("hbss_orgteamtype", "number", "1010", "name", "直线");
        long system = insert("hbss_orgteamtype", "number", "1010_S", "name", "系统");
        long enabled = insert("hbss_workroles", "name", "W1", "enable", "1", "position", insert("hbos_virtteamroles", "number", "V1", "name", "R1"));
        long pending = insert("hbss_workroles", "name", "W2", "enable", "2",
                "position", insert("hbos_virtteamroles", "number", "V2", "name", "R2", "enable", "2"));
        long parent = insert("hbss_workroles", "number", "P", "name", "PR", "enable", "1", "adminorg", org);
        long disabledParent = insert("hbss_workroles", "number", "PD", "name", "PD", "enable", "0", "adminorg", org);
        // Rows: a is a pending relation of the enabled role W1 under the enabled parent; b is
        // enabled; c is disabled under the disabled parent PD; d is pending, but its role W2 and
        // position R2 are pending too.
        a = insert("hbss_reportingrelation", "role", enabled, "parent", parent, "enable", "2", "reportingtype", line);
        b = insert("hbss_reportingrelation", "role", enabled, "parent", parent, "enable", "1", "reportingtype", line);
        c = insert("hbss_reportingrelation", "role", enabled, "parent", disabledParent, "enable", "0", "reportingtype", line);
        d = insert("hbss_reportingrelation", "role", pending, "parent", parent, "enable", "2", "reportingtype", system);
        // Selects every nested role, parent and reporting-type field that the split and export
        // read, including parent.adminorg.name for the org column.
        return ORM.create().query("hbss_reportingrelation", "id,enable,reportingtype.name,reportingtype.number,role.id,role.name,"
                + "role.enable,role.position.id,parent.id,parent.name,parent.enable,parent.number,parent.adminorg.name", null, null, 0);
    }

    private static List<Object> columns(Map<String, Object> row, int count) {
        // Export rows are maps keyed exportColumn0, exportColumn1, and so on; this collects the
        // first count values in column order.
        return java.util.stream.IntStream.range(0, count).mapToObj(i -> row.get("exportColumn" + i)).collect(Collectors.toList());
    }

    private static List<List<Long>> split(DynamicObjectCollection rows, String op) {
        // checkStatus returns two lists, the processable rows first and the rest second; each is
        // reduced to ids for comparison.
        return VirtTeamRoleCptRelHelper.checkStatus(rows, op).stream()
                .map(l -> l.stream().map(r -> r.getLong("id")).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void batchSplitsRowsThatCanBeProcessed() {
        DynamicObjectCollection rows = relations();
        // Delete and enable accept only a: b is already enabled, c is blocked by its disabled
        // parent, and d is blocked by its pending role.
        assertEquals(List.of(List.of(a), List.of(b, c, d)), split(rows, "delete"));
        assertEquals(List.of(List.of(a), List.of(b, c, d)), split(rows, "enable"));
        // Disable accepts only b, the one enabled relation.
        assertEquals(List.of(List.of(b), List.of(a, c, d)), split(rows, "disable"));
    }

    @Test
    void exportTellsEachRowsResultAsTheSplitDecides() {
        DynamicObjectCollection rows = relations();
        // The headers depend on the operation: enable has 12 columns, while delete puts the
        // failure reason at index 9.
        assertEquals(12, VirtTeamRoleCptRelHelper.getHeadData("enable").size());
        assertEquals("失败原因", VirtTeamRoleCptRelHelper.getHeadData("delete").get(9).getColumnAlias());
        List<Map<String, Object>> enable = VirtTeamRoleCptRelHelper.getExportData("enable", rows, "hbos_virtteamroles");
        // Row a in enable export: ten data columns then the result "可启用" at index 10, with no
        // failure reason at index 11.
        assertEquals(List.of(0, "直线", "V1", "R1", "已启用", "P", "PR", "O", "已启用", "待启用", "可启用"),
                columns(enable.get(0), 11));
        assertNull(enable.get(0).get("exportColumn11"));
        assertEquals("数据为已启用状态", enable.get(1).get("exportColumn11"));
        // Each failure reason names the record that blocks the row: parent PD for c, role R2 for
        // d.
        assertEquals("不能启用【PD】业务状态为【已禁用】的数据", enable.get(2).get("exportColumn11"));
        assertEquals("不能启用【R2】业务状态为【待启用】的数据", enable.get(3).get("exportColumn11"));
        List<Map<String, Object>> delete = VirtTeamRoleCptRelHelper.getExportData("delete", rows, "hbos_virtteamroles");
        // In delete and disable exports the result sits at index 8, one column before the reason.
        assertEquals(List.of("可删除", "不可删除", "不可删除", "不可删除"),
                delete.stream().map(m -> m.get("exportColumn8")).collect(Collectors.toList()));
        assertEquals("不能删除已禁用数据", delete.get(2).get("exportColumn9"));
        List<Map<String, Object>> disable = VirtTeamRoleCptRelHelper.getExportData("disable", rows, "hbos_virtteamroles");
        assertEquals(List.of("不可禁用", "可禁用", "不可禁用", "不可禁用"),
                disable.stream().map(m -> m.get("exportColumn8")).collect(Collectors.toList()));
    }
}
