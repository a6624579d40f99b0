// Stand-in for the platform: the editor of a date field, with its bounds.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    private kd.bos.entity.Tips tips;

    public kd.bos.entity.Tips getTips() {
        return tips;
    }

    public void addTips(kd.bos.entity.Tips tips) {
        this.tips = tips;
    }

    public void hideTips() {
        this.tips = null;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
