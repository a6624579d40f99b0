package kd.hrmp.hbos.business.service.position;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the change records of positions.
 */
public class PositionServiceHelper {

    /** The change record of the id; null when there is none. */
    public static DynamicObject getPositionRecordById(String entity, String selectFields, Long id) {
        return new HRBaseServiceHelper(entity).queryOne(selectFields, new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * The position's change records up to the operate time, newest first, at most two: the record
     * of that time (after state), then the one before it (before state); one alone for a creation.
     */
    public static DynamicObject[] getPositionRecord(String entity, Long positionId, String selectFields, Date operateTime) {
        // The bound is inclusive, so the record made at exactly operateTime comes first as the
        // after state.
        QFilter filter = new QFilter("position", "=", positionId).and(new QFilter("operatedate", "<=", operateTime));
        // Only operatedate orders the rows, so records with the same operatedate come back in no
        // set order.
        return new HRBaseServiceHelper(entity).query(selectFields, new QFilter[] {filter}, "operatedate desc", 2);
    }
}
