/*
 * Tests the position change record pages. The detail form compares one change record with the one
 * before it for the same position and marks the new values in colour. The change list filters
 * records by position, org or job parameter, newest first. The showchange operation opens that
 * list from a position list, either inside a position page or inside an org page. Each test starts
 * from a seed with a department-typed org hq, a plain org branch and one position in branch.
 */
package kd.hrmp.hbos.formplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbos.HrTest;

class PositionChangeRecordTest extends HrTest {

    /**
     * Ids of the seeded data, created anew before each test.
     */
    long hq;
    long branch;
    long pos;

    @BeforeEach
    void seed() {
        long dept = insert("hbos_adminorgtype", "name", "部门", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1040L));
        hq = insert("hbos_adminorg", "name", "总部", "adminorgtype", dept);
        branch = insert("hbos_adminorg", "name", "分部");
        pos = insert("hbos_position", "number", "P1", "name", "总经理", "adminorg", branch);
    }

    /**
     * Inserts an enabled change record of pos. Time is in epoch milliseconds and becomes the
     * operate date, which decides which record comes before which.
     */
    private long record(String name, long org, long time, String operateType) {
        return insert("hbos_positionchange", "position", pos, "name", name, "adminorg", org, "enable", "1",
                "operatedate", new Date(time), "operatetype", operateType);
    }

    /** The label texts of a panel of the detail form, in order. */
    private static List<String> texts(Control c) {
        List<String> texts = new ArrayList<>();
        // Labels add their text and containers are walked depth first, so the list follows the
        // layout order. Any other control adds nothing.
        if (c instanceof Label) {
            texts.add(((Label) c).getText());
        } else if (c instanceof Container) {
            for (Control item : ((Container) c).getItems()) {
                texts.addAll(texts(item));
            }
        }
        return texts;
    }

    @Test
    void detailShowsTheChangedFieldsBeforeAndAfter() {
        // The detail of the middle record must compare with the earlier record at time 1000, not
        // the later one at 3000.
        record("经理", hq, 1000, "1");
        long change = record("总经理", branch, 2000, "2");
        record("副总", hq, 3000, "2");
        FormView detail = open("hbos_positionchangedetail", null, null, "pkId", String.valueOf(change));
        // Each changed field shows as three labels: caption, colon, value. The left panel holds
        // the previous record's values.
        assertEquals(List.of("名称", ":", "经理", "行政组织", ":", "总部"), texts(detail.getControl("leftpanel")));
        assertEquals(List.of("名称", ":", "总经理", "行政组织", ":", "分部"), texts(detail.getControl("rightpanel")));
        // The new value in the right panel is coloured #26B175, while the old value on the left
        // stays #000000.
        assertEquals("#26B175", valueLabel(detail.getControl("rightpanel")).get("foreColor"));
        assertEquals("#000000", valueLabel(detail.getControl("leftpanel")).get("foreColor"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> valueLabel(Control panel) {
        Map<String, Object> content = ((List<Map<String, Object>>) panel.getMetadata().get("items")).get(0);
        Map<String, Object> field = ((List<Map<String, Object>>) content.get("items")).get(0);
        return ((List<Map<String, Object>>) field.get("items")).get(2);
    }

    @Test
    void detailOfACreationComparesWithNothing() {
        // This is the only record of the position, so there is no earlier record to compare with.
        long created = record("经理", hq, 1000, "1");
        FormView detail = open("hbos_positionchangedetail", null, null, "pkId", String.valueOf(created));
        List<String> before = texts(detail.getControl("leftpanel"));
        List<String> after = texts(detail.getControl("rightpanel"));
        // Starting at 2 and stepping by 3 visits only the value of each caption, colon, value
        // triple. Every old value shows the "none" text.
        for (int i = 2; i < before.size(); i += 3) {
            assertEquals("无", before.get(i));
        }
        // Entries 3 to 8 are the second and third triples of the new side: name and usage state.
        assertEquals(List.of("名称", ":", "经理", "使用状态", ":", "已启用"), after.subList(3, 9));
    }

    @Test
    void changeListShowsTheRecordsOfItsParamsNewestFirst() {
        long older = record("经理", hq, 1000, "1");
        long newer = record("总经理", branch, 2000, "2");
        // This record has operate type 3 and is the newest, yet it is left out of the position's
        // list below.
        record("总经理", branch, 3000, "3");
        // Rows come newest first: 2000 before 1000.
        assertEquals(List.of(newer, older), list("hbos_positionchange", null, "position", String.valueOf(pos)).rowIds());
        // The org param is passed as an Object array and keeps only the record made in hq.
        assertEquals(List.of(older), list("hbos_positionchange", null, "adminorg", new Object[] {hq}).rowIds());
        // A job param that no record matches gives an empty list, not all records.
        assertTrue(list("hbos_positionchange", null, "job", "1").rowIds().isEmpty());
    }

    @Test
    void showChangeOpensTheRecordsOfThePageObject() {
        long onPos = record("经理", hq, 1000, "1");
        FormView page = open("hbos_position", pos, null);
        // The position list sits in the position's relate info page inside the position page. Both
        // forms get the position id as currentObjectPKId.
        ListView positions = (ListView) open("hbos_positionlist", null, open("hbos_positionrelateinfo", null, page,
                "currentObjectPKId", String.valueOf(pos)), "currentObjectPKId", String.valueOf(pos));
        // No row is selected here, so the change list takes the position from the page.
        positions.invokeOperation("showchange");
        ListView changes = (ListView) positions.lastShown();
        assertEquals("hbos_positionchange", changes.getBillFormId());
        assertEquals(List.of(onPos), changes.rowIds());

        FormView orgPage = open("hbos_adminorg", hq, null);
        // Under the org's report relation page a position row is selected first. The change list
        // then also gets the org id as its adminorg param.
        ListView orgPositions = (ListView) open("hbos_positionlist", null, open("hbos_reportrelpage", null, orgPage), "currentObjectPKId", String.valueOf(hq));
        orgPositions.select(pos);
        orgPositions.invokeOperation("showchange");
        assertEquals(String.valueOf(hq), orgPositions.lastShown().getFormShowParameter().getCustomParam("adminorg"));
        assertEquals(List.of(onPos), ((ListView) orgPositions.lastShown()).rowIds());
    }
}
