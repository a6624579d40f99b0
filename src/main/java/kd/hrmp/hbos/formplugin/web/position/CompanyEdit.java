/*
 * Keeps a company form's companyname in step with its name and checks the uniform social credit
 * code: a change to the code only warns, while any operation other than close is cancelled until
 * the code is blank or exactly 18 digits or uppercase letters.
 */
package kd.hrmp.hbos.formplugin.web.position;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class CompanyEdit extends HRDataBaseEdit {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("name".equals(propertyName)){
			// Copies name into companyname at row 0; toString requires name to be set.
			this.getModel().setValue("companyname",this.getModel().getValue("name").toString(),0);
		}else if ("uniformsocialcreditcode".equals(propertyName)){
			String code = (String)getModel().getValue("uniformsocialcreditcode");
			// A blank code passes; 123456789012345678 passes, while 17 characters or any lowercase
			// letter fail.
			if (!HRStringUtils.isEmpty(code) && !code.matches("[0-9A-Z]{18}")){
				getView().showErrorNotification(ResManager.loadKDString("社会统一信用代码请输入18位数字或大写字母", "CompanyEdit_0", "hrmp-hbos-formplugin", new Object[0]));
			}

		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String code = (String)getModel().getValue("uniformsocialcreditcode");
		FormOperate formOperate = (FormOperate)args.getSource();
		// Close is exempt so the form can still be left with an invalid code.
		if (!"close".equals(formOperate.getOperateKey())){
			if (!HRStringUtils.isEmpty(code) && !code.matches("[0-9A-Z]{18}")) {
				getView().showErrorNotification(ResManager.loadKDString("社会统一信用代码请输入18位数字或大写字母", "CompanyEdit_0", "hrmp-hbos-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}
}
