// Stand-in for the platform: the grid of an entry, with its selected and focused rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows as a user would; the first is the focused row. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows.length == 0 ? -1 : selectRows[0]);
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
