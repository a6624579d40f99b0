/*
 * Opens hbos_orguserguide with no data or parent and expects its progressbarap control to report
 * 70 percent.
 */
package kd.hrmp.hbos.formplugin.web.userguide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.ProgressBar;
import kd.hrmp.hbos.HrTest;

class AdminOrgUserGuideTest extends HrTest {

    @Test
    void guideShowsItsProgress() {
        ProgressBar bar = open("hbos_orguserguide", null, null).getControl("progressbarap");
        assertEquals(70, bar.getPercent());
    }
}
