// Stand-in for the platform: one history entity of a history group (see HistoryEntityRegister).
package kd.hr.hbp.common.history.model;

public class HistoryEntityModel {

    private final String hisEntityNumber;

    public HistoryEntityModel(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    /** The number of the history entity, whose rows are the versions. */
    public String getHisEntityNumber() {
        return hisEntityNumber;
    }
}
