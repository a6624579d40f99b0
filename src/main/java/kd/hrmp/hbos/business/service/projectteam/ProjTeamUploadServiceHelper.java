package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * The attachments of a project team, kept under the forms that show it.
 */
public class ProjTeamUploadServiceHelper {

    /**
     * The attachments of the team in the panel under each of the forms, then under this module's team page (where
     * the platform keeps the files uploaded there when the team is saved), in the panel's format.
     */
    public static List<Map<String, Object>> getAttachments(String[] formIds, String attachPanelKey, long pkId) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (String formId : formIds) {
            attachments.addAll(AttachmentServiceHelper.getAttachments(formId, pkId, attachPanelKey));
        }
        attachments.addAll(AttachmentServiceHelper.getAttachments(new ProjectTeamPageInfoModel().getProjectTeamPageNumber(), pkId, attachPanelKey));
        return attachments;
    }
}
