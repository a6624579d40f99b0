// Stand-in for the job-management app: the range of job grades or levels between two of them.
package kd.hr.hjms.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class IHJMSService {

    /** The grades (prop "jobgrade") or levels ("joblevel") of the low one's scheme whose seq lies from the low one's to the high one's. */
    public static QFilter getJobPropRangeQFilter(Object highId, Object lowId, String prop) {
        DynamicObject high = ORM.create().loadSingle("hjms_" + prop, highId);
        DynamicObject low = ORM.create().loadSingle("hjms_" + prop, lowId);
        return new QFilter(prop + "scm", "=", low.getLong(prop + "scm.id"))
                .and("seq", ">=", Math.min(low.getInt("seq"), high.getInt("seq")))
                .and("seq", "<=", Math.max(low.getInt("seq"), high.getInt("seq")));
    }
}
