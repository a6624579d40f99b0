// Stand-in for the platform: builds the metadata of a label.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    public static class Builder {

        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder with(String name, Object value) {
            ap.set(name, value);
            return this;
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public Builder setTextAlign(String value) {
            return with("textAlign", value);
        }

        public Builder setFontSize(int size) {
            return with("fontSize", size);
        }

        public Builder setForeColor(String color) {
            return with("foreColor", color);
        }

        public Builder setMarginLeft(String value) {
            return with("marginLeft", value);
        }

        public Builder setMarginRight(String value) {
            return with("marginRight", value);
        }

        public Builder setWidth(LocaleString width) {
            ap.setWidth(width);
            return this;
        }

        public Builder setGrow(int grow) {
            return with("grow", grow);
        }

        public LabelAp build() {
            return ap;
        }
    }
}
