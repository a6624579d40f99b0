/*
 * Mobile list plugin that, when the opener passes an "adminorg" custom parameter, adds a filter
 * limiting the listed rows to that administrative organization.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 描述：<br>
 *     移动端pc同构列表插件
 */
public class PositionMobListPlugin extends AbstractMobListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void listRowClick(ListRowClickEvent evt) {
        evt.getCurrentListSelectedRow();
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // 自定义过滤条件
        super.setFilter(e);
        String adminOrgId = (String) this.getView().getFormShowParameter().getCustomParam("adminorg");
        // With no parameter, or an empty one, no extra filter is added and the list keeps its
        // default filtering.
        if(HRStringUtils.isNotEmpty(adminOrgId)){
            e.addCustomQFilter(new QFilter("adminorg","=",adminOrgId));
        }
    }

}
