package kd.hrmp.hbos.formplugin.web.adminorg.his.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * Checks and view helpers shared by the admin-org bill and the org change bill.
 */
public class AdminOrgBillUtils {

    /**
     * Whether the unified social credit code is empty or valid: 18 digits or capital letters, used
     * by no other org. Otherwise an error is shown.
     */
    public static boolean validateUniformsocialcreditcode(IDataModel model, IFormView view) {
        String code = (String) model.getValue("uniformsocialcreditcode");
        // An empty code is allowed; only a filled code is checked.
        if (HRStringUtils.isEmpty(code)) {
            return true;
        }
        // Example: 18 digits or capital letters pass; a lowercase letter, or 17 characters, fails.
        if (!code.matches("[0-9A-Z]{18}")) {
            view.showErrorNotification(ResManager.loadKDString("社会统一信用代码请输入18位数字或大写字母", "AdminOrgBillUtils_0", "hrmp-hbos-formplugin"));
            return false;
        }
        // The org's own id is left out, so re-saving an org with its unchanged code is not a
        // duplicate.
        long orgId = HistoryEntityUtils.getDynamicObjectFieldId(model.getDataEntity(), "adminorg");
        QFilter sameCode = new QFilter("uniformsocialcreditcode", "=", code).and(new QFilter("id", "!=", orgId));
        if (new HRBaseServiceHelper("hbos_adminorg").isExists(sameCode)) {
            view.showErrorNotification(ResManager.loadKDString("统一社会信用代码已被其他组织使用", "AdminOrgBillUtils_1", "hrmp-hbos-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Hides every given key in one call.
     */
    public static void hideControls(IFormView view, String... keys) {
        view.setVisible(Boolean.FALSE, keys);
    }

    /**
     * The reasons the change bill cannot be submitted: no org chosen, or no field of the org changed.
     */
    public static List<String> validateBillHasChanged(DynamicObject bill, AdminOrgPageInfoModel pageInfo) {
        List<String> messages = new ArrayList<>();
        DynamicObject org = new HRBaseServiceHelper(pageInfo.getAdminOrgPageNumber()).queryOne(bill.getLong("adminorg.id"));
        // When the chosen org cannot be read, only this message is returned and no fields are
        // compared.
        if (org == null) {
            messages.add(ResManager.loadKDString("请选择要变更的行政组织", "AdminOrgBillUtils_2", "hrmp-hbos-formplugin"));
            return messages;
        }
        boolean changed = false;
        for (String field : HistoryEntityUtils.getFieldsNameList(pageInfo.getAdminOrgPageNumber())) {
            // Fields are compared as text, with null read as empty, so null against empty is no
            // change. The id, and fields the bill lacks, are skipped.
            changed |= !"id".equals(field) && bill.containsProperty(field) && !text(bill.get(field)).equals(text(org.get(field)));
        }
        if (!changed) {
            messages.add(ResManager.loadKDString("组织信息没有变化，无需变更", "AdminOrgBillUtils_3", "hrmp-hbos-formplugin"));
        }
        return messages;
    }

    private static String text(Object value) {
        String text = DynamicObject.toText(value);
        return text == null ? "" : text;
    }
}
