package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;

/**
 * The change results (versions) of virtual-team roles: those of the roles the list is opened for
 * (custom param pkIds, as VirtTeamRolesList passes them), when it names any; else those of the teams
 * of the orgs the user is permitted.
 */
public class VirtRolesChangeQueryList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Whatever filters the base list sets stay in place. Exactly one more filter is appended
        // on each path, by role ids or by permitted admin org.
        super.setFilter(e);
        List<Long> roleIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pkIds");
        // An empty pkIds list counts as no list, so it widens to the permission filter rather than
        // matching no rows.
        if (roleIds != null && !roleIds.isEmpty()) {
            e.getQFilters().add(new QFilter("bo", "in", roleIds));
        } else {
            e.getQFilters().add(HRCommonFilterTool.getAllAdminPermFilter(RequestContext.get().getCurrUserId(), "in", "virtteamid.belongadminorg"));
        }
    }
}
