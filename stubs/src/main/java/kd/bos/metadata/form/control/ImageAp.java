// Stand-in for the platform: the metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    @Override
    public Control buildRuntimeControl() {
        Image image = new Image();
        image.setKey(getKey());
        return image;
    }
}
