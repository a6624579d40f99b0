// Stand-in for the platform: the border of a control's style.
package kd.bos.metadata.form;

public class Border {

    private String left;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
