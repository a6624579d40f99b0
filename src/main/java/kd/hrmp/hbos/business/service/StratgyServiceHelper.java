package kd.hrmp.hbos.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the default management-relation strategies of admin orgs.
 */
public class StratgyServiceHelper {

    /**
     * Both methods read this entity, so the id given to getEmpStratgyEntry must be a strategy id
     * from this entity.
     */
    private static final String DEF_MANAGE_STRATGY = "haos_defmanagestratgy";

    /**
     * The enabled default strategy of the org, the one with the latest effective date; null when
     * the org has none.
     */
    public static DynamicObject getDefManageRelStratgyByOrg(Long orgId) {
        QFilter orgFilter = new QFilter("adminorg", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The effdt desc order puts the latest effective date first. The object holds only the
        // listed fields, so read no others from it.
        return new HRBaseServiceHelper(DEF_MANAGE_STRATGY).queryOne("id,stratgytype,inheritedorg,hrbu,sourceorg",
                new QFilter[] {orgFilter, enableFilter}, "effdt desc");
    }

    /**
     * The employee entries of a strategy (business field, employee collection, HR business unit);
     * empty when the strategy does not exist.
     */
    public static DynamicObject[] getEmpStratgyEntry(Long stratgyId) {
        DynamicObject stratgy = new HRBaseServiceHelper(DEF_MANAGE_STRATGY).queryOne(stratgyId);
        if (stratgy == null) {
            // Empty rather than null, so callers can loop without a check.
            return new DynamicObject[0];
        }
        return stratgy.getDynamicObjectCollection("empstratgyentry").toArray(new DynamicObject[0]);
    }
}
