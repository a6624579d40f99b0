package kd.hrmp.hbos.business.service.his.utils;

/**
 * The side of a before/after comparison: LEFT shows the values before the change, RIGHT after it.
 */
public enum ViewPosition {
    /**
     * LEFT is declared first, so its ordinal 0 is the before side.
     */
    LEFT, RIGHT
}
