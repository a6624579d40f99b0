// Stand-in for the platform: the grid of an entry, with its selected and focused rows.
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows as a user would; the first is the focused row. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0 && model() != null) {
            model().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** The focused row: the entry's current row in the model (a new row, or the first selected). */
    public EntryState getEntryState() {
        return new EntryState(model() != null ? model().getEntryCurrentRowIndex(getKey()) : selectRows.length == 0 ? -1 : selectRows[0]);
    }

    private AbstractFormDataModel model() {
        return getView() != null && getView().getModel() instanceof AbstractFormDataModel
                && ((AbstractFormDataModel) getView().getModel()).getDataEntityType().getEntries().containsKey(getKey())
                ? (AbstractFormDataModel) getView().getModel() : null;
    }

    /** The focused row of the grid. */
    public static class EntryState {

        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
