/*
 * Narrows the list to rows whose projteam equals the currentObjectPKId passed in the form's show
 * parameters, on top of the superclass filters.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class TeamCptRelList extends HRDataBaseList {

    /**
     * 设置过滤条件
     *
     * @param e 事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        QFilter qfilter = new QFilter("projteam", "=", orgId);
        e.getQFilters().add(qfilter);
    }

}
