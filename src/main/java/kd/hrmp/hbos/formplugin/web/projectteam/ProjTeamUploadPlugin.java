/*
 * Loads attachments for a project team into the attachment panel "attachmentpanelap" once the
 * bill's data is bound. initialize records the bound entity's app id, and getOrgId later uses it
 * to choose the app cache. afterBindData resolves an org id from several sources in turn. It then
 * asks ProjTeamUploadServiceHelper for the attachments stored under that id for two project-team
 * form ids and binds them to the panel. registerListener makes the plugin itself the panel's
 * upload listener.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamUploadServiceHelper;

public class ProjTeamUploadPlugin extends HRCoreBaseBillEdit implements UploadListener {
    private static final String ATTACHMENTPANELAPKEY = "attachmentpanelap";
    private static final String ATTACH_KEY = "attachmentpanelap";
    /**
     * Set only in initialize, and read by getOrgId as the key for HRAppCache.get, so initialize
     * has to run before afterBindData.
     */
    private String appId = null;

    @Override
    public void initialize() {
        super.initialize();
        appId = getModel().getDataEntityType().getAppId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String orgId = getOrgId();
        // When no org id resolves, the panel is not rebound. Long.valueOf throws
        // NumberFormatException if the id is not numeric.
        if (!HRStringUtils.isEmpty(orgId)) {
            AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENTPANELAPKEY);
            String[] formIds = new String[]{"haos_projectteam","odpta_projectteam"};// 单据标识
            // The same attachment key and org id are used for both form ids, and the resulting
            // list is bound to the panel as returned.
            List<Map<String, Object>> attachs = ProjTeamUploadServiceHelper.getAttachments(formIds, ATTACH_KEY, Long.valueOf(orgId));
            attachmentPanel.bindData(attachs);
        }
    }

    @Override
    public void upload(UploadEvent evt) {

    }

    @Override
    public void remove(UploadEvent evt) {
    }

    /**
     * Sources are tried in order, and the first non-empty one wins: custom param "orgId", the
     * bound projteam.id, the app-cache entry for this page, then custom param "currentObjectPKId".
     * The result may be empty or null.
     */
    private String getOrgId(){
        String orgId = "";
        if(getView().getFormShowParameter().getCustomParam("orgId") != null){
            orgId = getView().getFormShowParameter().getCustomParam("orgId").toString();
        }
        if(HRStringUtils.isEmpty(orgId) && getModel().getDataEntity().get("projteam.id") != null){
            orgId = getModel().getDataEntity().get("projteam.id").toString();
        }
        if(HRStringUtils.isEmpty(orgId)) {
            IHRAppCache appCache = HRAppCache.get(appId);
            // The key is built from the account id, a fixed segment and this view's page id, so
            // every page reads its own entry.
            String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + "hbos_projteambaseprojteambaseid" + ".pageid."
                    + getView().getPageId();
            Long pageValue = appCache.get(pageKey, Long.class);
            // A cached zero counts as absent, so lookup moves on to the last source.
            if (pageValue != null && pageValue.longValue() != 0) {
                orgId = pageValue.toString();
            }
        }
        if(HRStringUtils.isEmpty(orgId)){
            orgId = java.util.Objects.toString(getView().getFormShowParameter().getCustomParam("currentObjectPKId"), null);
        }
        return orgId;
    }
}
