/*
 * Builds and fills an image-and-name display for up to four charge people of one id, fetched
 * through the hbss service method getMainChargePeoByOrgId. One path sends these controls as custom
 * metadata, another appends matching runtime controls to the form's flexpanelap container, and
 * setLeaderImgAndName then sets each image URL and name text through the shared keys
 * respLeaderImg{i} and respLeaderName{i}. Each of these three calls the service again, so the keys
 * line up only if the leader list is the same on every call. Two further helpers read hbss_person
 * records directly, by person id.
 */
package kd.hrmp.hbos.formplugin.web.virtualteam.help;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;

/**
 * 虚拟团队负责人信息控件
 */
public class VirtTeamLeaderInfoHelper {
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(kd.hrmp.hbos.formplugin.web.virtualteam.help.VirtTeamLeaderInfoHelper.class);
    /**
     * 姓名标签左右边距
     */
    private static final String PX_10 = "10px";
    /**
     * 面板控件标识后缀
     */
    private static final String STR_PANEL_AP = "panelAp";
    /**
     * respcardpanel10
     */
    public static final String RESP_CARD_PANEL10 = "respcardpanel10";
    /**
     * respLeaderImg
     */
    public static final String RESP_PERSON_IMG = "respLeaderImg";
    /**
     * picturefield
     */
    public static final String USER_PICTURE_FIELD = "picturefield";
    /**
     * IMAGE_DEFAULT_URL
     */
    public static final String IMAGE_DEFAULT_URL = "/images/pc/emotion/default_person_82_82.png";
    /**
     * respLeaderName
     */
    public static final String RESP_LEADER_NAME = "respLeaderName";
    /**
     * 初始化创建负责人小图像及负责人姓名
     *
     * @param e
     */
    public static void loadLeaderCustomControlMetas(LoadCustomControlMetasArgs e, Long virtId, String picSize, int fontSize) {
        // 获取组织架构负责人详细信息
        if (virtId == null) {
            return;
        }
        DynamicObject[] adminorgRespLeaderArray = null;
        List<Long> idList = new ArrayList<>();
        idList.add(virtId);
        // The id is passed as a one-element list, and each returned object is read through
        // person.name and person.headsculpture; a null result skips the loop and leaves an empty
        // panel.
        adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId",
                new Object[]{idList});
        // 创建负责人图像和姓名的面板控件
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(RESP_CARD_PANEL10);

