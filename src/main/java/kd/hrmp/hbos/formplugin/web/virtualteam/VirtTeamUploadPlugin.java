/*
 * Connects the form's attachment panel to the attachment service, using the entity name from
 * VirtTeamInfoModel.getVirtualTeamPage() and a team id from getOrgId. initialize creates the model
 * after super.initialize, and registerListener subscribes this plugin to the panel's upload and
 * remove events. afterBindData lists stored attachments into the panel, upload saves new files as
 * temporary attachments, and remove deletes one by uid. Each of these reads the model, so they
 * depend on initialize having run first, and each skips the service call when getOrgId returns an
 * empty id.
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
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * @Description 虚拟团队/附件信息
 */
public class VirtTeamUploadPlugin extends HRCoreBaseBillEdit implements UploadListener {

    private static final String ATTACHMENTPANELAPKEY = "attachmentpanelap";
    private static final String ATTACH_KEY = "attachmentpanelap";
    private static final Log logger = LogFactory.getLog(VirtTeamUploadPlugin.class);
    private VirtTeamInfoModel virtTeamPageInfoModel;

    private void initVirtualTeamPageInfo(VirtTeamInfoModel virtTeamPageInfoModel) {
        this.virtTeamPageInfoModel = virtTeamPageInfoModel;
    }

    /**
     * Being protected, this can be overridden to supply a model naming a different attachment
     * entity.
     */
    protected VirtTeamInfoModel getVirtualTeamPageInfo() {
        VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
        return virtTeamInfoModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        // afterBindData, upload and remove all read the entity name from this model, so it must be
        // set here before they run.
        this.initVirtualTeamPageInfo(this.getVirtualTeamPageInfo());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
        // Without this registration neither upload nor remove below would be called for the panel.
        attachmentPanel.addUploadListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String orgId = getOrgId();
        if (!HRStringUtils.isEmpty(orgId)) {
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAPKEY);
            List<Map<String, Object>> attachs = AttachmentServiceHelper.getAttachments(
                    virtTeamPageInfoModel.getVirtualTeamPage(), orgId, ATTACHMENTPANELAPKEY);
            attachmentPanel.bindData(attachs);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] attachs = evt.getUrls();
        // Each URL entry is a map describing one file; the list is stored under the panel key, the
        // map shape saveTempAttachments expects.
        List<Map<String, Object>> list = new ArrayList(attachs.length);
        Map<String, Object> atts = new HashMap();
        for (int i = 0; i < attachs.length; i++) {
            Map<String, Object> map = (Map<String, Object>) attachs[i];
            list.add(map);
        }
        atts.put(ATTACHMENTPANELAPKEY, list);
        String orgId = getOrgId();
        // The app id is the service app of the current page, which is passed along with the
        // temporary attachments.
        String appId = this.getView().getServiceAppId(this.getView().getPageId());
        if (!HRStringUtils.isEmpty(orgId)) {
            try {
                AttachmentServiceHelper.saveTempAttachments(virtTeamPageInfoModel.getVirtualTeamPage(), orgId, appId, atts);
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
        // Only the first entry's "uid" is used to pick the attachment to delete.
        Map<String, Object> map = (Map<String, Object>) attachs[0];
        String orgId = getOrgId();
        if (!HRStringUtils.isEmpty(orgId)) {
            AttachmentServiceHelper.remove(virtTeamPageInfoModel.getVirtualTeamPage(), orgId, map.get("uid"));
        }
    }

    /**
     * 获取虚拟团队ID
     *
     * @return 虚拟团队ID
     */
    private String getOrgId() {
        // Four sources are tried in order, and the first non-empty one wins: the "orgId" show
        // parameter, the model's virtteam.id, the cached base id for this page, and the page
        // cache's "currentObjectPKId". Example: with no parameter, a null virtteam.id and a cached
        // 0, the result comes from "currentObjectPKId".
        String orgId = "";
        //页面传参获取
        if (this.getView().getFormShowParameter().getCustomParam("orgId") != null) {
            orgId = this.getView().getFormShowParameter().getCustomParam("orgId").toString();
        }

        if (HRStringUtils.isEmpty(orgId)) {
            //模型获取
            if (this.getModel().getDataEntity().get("virtteam.id") != null) {
                orgId = this.getModel().getDataEntity().get("virtteam.id").toString();
            }
        }

        //缓存获取
        if (HRStringUtils.isEmpty(orgId)) {
            Long pageValue = VirtTeamPageCacheHelper.getCacheAsLong("hbos_virtteambase_virtteambaseid",
                    this.getView().getPageId());
            // A cached 0 counts as absent, just like null, so the next source is tried.
            if (pageValue != null && pageValue != 0l) {
                orgId = pageValue.toString();
            }
        }

        //缓存获取
        if (HRStringUtils.isEmpty(orgId)) {
            // This is the last fallback, and whatever the page cache holds under this key is
            // returned as is.
            orgId = getPageCache().get("currentObjectPKId");
        }

        return orgId;
    }

}
