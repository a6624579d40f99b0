// Stand-in for the platform: an admin-org field of a form whose value is bound by the user's org permission.
package kd.hr.hbp.common.model;

import kd.bos.form.IFormView;

public class AdminOrgPermModel {

    private final IFormView view;
    private final String fieldKey;

    public AdminOrgPermModel(IFormView view, String fieldKey) {
        this.view = view;
        this.fieldKey = fieldKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
