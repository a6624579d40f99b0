package kd.hrmp.hbos.business.service.position;

import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * Hands out the page model of the position pages.
 */
public class PositionModelService {

    /**
     * One instance is shared by all callers, so any change to it is seen everywhere.
     */
    private static final PositionPageInfoModel POSITION_PAGE_INFO = new PositionPageInfoModel();

    public static PositionPageInfoModel getPositionPageInfo() {
        return POSITION_PAGE_INFO;
    }
}
