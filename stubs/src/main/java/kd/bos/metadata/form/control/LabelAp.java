// Stand-in for the platform: the metadata of a label; its name is the text shown.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        label.setText(getName() == null ? null : getName().getLocaleValue());
        return label;
    }
}
