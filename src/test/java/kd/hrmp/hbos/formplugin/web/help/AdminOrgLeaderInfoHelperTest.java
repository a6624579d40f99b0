/*
 * Tests the helper that builds the leader card area of an admin org page. The test seeds an org
 * with five main-charge persons and builds the control metadata for it. It then adds and fills the
 * card controls on an opened form of that org. It also checks the visibility labels for orgs with
 * and without leaders, and finally the person lookup by id.
 */
package kd.hrmp.hbos.formplugin.web.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hbos.HrTest;

class AdminOrgLeaderInfoHelperTest extends HrTest {

    @Test
    void leaderCardsShowUpToFourMainChargePersons() {
        // The org type points at a standard type with id 1020. The second org at the end uses the
        // same type, so the difference between the two orgs lies only in their main-charge
        // persons.
        long type = insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", 1020L));
        long org = insert("hbos_adminorg", "name", "公司", "adminorgtype", type);
        long first = 0;
        for (int i = 0; i < 5; i++) {
            // Only person 0 gets a head picture path. The empty path of the others lets the checks
            // below see one real picture and one default picture.
            long person = insert("hbss_person", "name", "负责人" + i, "headsculpture", i == 0 ? "/p/0.png" : "");
            // Keeps the id from iteration 0 for the person lookup at the end.
            first = i == 0 ? person : first;
            // Seq runs 0 to 4. Five persons are stored so the test can show that the one with seq
            // 4 gets no card.
            insert("hbss_maincharge", "adminorg", org, "person", person, "seq", i);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        AdminOrgLeaderInfoHelper.loadLeaderCustomControlMetas(metas, org, "60px", 14);
        assertEquals("flexpanelap", metas.getItems().get(0).get("id"));
        // Eight child items fits four leaders with two controls each, matching the respLeaderImgN
        // and respLeaderNameN ids checked below.
        assertEquals(8, ((List<?>) metas.getItems().get(0).get("items")).size());
        FormView view = open("hbos_adminorg", org, null);
        // The card controls must be added to the view before setLeaderImgAndName can find and fill
        // them.
        AdminOrgLeaderInfoHelper.addLeaderCustomControlModel(view, null, org, "60px", 14);
        AdminOrgLeaderInfoHelper.setLeaderImgAndName(view, org);
        assertEquals("负责人3", ((Label) view.getControl("respLeaderName3")).getText());
        assertTrue(((Image) view.getControl("respLeaderImg0")).getUrl().endsWith("/p/0.png"));
        assertTrue(((Image) view.getControl("respLeaderImg1")).getUrl().endsWith("/images/pc/emotion/default_person_82_82.png"));
        // There is no control for index 4, so at most four persons are shown.
        assertNull(view.getControl("respLeaderName4"));
        assertFalse(((Control) view.getControl("noperson")).isVisible());
        assertTrue(((Control) view.getControl("lblleader")).isVisible());
        // A second org with no main-charge persons. Filling the same view from it hides lblleader
        // again.
        AdminOrgLeaderInfoHelper.setLeaderImgAndName(view, insert("hbos_adminorg", "name", "部门", "adminorgtype", type));
        assertFalse(((Control) view.getControl("lblleader")).isVisible());
        assertEquals("负责人0", AdminOrgLeaderInfoHelper.getHRPersonInfo(String.valueOf(first)).getString("name"));
    }
}
