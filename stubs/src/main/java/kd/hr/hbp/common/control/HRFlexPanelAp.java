// Stand-in for the platform: builds the metadata of a flex panel.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    public static class Builder {

        private final FlexPanelAp ap = new FlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder with(String name, Object value) {
            ap.set(name, value);
            return this;
        }

        public Builder setGrow(int grow) {
            return with("grow", grow);
        }

        public Builder setShrink(int shrink) {
            return with("shrink", shrink);
        }

        public Builder setJustifyContent(String value) {
            return with("justifyContent", value);
        }

        public Builder setAlignItems(String value) {
            return with("alignItems", value);
        }

        public Builder setAlignSelf(String value) {
            return with("alignSelf", value);
        }

        public Builder setDirection(String value) {
            return with("direction", value);
        }

        public Builder setMarginTop(String value) {
            return with("marginTop", value);
        }

        public Builder setMarginBottom(String value) {
            return with("marginBottom", value);
        }

        public Builder setMarginLeft(String value) {
            return with("marginLeft", value);
        }

        public Builder setHeight(String value) {
            return with("height", value);
        }

        public Builder setWidth(String value) {
            return with("width", value);
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
