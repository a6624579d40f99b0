/*
 * Renders a side-by-side before and after view of a position change record on a form.
 * afterBindData reads the record id from the form's custom parameters, loads that record and the
 * position's records up to its operation time, and hands a before/after pair to
 * putEntryChangeDetail. Each field named by getFieldArray is turned into display text by
 * getStringName, and fields whose text differs become label rows in two flex panels built by
 * createEntryPanel. setFlexApToPanel then attaches these panels to the form's leftpanel and
 * rightpanel containers. Subclasses supply the entity name and the head and detail field lists.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbos.business.service.position.PositionServiceHelper;

/**
 * 变动记录基础类
 */
public abstract class ChangeRecordPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * 界面加载后调用，填充页面变更部分信息
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // pkId arrives as a string custom parameter and is parsed with Long.valueOf, so a missing
        // or non-numeric value throws before any lookup.
        String pkId = (String) parameter.getCustomParam("pkId");
        Long vid = Long.valueOf(pkId);
        // The selected record is read only with the head fields, which must include operatedate
        // and position.id since both are read next.
        DynamicObject dynObj = PositionServiceHelper.getPositionRecordById(getEntityName(), this.getSelectHeadFields(), vid);
        Date operatetime = dynObj.getDate("operatedate");//操作时间
        Long getBoId = dynObj.getLong("position.id");
        // Loads the same position's records with the detail field list, bounded by the selected
        // record's operation time. One row or two rows are handled below, with element 1 shown as
        // the before side and element 0 as the after side. Any other length leaves both panels
        // empty.
        DynamicObject[] dynObjArray = PositionServiceHelper.getPositionRecord(getEntityName(), getBoId, this.getSelectFields(), operatetime);
        // 是创建操作
        if (dynObjArray.length == 1) {
            // With a single row there is no earlier state, so null is passed as the before side
            // and every non-empty field shows up as changed.
            this.setManageStrategyChangeDetail(null, dynObjArray[0]);
        } else if (dynObjArray.length == 2) {
            // 不是创建操作
            this.setManageStrategyChangeDetail(dynObjArray[1], dynObjArray[0]);
        }
    }

    /**
     * 根据变动记录内容判断是否有变化，然后创建变动详情
     *
     * @param leftStrategy
     * @param rightStrategy
     */
    private void setManageStrategyChangeDetail(DynamicObject leftStrategy, DynamicObject rightStrategy) {
        // 传入null的话，是创建操作
        putEntryChangeDetail(leftStrategy, rightStrategy);
    }

    /**
     * 比较变动记录，然后创建变动详情
     *
     * @param leftEntryCol
     * @param rightEntryCol
     */
    private void putEntryChangeDetail(final DynamicObject leftEntryCol, final DynamicObject rightEntryCol) {
        // The outer wrappers are column flex panels; each receives exactly one inner panel from
        // createEntryPanel, index 0 for the before side and 1 for the after side.
        final FlexPanelAp leftFlexPanel = new HRFlexPanelAp.Builder("leftbigEntryPanel").setGrow(0).setShrink(1)
                .setJustifyContent("flex-start").setAlignItems("stretch")
                .setDirection("column").setAlignSelf("stretch").setMarginBottom("10px").build();
        final FlexPanelAp rightFlexPanel = new HRFlexPanelAp.Builder("rightbigEntryPanel").setGrow(0).setShrink(1)
                .setJustifyContent("flex-start").setAlignItems("stretch")
                .setDirection("column").setAlignSelf("stretch").setMarginBottom("10px").build();
        FlexPanelAp[] entryPanels;
        //创建
        if (null == leftEntryCol) {
            // Creation is rendered as a diff against nothing, so the hasDiff comparison is
            // skipped.
            entryPanels = createEntryPanel(null, rightEntryCol, true);
        } else {
            //非创建
            boolean isDiff = hasDiff(leftEntryCol, rightEntryCol);
            entryPanels = createEntryPanel(leftEntryCol, rightEntryCol, isDiff);

        }

        leftFlexPanel.getItems().add(entryPanels[0]);
        rightFlexPanel.getItems().add(entryPanels[1]);

        // The keys leftpanel and rightpanel must name containers on the form, since
        // setFlexApToPanel casts the looked-up control to Container.
        setFlexApToPanel("leftpanel", leftFlexPanel);
        setFlexApToPanel("rightpanel", rightFlexPanel);

    }


    /**
     * 判断业务数据实体前后是否有变化
     *
     * @param leftDy
     * @param rightDy
     * @return
     */
    private boolean hasDiff(DynamicObject leftDy, DynamicObject rightDy) {
        // Compares display text rather than raw values, returning true at the first field whose
        // text differs; an empty field list yields false.
        final String[] entryFieldArray = this.getFieldArray();
        for (int i = 0; i < entryFieldArray.length; i++) {
            String leftFieldValue = getStringName(leftDy, entryFieldArray[i]);
            String rightFieldValue = getStringName(rightDy, entryFieldArray[i]);
            if (!HRStringUtils.equals(leftFieldValue, rightFieldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建业务数据实体变动变动详情
     *
     * @param leftStrategyInfo
     * @param rightStrategyInfo
     * @param hasDiff
     * @return
     */
    protected FlexPanelAp[] createEntryPanel(final DynamicObject leftStrategyInfo, final DynamicObject rightStrategyInfo, final boolean hasDiff) {
        // The alias array is built from the same field list, so entryFieldAliasArray[i] labels
        // entryFieldArray[i].
        final String[] entryFieldArray = this.getFieldArray();
        final String[] entryFieldAliasArray = this.getEntryFieldAliasArray();
        FlexPanelAp leftEntryPanelAp = new HRFlexPanelAp.Builder("leftflexcontext").setGrow(0).setShrink(1).setJustifyContent("flex-start").setAlignItems("stretch").setDirection("column").setAlignSelf("stretch").setMarginTop("10px").build();
        FlexPanelAp rightEntryPanelAp = new HRFlexPanelAp.Builder("rightflexcontext").setGrow(0).setShrink(1)
                .setJustifyContent("flex-start").setAlignItems("stretch")
                .setDirection("column").setAlignSelf("stretch").setMarginTop("10px").build();
        for (int i = 0; i < entryFieldArray.length; i++) {
            String leftFieldValue = getStringName(leftStrategyInfo, entryFieldArray[i]);
            String rightFieldValue = getStringName(rightStrategyInfo, entryFieldArray[i]);
            boolean isDiff = false;
            // Rows are added only for fields whose display text differs between the two sides;
            // equal fields are left out of both panels, so left and right rows stay paired.
            if (!HRStringUtils.equals(leftFieldValue, rightFieldValue)) {
                isDiff = true;
            }
            if (isDiff) {
                if (HRStringUtils.isEmpty(leftFieldValue)) {
                    // An empty value is replaced with the localized placeholder meaning none, so a
                    // cleared or newly set field still shows text on that side.
                    leftFieldValue = ResManager.loadKDString("无", "ChangeRecordPlugin_5", "hrmp-hbos-formplugin", new Object[0]);
                }
                // The before side is built with isDiff false, so its labels stay black; only the
                // after side passes isDiff and can be highlighted.
                FlexPanelAp leftPanel = createFieldPanel(entryFieldArray[i], i, entryFieldAliasArray[i], leftFieldValue, true, false);
                if (HRStringUtils.isEmpty(rightFieldValue)) {
                    rightFieldValue = ResManager.loadKDString("无", "ChangeRecordPlugin_5", "hrmp-hbos-formplugin", new Object[0]);
                }
                FlexPanelAp rightPanel = createFieldPanel(entryFieldArray[i], i, entryFieldAliasArray[i], rightFieldValue, false, isDiff);

                leftEntryPanelAp.getItems().add(leftPanel);
                rightEntryPanelAp.getItems().add(rightPanel);
            }
        }

        FlexPanelAp[] flexPanelAps = new FlexPanelAp[2];
        flexPanelAps[0] = leftEntryPanelAp;
        flexPanelAps[1] = rightEntryPanelAp;
        return flexPanelAps;
    }

    /**
     * Returns null when the object or the field value is null, which createEntryPanel shows as the
     * none placeholder when the other side has a value.
     */
    private String getStringName(DynamicObject dy, String field) {
        String fieldValue = null;
        if (null != dy && null != dy.get(field)) {
            if (dy.get(field) instanceof DynamicObject) {
                // Reference fields are shown by the referenced object's name subfield, e.g. a
                // field adminorg is read as adminorg.name.
                fieldValue = dy.getString(field + ".name");
            } else if (!HRStringUtils.equals("establishmentdate", field)
                    && !HRStringUtils.equals("effdt", field)) {
                // enable is matched by name before the type checks, so its value always goes
                // through translateEnable whatever its type.
                if (HRStringUtils.equals("enable", field)){
                    fieldValue = translateEnable(dy.getString(field));
                }else if (dy.get(field) instanceof Integer) {
                    // An Integer 0 is shown as an empty string, which createEntryPanel replaces
                    // with the placeholder when it differs; 5 gives "5".
                    fieldValue = dy.getInt(field) == 0 ? "" : String.valueOf(dy.getInt(field));
                }else if (dy.get(field) instanceof Boolean) {
                    fieldValue = dy.getBoolean(field) ? ResManager.loadKDString("是", "ChangeRecordPlugin_3", "hrmp-hbos-formplugin", new Object[0])
                                    : ResManager.loadKDString("否", "ChangeRecordPlugin_4", "hrmp-hbos-formplugin", new Object[0]) ;
                }else {
                    fieldValue = dy.getString(field);
                }
            } else {
                // Only establishmentdate and effdt reach this branch; they are formatted with the
                // yyyy-MM-dd pattern, dropping any time part.
                fieldValue = HRDateTimeUtils.format(dy.getDate(field), "yyyy-MM-dd");
            }
        }

        return fieldValue;
    }

    /**
     * Builds one row: a field-name label, a colon label and a value label. Keys come from the
     * field name and row index, e.g. field name at index 2 gives labels name2 and name2_v inside
     * fieldPanel2.
     */
    private FlexPanelAp createFieldPanel(String fieldName, int index, String alias, String fieldValue, boolean isChangeBefore, boolean isDiff) {

        FlexPanelAp fieldPanel = (new HRFlexPanelAp.Builder(
                "fieldPanel" + index)).setGrow(0).setShrink(1)
                .setJustifyContent("flex-start").setAlignItems("stretch")
                .setDirection("row").setAlignSelf("stretch").setMarginTop("10px")
                .setMarginLeft("10px").build();

        // The name label always gets isDiff false, so only the colon and value labels can take the
        // highlight colour.
        LabelAp labelAp = createLeftLabel((fieldName) + index, alias, "right", isChangeBefore, false);
        // Replaces the 80px width that createLeftLabel set.
        labelAp.setWidth(new LocaleString("150px"));
        fieldPanel.getItems().add(labelAp);

        labelAp = createColonLabel("", ":", "", isChangeBefore, isDiff);
        // With a null field name the colon text is dropped and an empty label takes its place.
        if (fieldName == null) {
            labelAp = createColonLabel("", "", "", isChangeBefore, isDiff);
        }
        fieldPanel.getItems().add(labelAp);

        labelAp = createRightLabel((fieldName) + (index) + "_v", fieldValue, "left", isChangeBefore, isDiff);
        fieldPanel.getItems().add(labelAp);

        return fieldPanel;
    }


    /**
     * 冒号label
     *
     * @param key
     * @param name
     * @param textAlign
     * @param isChangeBefore
     * @param isDiff         变动比较，需要高亮显示
     * @return
     */
    private LabelAp createColonLabel(String key, String name, String textAlign, boolean isChangeBefore, boolean isDiff) {
        return createLabel(key, name, textAlign, isChangeBefore, isDiff, "10px");
    }

    /**
     * 左侧label
     *
     * @param key
     * @param name
     * @param textAlign
     * @param isChangeBefore
     * @param isDiff
     * @return
     */
    private LabelAp createLeftLabel(String key, String name, String textAlign, boolean isChangeBefore, boolean isDiff) {
        return createLabel(key, name, textAlign, isChangeBefore, isDiff, "80px");
    }

    /**
     * 右侧label
     *
     * @param key
     * @param name
     * @param textAlign
     * @param isChangeBefore
     * @param isDiff
     * @return
     */
    private LabelAp createRightLabel(String key, String name, String textAlign, boolean isChangeBefore, boolean isDiff) {
        return createLabel(key, name, textAlign, isChangeBefore, isDiff, "200px");
    }

    /**
     * 定制化label创建
     *
     * @param key
     * @param name
     * @param textAlign
     * @param isChangeBefore
     * @param isDiff
     * @param width
     * @return
     */
    private LabelAp createLabel(String key, String name, String textAlign, boolean isChangeBefore, boolean isDiff, String width) {
        // Text is black except on the after side of a differing field, which uses the green
        // #26B175.
        String foreColor = "#000000";
        if (isDiff && !isChangeBefore) {
            foreColor = "#26B175";
        }
        return createLabel(key, name, textAlign, width, foreColor);
    }

    private LabelAp createLabel(String key, String name, String textAlign, String width, String foreColor) {
        // Every label uses font size 12 and 2px side margins; only key, text, alignment, width and
        // colour vary.
        LabelAp label = new HRLabelAp.Builder(key).setName(name).setTextAlign(textAlign).setFontSize(12).setForeColor(foreColor).setMarginLeft("2px").setMarginRight("2px").setWidth(new LocaleString(width)).build();
        return label;
    }

    /**
     * 设置flexPanelAp到panel
     *
     * @param panel
     * @param flexPanel
     */
    private void setFlexApToPanel(String panel, FlexPanelAp flexPanel) {
        // The runtime container under the given key receives the runtime children of the built
        // flex panel.
        Container container = (Container) this.getView().getControl(panel);
        List<Control> controls = ((Container) flexPanel.buildRuntimeControl()).getItems();
        container.getItems().addAll(controls);
        // The enlarged item list is indexed on the view, and then the flex panel's control
        // metadata is applied under the same key.
        this.getView().createControlIndex(container.getItems());
        this.getView().updateControlMetadata(panel, flexPanel.createControl());
    }

    /**
     * 返回变更部分字段列表
     *
     * @return
     */
    private String getSelectFields() {
        // Joins the field list with commas into the select string for getPositionRecord; appending
        // the two empty arrays leaves the list as it is, e.g. {name, job} gives "name,job".
        String[] entryFieldArray = this.getFieldArray();
        String[] tempArray = ArrayUtils.addAll(entryFieldArray, new String[0]);
        tempArray = ArrayUtils.addAll(tempArray, new String[0]);

        return HRStringUtils.arrayToString(tempArray, ",");
    }

    /**
     * 返回变更部分字段标题列表
     *
     * @return
     */
    private String[] getEntryFieldAliasArray() {
        // Display names come from the metadata of getEntityName; fields not found there fall back
        // to translateFieldName.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        String[] entryFieldArray = this.getFieldArray();
        String[] entryFieldAlias = new String[entryFieldArray.length];
        int index = 0;
        String alias = "";
        for (String entryField : entryFieldArray) {
            alias = "";
            IDataEntityProperty property = allFields.get(entryField);
            if (property != null) {
                alias = property.getDisplayName().getLocaleValue();
            } else {
                // 手工 处理。
                alias = this.translateFieldName(entryField, allFields);
            }

            // An empty alias leaves its field's slot null; index still advances, so every alias
            // stays at its field's position.
            if (!"".equals(alias)) {
                entryFieldAlias[index] = alias;
            }
            index++;
        }
        return entryFieldAlias;
    }

    /*
     * 翻译并返回字段全路径的翻译
     *
     * @param entryField
     * @param allFields
     * @return
     */
    private String translateFieldName(String entryField, Map<String, IDataEntityProperty> allFields) {
        // Paths not listed here return "", which getEntryFieldAliasArray leaves without a label.
        String name = "";
        // Only the listed paths get labels; parentrole.adminorg.name borrows the display name of
        // the entity's parentorg field, so that field must exist for this case.
        switch (entryField) {
            case "parent.adminorg.name":
                name = ResManager.loadKDString("上级岗位所属组织", "ChangeRecordPlugin_6", "hrmp-hbos-formplugin", new Object[0]);
                break;
            case "parentrole.adminorg.name":
                name = allFields.get("parentorg").getDisplayName().getLocaleValue();
                break;
            case "job.jobscm.name":
                name = ResManager.loadKDString("职位体系方案", "ChangeRecordPlugin_7", "hrmp-hbos-formplugin", new Object[0]);
                break;
            case "job.jobclass.name":
                name = ResManager.loadKDString("职位类", "ChangeRecordPlugin_8", "hrmp-hbos-formplugin", new Object[0]);
                break;
            case "job.jobfamily.name":
                name = ResManager.loadKDString("职位族", "ChangeRecordPlugin_9", "hrmp-hbos-formplugin", new Object[0]);
                break;
            case "job.jobseq.name":
                name = ResManager.loadKDString("职位序列", "ChangeRecordPlugin_10", "hrmp-hbos-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return name;

    }

    /**
     * 返回基本信息部分字段列表
     *
     * @return
     */
    private String getSelectHeadFields() {
        // Joins the subclass head fields with commas for the lookup of the selected record.
        return HRStringUtils.arrayToString(this.getHeadFieldArray(), ",");
    }

    /**
     * 获取业务实体
     *
     * @return
     */
    protected abstract String getEntityName();

    /**
     * Detail fields to compare and show; dotted paths are allowed and take their labels from
     * translateFieldName when metadata has no direct match.
     */
    protected abstract String[] getFieldArray();

    /**
     * Fields read for the selected record; afterBindData needs operatedate and position.id among
     * them.
     */
    protected abstract String[] getHeadFieldArray();

    /**
     * Maps "1" to the enabled text and "0" to the disabled text; any other value gives the pending
     * text.
     */
    private String translateEnable(String enable) {
        if ("1".equals(enable)) {
            enable = ResManager.loadKDString("已启用", "ChangeRecordPlugin_0", "hrmp-hbos-formplugin", new Object[0]);
        } else if ("0".equals(enable)) {
            enable = ResManager.loadKDString("已禁用", "ChangeRecordPlugin_1", "hrmp-hbos-formplugin", new Object[0]);
        } else {
            enable = ResManager.loadKDString("待启用", "ChangeRecordPlugin_2", "hrmp-hbos-formplugin", new Object[0]);
        }
        return enable;
    }
}
