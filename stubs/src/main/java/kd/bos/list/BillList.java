// Stand-in for the platform: the grid of a list view (billlistap).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {

    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    private IListView list() {
        return (IListView) getView();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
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
}
