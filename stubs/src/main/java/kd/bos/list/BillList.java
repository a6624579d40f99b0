// Stand-in for the platform: the grid of a list view (billlistap).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {

    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    /** The entity of a list embedded in a form (null for the grid of a list view) and its clicked row. */
    private String entityId;
    private ListSelectedRow currentRow;

    private IListView list() {
        return (IListView) getView();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return entityId != null ? currentRow : list().getCurrentSelectedRowInfo();
    }

    public String getEntityId() {
        return entityId != null ? entityId : ((kd.bos.mvc.form.FormView) list()).getMeta().getEntity();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** A user clicks a row of the list embedded in a form: its row-click listeners hear it. */
    public void rowClick(Object pk) {
        currentRow = new ListSelectedRow(pk);
        ListRowClickEvent e = new ListRowClickEvent(this, currentRow);
        for (ListRowClickListener l : new ArrayList<>(listRowClickListeners)) {
            l.listRowClick(e);
        }
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!listRowClickListeners.contains(listener)) {
            listRowClickListeners.add(listener);
        }
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    /** The paging state of the grid (one page holds every row here). */
    public static class EntryState {

        private int currentPageIndex;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
