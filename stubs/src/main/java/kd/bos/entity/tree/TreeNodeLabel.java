// Stand-in for the platform: a label shown beside a tree node.
package kd.bos.entity.tree;

public class TreeNodeLabel {

    private String label;
    private String color;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
