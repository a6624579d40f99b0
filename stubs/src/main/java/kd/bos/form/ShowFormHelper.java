// Stand-in for the platform: builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.setShowApproved(showApproved);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
