// Stand-in for the platform: a portal statistics card asks its plug-in for the filter of the rows it counts.
package kd.bos.portal.plugin;

import kd.bos.orm.query.QFilter;

public abstract class BillStatsCardCustomFilter {

    public abstract QFilter getCustomFilter();
}
