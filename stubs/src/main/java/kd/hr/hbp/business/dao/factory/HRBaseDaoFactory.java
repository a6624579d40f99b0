// Stand-in for the platform: hands out the data access of an entity.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static IHRBaseDao getInstance(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
