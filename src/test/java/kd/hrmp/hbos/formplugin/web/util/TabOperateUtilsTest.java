/*
 * Builds a main page, a tab page opened from it with a caption, and an inner page opened
 * InContainer inside that tab page, then calls TabOperateUtils.refreshTabName from the inner page.
 * The main page's _submaintab_ must then select the tab page and hold the new name under the tab
 * page's id, so the rename lands on the tab hosting the inner page's parent.
 */
package kd.hrmp.hbos.formplugin.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hbos.HrTest;

class TabOperateUtilsTest extends HrTest {

    @Test
    void renamesTheMainTabOfTheCurrentPage() {
        FormView main = open("bos_mainpage", null, null);
        FormShowParameter tabPage = new FormShowParameter();
        tabPage.setFormId("hbos_reportrelpage");
        tabPage.setCaption("汇报关系");
        FormView page = Host.open(tabPage, main);
        FormShowParameter innerPage = new FormShowParameter();
        innerPage.setFormId("hbos_reportrelpage");
        innerPage.getOpenStyle().setShowType(ShowType.InContainer);
        FormView inner = Host.open(innerPage, page);
        TabOperateUtils.refreshTabName(inner, "新名称");
        Tab tab = main.getControl("_submaintab_");
        assertEquals(page.getPageId(), tab.getCurrentTab());
        assertEquals("新名称", tab.getTabNames().get(page.getPageId()));
    }
}