        // At most four leaders are built here, as addLeaderCustomControlModel and
        // setLeaderImgAndName handle.
        for (int i = 0; adminorgRespLeaderArray != null && i < adminorgRespLeaderArray.length; i++) {
            // The index i becomes part of each key, and setLeaderImgAndName looks controls up by
            // the same keys, so the order of leaders must match across calls; each control sits in
            // its own wrapper panel keyed with the panelAp suffix.
            FlexPanelAp headPanelAp = createRespPersonImgPanlAp(RESP_PERSON_IMG + i, picSize);
            panelAp.getItems().add(headPanelAp);

            FlexPanelAp headNamePanelAp = createRespPersonNameLabelPanlAp(RESP_LEADER_NAME + i,
                    adminorgRespLeaderArray[i].getString("person.name"), fontSize);
            panelAp.getItems().add(headNamePanelAp);
            if (i == 3) {
                break;
            }
        }
        // 组装
        Map<String, Object> mapNameHead = new HashMap<>();
        mapNameHead.put("id", "flexpanelap");
        // Only the items of respcardpanel10's control map are sent, under the id flexpanelap, so
        // the respcardpanel10 panel itself is left out and its child panels become the items given
        // for flexpanelap.
        mapNameHead.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapNameHead);
    }
    /**
     * 初始化创建负责人小图像及负责人姓名
     *
     * @param formview
     */
    public static void addLeaderCustomControlModel(IFormView formview, EventObject e, Long virtId, String picSize, int fontSize) {
        DynamicObject[] adminorgRespLeaderArray = null;
        if (virtId == null) {
            return;
        } else {
            List<Long> idList = new ArrayList<>();
            idList.add(virtId);
            adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId",
                    new Object[]{idList});
        }
        // Expects the form to already hold a container keyed flexpanelap; the new controls are
        // appended to its items.
        Container myFldPanel = (Container) formview.getControl("flexpanelap");
        for (int i = 0; adminorgRespLeaderArray != null && i < adminorgRespLeaderArray.length; i++) {
            FlexPanelAp headPanelAp = createRespPersonImgPanlAp(RESP_PERSON_IMG + i, picSize);
            // Only the children of the built wrapper are added, so the image control keyed
            // respLeaderImg{i} joins flexpanelap directly; createControlIndex is rerun over the
            // whole item list after each append so getControl can find the new keys.
            myFldPanel.getItems().addAll(((Container) headPanelAp.buildRuntimeControl()).getItems());
            formview.createControlIndex(myFldPanel.getItems());

            FlexPanelAp headNamePanelAp = createRespPersonNameLabelPanlAp(RESP_LEADER_NAME + i,
                    adminorgRespLeaderArray[i].getString("person.name"), fontSize);
            myFldPanel.getItems().addAll(((Container) headNamePanelAp.buildRuntimeControl()).getItems());
            formview.createControlIndex(myFldPanel.getItems());
            // Stopping after index 3 keeps the runtime controls in line with the metadata step:
            // with six leaders, only indices 0 to 3 are created.
            if (i == 3) {
                break;
            }
        }
    }
    /**
     * 设置负责人小图像及负责人姓名
     *
     * @param formview
     */
    public static void setLeaderImgAndName(IFormView formview, Long virtId) {
        // 获取组织架构负责人详细信息
        if (virtId == null) {
            return;
        }
        DynamicObject[] adminorgRespLeaderArray = null;
        List<Long> idList = new ArrayList<>();
        idList.add(virtId);
        adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId",
                new Object[]{idList});
        // With leaders, the noperson control is hidden and lblleader is shown; with a null or
        // empty result, only lblleader is hidden.
        if (adminorgRespLeaderArray != null && adminorgRespLeaderArray.length > 0) {
            // 设置负责人图像
            formview.setVisible(false, "noperson");
            formview.setVisible(true, "lblleader");
            for (int i = 0; i < adminorgRespLeaderArray.length; i++) {
                // Relies on controls keyed respLeaderImg{i} and respLeaderName{i} having been
                // created earlier for the same id.
                Image respImg = (Image) formview.getControl(RESP_PERSON_IMG + i);
                // A missing or empty headsculpture value falls back to the default image.
                Object headSculpture = adminorgRespLeaderArray[i].get("person.headsculpture");
                String url = headSculpture == null ? "" : headSculpture.toString();
                if (url.isEmpty()) {
                    url = IMAGE_DEFAULT_URL;
                }
                // getImageFullUrl turns the stored or default path into the full URL that the
                // Image control shows.
                respImg.setUrl(HRImageUrlUtil.getImageFullUrl(url));
                // 设置负责人名字
                Label respNameLabel = (Label) formview.getControl(RESP_LEADER_NAME + i);
                String empName = adminorgRespLeaderArray[i].get("person.name").toString();
                respNameLabel.setText(empName);
                // Indices past 3 have no controls, so the loop ends after the fourth leader is
                // filled.
                if (i == 3) {
                    break;
                }
            }
        } else {
            formview.setVisible(false, "lblleader");
        }
    }
    /**
     * 创建负责人图像
     *
     * @param identity
     * @param picSize
     * @return
     */
    private static FlexPanelAp createRespPersonImgPanlAp(String identity, String picSize) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        // The wrapper takes the identity plus the panelAp suffix, while the image itself uses the
        // bare identity as both id and key, which is what getControl looks up.
        headPanelAp.setKey(identity + STR_PANEL_AP);
        ImageAp respPersonImgAp = new ImageAp();
        respPersonImgAp.setId(identity);
        respPersonImgAp.setKey(identity);
        respPersonImgAp
                .setName(new LocaleString(ResManager.loadKDString("组织负责人", "AdminOrgLeaderInfoHelper_0", "hrmp-haos-formplugin", new Object[0])));
        // 设置图片的大小
        respPersonImgAp.setWidth(new LocaleString(picSize));
        respPersonImgAp.setHeight(new LocaleString(picSize));
        respPersonImgAp.setRadius("30px");
        headPanelAp.getItems().add(respPersonImgAp);
        return headPanelAp;
    }
    /**
     * 创建负责人姓名
     *
     * @param identity
     * @param personName
     * @return
     */
    private static FlexPanelAp createRespPersonNameLabelPanlAp(String identity, String personName, int fontSize) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(identity + STR_PANEL_AP);
        LabelAp respPersonLblAp = new LabelAp();
        respPersonLblAp.setId(identity);
        respPersonLblAp.setKey(identity);
        // The person's name becomes the label text at build time; setLeaderImgAndName sets it
        // again at runtime.
        respPersonLblAp.setName(new LocaleString(personName));
        respPersonLblAp.setFontSize(fontSize);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft(PX_10);
        margin.setRight(PX_10);
        style.setMargin(margin);
        respPersonLblAp.setStyle(style);
        headPanelAp.getItems().add(respPersonLblAp);
        return headPanelAp;
    }
    /**
     * 设置人员头像及姓名
     *
     * @param formview
     * @param userId
     */
    public static void setAdminOrgLeaderInfo(IFormView formview, Long userId) {
        // Fills only the first slot, index 0, from one hbss_person record looked up by id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_person");
        // 构造查询条件
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter[] idFilterArray = {idFilter};
        // 查询人员信息
        DynamicObject userDynObj = serviceHelper.queryOne("id,picturefield,email,name,position,phone,dpt", idFilterArray);
        // 设置负责人图像

        Image respImg = (Image) formview.getControl("respLeaderImg0");
        // Reads picturefield rather than headsculpture and has no default-image fallback; when the
        // image control is absent, nothing is set, the name included.
        if (null != respImg) {
            respImg.setUrl(HRImageUrlUtil.getImageFullUrl(userDynObj.getString(USER_PICTURE_FIELD)));

            // 设置负责人名字
            Label respNameLabel = (Label) formview.getControl("respLeaderName0");
            String empName = userDynObj.get("name").toString();
            respNameLabel.setText(empName);
        }
    }
    /**
     * 获取人员信息（含头像）
     *
     * @param creatorId
     * @return
     */
    public static DynamicObject getHRPersonInfo(String creatorId) {
        // Looks up one hbss_person by an id given as a string and reads only id, name and
        // headsculpture; the queryOne result is returned as is.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_person");
        // 构造查询条件
        QFilter idFilter = new QFilter("id", "=", creatorId);
        QFilter[] idFilterArray = {idFilter};
        DynamicObject creatorObject = serviceHelper.queryOne("id,name,headsculpture", idFilterArray);
        return creatorObject;
    }
}
