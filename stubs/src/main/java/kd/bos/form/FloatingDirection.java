// Stand-in for the platform: the side a floating form opens on.
package kd.bos.form;

public enum FloatingDirection {
    LeftCenter, RightCenter, LeftTop, RightTop, LeftBottom, RightBottom, BottomCenter
}
