/*
 * Opens the hbos_orguserguide form in edit status inside the tabpageorginfo container of the given
 * view, not as a new window or modal. The form also receives an orgId custom parameter.
 */
package kd.hrmp.hbos.formplugin.web.userguide.help;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

//@Description: 管理员向导帮助类
public class AdminOrgUserGuideHelper {

	public static void adminOrgInitOverview(IFormView formView) {
		FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam( "orgId", "");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId("hbos_orguserguide");
        formShowParameter.getOpenStyle().setTargetKey("tabpageorginfo");
        formView.showForm(formShowParameter);
	}
	
}
