/*
 * Builds and fills the leader card of an administrative organization. The first three public
 * methods each ask the hbss service method getMainChargePeoByOrgId for the main responsible
 * persons of one org id. loadLeaderCustomControlMetas turns those persons into control metadata
 * for a custom-control load event. addLeaderCustomControlModel adds matching runtime controls to
 * the view's flexpanelap container, and setLeaderImgAndName fills those controls with photo and
 * name. All three share the keys respLeaderImg plus an index and respLeaderName plus an index, so
 * filling finds only controls that a building method created with the same indices. The last two
 * methods read single hbss_person rows by id.
 */
package kd.hrmp.hbos.formplugin.web.help;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
 * 行政组织-负责人展示功能公用类
 */
public class AdminOrgLeaderInfoHelper {
    private static Log logger = LogFactory.getLog(AdminOrgLeaderInfoHelper.class);
    /**
     * Horizontal margin applied to both sides of each name label.
     */
    private static final String PX_10 = "10px";
    private static final String STR_PANEL_AP = "panelAp";
    
    /**
     * 在自定义卡片中添加控件
     * 
     * @param e
     * @param orgId
     * @param picSize
     * @param fontSize
     */
    public static void loadLeaderCustomControlMetas(LoadCustomControlMetasArgs e, Long orgId, String picSize, int fontSize) {
        // A null org id leaves the event's item list untouched.
        if (orgId != null) {

            List<Long> idList = new ArrayList<Long>();
            idList.add(orgId);

            // The service takes a list of org ids, so a single-element list is passed. The result
            // is cast to an array of person rows, which are read below through person.name.
            DynamicObject[] adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId",
                new Object[] {idList});

            // Only this wrapper's items are sent at the end, so its own key never reaches the
            // page.
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setKey("respcardpanel10");

            // The null check inside the loop condition turns a null service result into an empty
            // item list instead of a failure.
            for (int i = 0; adminorgRespLeaderArray != null && i < adminorgRespLeaderArray.length; i++) {
                // Each leader contributes an image panel and then a name panel, so the items
                // alternate image and name. The index i in the keys is what setEmpName later uses
                // to find these controls.
                FlexPanelAp headPanelAp = createRespPersonImgPanlAp("respLeaderImg" + i, picSize);
                panelAp.getItems().add(headPanelAp);

                FlexPanelAp headNamePanelAp = createRespPersonNameLabelPanlAp("respLeaderName" + i, adminorgRespLeaderArray[i].getString("person.name"), fontSize);
                panelAp.getItems().add(headNamePanelAp);
                // Caps the card at four leaders, as addLeaderCustomControlModel and setEmpName do.
                if (i == 3) {
                    break;
                }
            }
            // The added entry targets the control with id flexpanelap and carries the serialized
            // child panels. With leaders A and B, the items are A's image panel, A's name panel,
            // B's image panel and B's name panel.
            Map<String, Object> mapNameHead = new HashMap<String, Object>();
            mapNameHead.put("id", "flexpanelap");
            mapNameHead.put("items", panelAp.createControl().get("items"));
            e.getItems().add(mapNameHead);
        }
    }
    
    /**
     * 在组织视图的布局中添加控件
     * 
     * @param formview
     * @param e
     * @param orgId
     * @param picSize
     * @param fontSize
     */
    public static void addLeaderCustomControlModel(IFormView formview, EventObject e, Long orgId, String picSize, int fontSize) {
        // Does nothing when the org id is null.
        if (orgId != null) {

            List<Long> idList = new ArrayList<Long>();
            idList.add(orgId);

            DynamicObject[] adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getMainChargePeoByOrgId",
                new Object[] {idList});

            // Runtime counterpart of the metadata path: the generated controls go straight into
            // the view's existing flexpanelap container instead of into a load event.
            Container myFldPanel = (Container)formview.getControl("flexpanelap");

            for (int i = 0; adminorgRespLeaderArray != null && i < adminorgRespLeaderArray.length; i++) {
            	
                // Only the children of the built wrapper panel are added, so the image control
                // lands directly in flexpanelap without its wrapper.
                FlexPanelAp headPanelAp = createRespPersonImgPanlAp("respLeaderImg" + i, picSize);
                myFldPanel.getItems().addAll(((Container)headPanelAp.buildRuntimeControl()).getItems());
                // The view's control index is rebuilt after each addition, so that lookups by key,
                // as setEmpName does, can reach the new controls.
                formview.createControlIndex(myFldPanel.getItems());
 
                FlexPanelAp headNamePanelAp = createRespPersonNameLabelPanlAp("respLeaderName" + i, adminorgRespLeaderArray[i].getString("person.name"), fontSize);
                // Same unwrapping for the name label.
                myFldPanel.getItems().addAll(((Container)headNamePanelAp.buildRuntimeControl()).getItems());
                formview.createControlIndex(myFldPanel.getItems());
                if (i == 3) {
                    break;
                }
            }
        }
    }
	
	/**
	 * 设置头像和名字（行政组织）
	 * 
	 * @param formview
	 * @param orgId
	 */
	public static void setLeaderImgAndName(IFormView formview, Long orgId) {
		// A null org id leaves visibility and control contents as they were.
		if (orgId != null) {
            
            List<Long> idList = new ArrayList<Long>();
            idList.add(orgId);
            
            DynamicObject[] adminorgRespLeaderArray = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "getMainChargePeoByOrgId", new Object[] {idList});
            
            // With at least one leader, the noperson placeholder is hidden and the leader label is
            // shown. With none, only lblleader is hidden and noperson keeps whatever visibility it
            // had.
            if (adminorgRespLeaderArray != null && adminorgRespLeaderArray.length > 0) {
                formview.setVisible(Boolean.FALSE, new String[] {"noperson"});
                formview.setVisible(Boolean.TRUE, new String[] {"lblleader"});
                
                setEmpName(formview,adminorgRespLeaderArray);
            } else {
                formview.setVisible(Boolean.FALSE, new String[] {"lblleader"});
            }
        }

	}

    /**
     * Fills the image and label controls created earlier, index by index, for at most four
     * leaders. It expects respLeaderImg and respLeaderName controls to exist for every index it
     * reaches.
     */
    private static void setEmpName(IFormView formview,DynamicObject[] adminorgRespLeaderArray) {
        for (int i = 0; i < adminorgRespLeaderArray.length; i++) {
            //人物头像
            Image respImg = (Image) formview.getControl("respLeaderImg" + i);
            String url = adminorgRespLeaderArray[i].getString("person.headsculpture");
            // An empty photo path falls back to the platform's default person image before being
            // turned into a full URL.
            if (StringUtils.isEmpty(url)) {
                url = "/images/pc/emotion/default_person_82_82.png";
            }
            respImg.setUrl(HRImageUrlUtil.getImageFullUrl(url));

            //人物名称
            Label respNameLabel = (Label) formview.getControl("respLeaderName" + i);
            String empName = adminorgRespLeaderArray[i].getString("person.name");
            respNameLabel.setText(empName);
            if (i == 3) {
                break;
            }

        }
    }

    /**
     * Wraps one image control in its own panel. The panel key is the identity plus panelAp, while
     * the image's id and key are the identity itself, e.g. respLeaderImg0 inside
     * respLeaderImg0panelAp.
     */
    private static FlexPanelAp createRespPersonImgPanlAp(String identity, String picSize) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(identity + "panelAp");

        ImageAp respPersonImgAp = new ImageAp();
        respPersonImgAp.setId(identity);
        respPersonImgAp.setKey(identity);
        respPersonImgAp.setName(new LocaleString(ResManager.loadKDString("组织负责人", "AdminOrgLeaderInfoHelper_0", "hrmp-haos-formplugin", new Object[0])));
        // Width and height both take picSize, so the photo is square, and the 30px radius rounds
        // its corners.
        respPersonImgAp.setWidth(new LocaleString(picSize));
        respPersonImgAp.setHeight(new LocaleString(picSize));
        respPersonImgAp.setRadius("30px");

        headPanelAp.getItems().add(respPersonImgAp);
        return headPanelAp;
    }

    /**
     * Wraps one label showing the person's name, using the same key scheme as the image panel,
     * e.g. respLeaderName0 inside respLeaderName0panelAp.
     */
    private static FlexPanelAp createRespPersonNameLabelPanlAp(String identity, String personName, int fontSize) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(identity + "panelAp");

        LabelAp respPersonLblAp = new LabelAp();
        respPersonLblAp.setId(identity);
        respPersonLblAp.setKey(identity);
        // The name is set as the label's caption at build time, so the metadata path shows names
        // without a later fill step.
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
     * 设置行政组织负责人信息
     */
    public static void setAdminOrgLeaderInfo(IFormView formview,Long userId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_person");
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter[] idFilterArray = {idFilter};
        DynamicObject userDynObj =
            serviceHelper.queryOne("id,picturefield,email,name,position,phone,dpt", idFilterArray);

        // 【组织负责人信息】

        Image respImg = (Image)formview.getControl("respLeaderImg0");
        if(null != respImg) {
            respImg.setUrl(HRImageUrlUtil.getImageFullUrl(userDynObj.getString("picturefield")));
            // 人物名称
            Label respNameLabel = (Label) formview.getControl("respLeaderName0");
            String empName = userDynObj.get("name").toString();
            respNameLabel.setText(empName);
        }

    }
    
    /**
     * 获取HR人员信息
     *
     * @param creatorId 人员id
     * @return DynamicObject
     */
    public static DynamicObject getHRPersonInfo(String creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_person");
        QFilter idFilter = new QFilter("id", "=", creatorId);
        QFilter[] idFilterArray = {idFilter};
        DynamicObject creatorObject = serviceHelper.queryOne("id,name,headsculpture", idFilterArray);
        return creatorObject;
    }

}
