/*
 * Connects the form's attachment panel to the platform attachment service, storing files under the
 * entity "hbos_virtteamrolestpl" and a record id taken from the page. registerListener subscribes
 * this plugin to the panel, so upload and remove are called for the panel's events. afterBindData
 * loads the saved attachments into the panel, upload saves new files as temporary attachments, and
 * remove deletes one by its uid. All three resolve the id through getPkId and skip the service
 * call when it comes back empty.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @Description 虚拟团队角色模板/附件
 */
public class VirtTeamRoleUploadPlugin extends HRCoreBaseBillEdit implements UploadListener {

    protected VirtTeamInfoModel virtTeamInfoModel;
    private static final String ATTACHMENTPANELAPKEY = "attachmentpanelap";
    private static final String HBOS_VIRTTEAMROLES = "hbos_virtteamrolestpl";

    private static final Log logger = LogFactory.getLog(VirtTeamRoleUploadPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
        // Without this registration neither upload nor remove below would be called for this
        // panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String orgId = getPkId();
        // An empty id means neither the "pkId" parameter nor a nonzero entity id exists, so there
        // is no record to list attachments for and the panel stays unbound.
        if (!HRStringUtils.isEmpty(orgId)) {
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
            List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(
                    HBOS_VIRTTEAMROLES, orgId, ATTACHMENTPANELAPKEY);
            attachmentPanel.bindData(attachs);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] attachs = evt.getUrls();
        // Each URL entry is a map describing one uploaded file; all of them go into a list under
        // the panel key, which is the map shape saveTempAttachments takes.
        List<Map<String, Object>> list = new ArrayList(attachs.length);
        Map<String, Object> atts = new HashMap();
        for (int i = 0; i < attachs.length; i++) {
            Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        atts.put(ATTACHMENTPANELAPKEY, list);
        String orgId = getPkId();
        String appId = this.getView().getServiceAppId(this.getView().getPageId());
        if (!HRStringUtils.isEmpty(orgId)) {
            // Any KDException from the save is reported as an unsupported file format: it is
            // logged, shown to the user, and the upload event is marked cancelled.
            try {
                AttachmentServiceHelper.saveTempAttachments(HBOS_VIRTTEAMROLES, orgId, appId, atts);
            } catch (KDException e) {
                logger.error(e.getMessage());
                String errMsg = ResManager.loadKDString("附件不支持该格式，请重新选择",
                        "VirtTeamUploadPlugin_0", "hrmp-hbos-formplugin", new Object[0]);
                this.getView().showErrorNotification(errMsg);
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        Object[] attachs = evt.getUrls();
        // Only the first entry is read, and its "uid" identifies the stored attachment to delete.
        Map<String, Object> map = (Map<String, Object>) attachs[0];
        String orgId = getPkId();
        if (!HRStringUtils.isEmpty(orgId)) {
            AttachmentServiceHelper.remove(HBOS_VIRTTEAMROLES, orgId, map.get("uid"));
        }
    }

    /**
     * The "pkId" custom show parameter wins; otherwise the data entity's "id" is used when
     * nonzero; otherwise "" is returned. Example: with no parameter and id 1001 the result is
     * "1001", and with id 0 it is "".
     */
    private String getPkId() {
        String pkId = "";
        if (this.getView().getFormShowParameter().getCustomParam("pkId") != null) {
            pkId = this.getView().getFormShowParameter().getCustomParam("pkId").toString();
        }
        if (HRStringUtils.isEmpty(pkId)) {
            if (this.getModel().getDataEntity().getLong("id") != 0) {
                pkId = this.getModel().getDataEntity().get("id").toString();
            }
        }
        return pkId;
    }

}
