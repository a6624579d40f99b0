package kd.hrmp.hbos.business.service.his.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hrmp.hbos.business.service.his.utils.ViewPosition;

/**
 * The before/after comparison of a change: the fields as they were (left) and as they are after
 * the change (right). Each side builds the label panels of a change-detail form: the captions, and
 * the values, changed values on the right side marked in colour.
 */
public class CompareViewModel {

    private static final String CHANGED_COLOR = "#26B175";
    /**
     * Shown in place of a null or empty value.
     */
    private static final String EMPTY_TEXT = "无";

    private final List<CompareItem> left;
    private final List<CompareItem> right;

    public CompareViewModel(List<CompareItem> left, List<CompareItem> right) {
        this.left = left;
        this.right = right;
    }

    public Collection<CompareItem> getLeft() {
        return left;
    }

    public Collection<CompareItem> getRight() {
        return right;
    }

    public FlexPanelAp createNameLeftAp(ViewPosition position) {
        return names(left, position);
    }

    public FlexPanelAp createNameRightAp(ViewPosition position) {
        return names(right, position);
    }

    public FlexPanelAp createValueLeftAp(ViewPosition position) {
        return values(left, position);
    }

    public FlexPanelAp createValueRightAp(ViewPosition position) {
        return values(right, position);
    }

    /** The values, a value made of several entry rows shown one label a row. */
    public FlexPanelAp createEntryValueLeftAp(ViewPosition position) {
        return values(left, position);
    }

    public FlexPanelAp createEntryValueRightAp(ViewPosition position) {
        return values(right, position);
    }

    private static FlexPanelAp names(List<CompareItem> items, ViewPosition position) {
        FlexPanelAp panel = panel(position, "name");
        int i = 0;
        for (CompareItem item : items) {
            // Keys are the position text, "name" and a running number, lowercased in label. This
            // keeps them unique within one side.
            panel.getItems().add(label(position + "name" + i++, item.getName(), null));
        }
        return panel;
    }

    private static FlexPanelAp values(List<CompareItem> items, ViewPosition position) {
        FlexPanelAp panel = panel(position, "value");
        int i = 0;
        for (CompareItem item : items) {
            // Only the right side gets colour, and only for items marked changed; the left keeps
            // the default colour.
            String color = position == ViewPosition.RIGHT && item.isChanged() ? CHANGED_COLOR : null;
            // A List value gives one label per row; any other value gives a single label.
            List<?> rows = item.getValue() instanceof List ? (List<?>) item.getValue() : java.util.Collections.singletonList(item.getValue());
            for (Object row : rows) {
                // Both null and empty text show as EMPTY_TEXT.
                String text = row == null || "".equals(row.toString()) ? EMPTY_TEXT : row.toString();
                // i counts labels, not items. A three-row item takes three keys, and the next
                // item's keys start after them.
                panel.getItems().add(label(position + "value" + i++, text, color));
            }
        }
        return panel;
    }

    private static FlexPanelAp panel(ViewPosition position, String kind) {
        FlexPanelAp panel = new FlexPanelAp();
        // For example, RIGHT with "value" gives the key "rightvaluepanel".
        panel.setKey(position.name().toLowerCase() + kind + "panel");
        // The labels stack in a column, one label a row.
        panel.set("direction", "column");
        return panel;
    }

    private static LabelAp label(String key, String text, String color) {
        LabelAp label = new LabelAp();
        label.setKey(key.toLowerCase());
        label.setName(new LocaleString(text));
        if (color != null) {
            label.setForeColor(color);
        }
        return label;
    }

    /** One compared field: its caption, its value (a list for the rows of an entry) and whether it changed. */
    public static class CompareItem {

        private final String name;
        private final Object value;
        private final boolean changed;

        public CompareItem(String name, Object value, boolean changed) {
            this.name = name;
            this.value = value;
            this.changed = changed;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public boolean isChanged() {
            return changed;
        }
    }
}
