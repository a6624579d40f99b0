/*
 * Edit form for an administrative organization's default management relation strategy, whose
 * stratgytype can follow the superior organization ("0"), the owning company ("1") or the owning
 * group ("2"), or name the business unit directly ("3"). assembleStratgyType builds the allowed
 * options from the parent and the organization type set. setFieldsByStratgy picks the organization
 * whose default strategy applies, and setFieldInfo copies that strategy's hrbu, sourceorg and
 * inheritedorg into the model. The hrbu field is editable only for type "3". The bind and load
 * handlers read the data-changed flag before running and clear it afterwards if it was clear, so
 * values set by code do not mark an untouched record dirty.
 */
package kd.hrmp.hbos.formplugin.web.stratgy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.StratgyServiceHelper;
import kd.hrmp.hbos.formplugin.web.help.ManageRelStratgyHelper;

public class DefManageRelStratgyEditPlugin
        extends HRDataBaseEdit {
    public DefManageRelStratgyEditPlugin() {
    }

    public void afterBindData(EventObject e) {
        // Read before super runs, so that if the user had no pending changes the flag can be reset
        // after the programmatic updates below.
        boolean isChanged = getView().getModel().getDataChanged();
        super.afterBindData(e);
        assembleStratgyType();
        final BasedataEdit hrbu = (BasedataEdit) getView().getControl("hrbu");
        // hrbu is always mandatory, even while it stays disabled for types other than "3".
        hrbu.setMustInput(true);
        if (!isChanged) {
            getView().getModel().setDataChanged(false);
        }
    }

    public void afterLoadData(EventObject e) {
        boolean isChanged = getView().getModel().getDataChanged();
        super.afterLoadData(e);
        // The record's own id is passed as the organization id; in setFieldInfo this matches the
        // record, so stratgytype and inheritedorg are taken from the stored default strategy.
        Long orgId = (Long) getModel().getValue("id");
        setFieldInfo(orgId);
        String stratgyType = (String) getModel().getValue("stratgytype");
        if (HRStringUtils.equals(stratgyType, "3")) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"hrbu"});
        } else {
            getView().setEnable(Boolean.valueOf(false), new String[]{"hrbu"});
        }
        if (!isChanged) {
            getView().getModel().setDataChanged(false);
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record gets its hrbu and source values from the parent's strategy; the combo
        // options are built later in afterBindData.
        setFieldsByStratgy();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "stratgytype")) {
            String stratgyType = (String) getModel().getValue("stratgytype");
            // Choosing "3" clears hrbu, inheritedorg and sourceorg so the user enters them;
            // setFieldsByStratgy then only enables hrbu and fills nothing.
            if (HRStringUtils.equals(stratgyType, "3")) {
                this.getModel().setValue("hrbu", null);
                this.getModel().setValue("inheritedorg", null);
                this.getModel().setValue("sourceorg", null);
            }
            setFieldsByStratgy();
        } else if (HRStringUtils.equals(propertyName, "parent")) {
            // A new parent can change which options are allowed, so the options are rebuilt before
            // the fields are filled again.
            assembleStratgyType();
            setFieldsByStratgy();
        }
    }

    public void setFieldsByStratgy() {
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        String stratgyType = (String) getModel().getValue("stratgytype");
        if (HRStringUtils.equals(stratgyType, "3")) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"hrbu"});
        } else {
            // Without a parent and with any type other than "3", hrbu is disabled and no strategy
            // values are copied.
            if (parent == null) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"hrbu"});
            } else {
                getView().setEnable(Boolean.valueOf(false), new String[]{"hrbu"});
                Long adminorg = Long.valueOf(0L);
                // Entry "1" of this map is read as the company and entry "2" as the group that the
                // parent's organization can inherit from.
                Map<String, DynamicObject> map = ManageRelStratgyHelper.getCanInheritedOrgWithSelf(Long.valueOf(parent.getLong("id")));

                switch (stratgyType) {
                    case "0":
                        if (parent != null) {
                            adminorg = Long.valueOf(parent.getLong("id"));
                        }
                        break;
                    case "1":
                        // The stored type may outlive the combo options, so a missing "1" entry
                        // leaves 0L.
                        company = (DynamicObject) map.get("1");
                        if (company != null) {
                            adminorg = Long.valueOf(company.getLong("id"));
                        }
                        break;
                    // The default branch covers "2" and any other value, and reads the group
                    // entry.
                    default:
                        DynamicObject group = (DynamicObject) map.get("2");
                        if (group != null) {
                            adminorg = Long.valueOf(group.getLong("id"));
                        }
                        break;
                }

                // Example: with type "0" and a parent whose id is 100, adminorg becomes 100 and
                // parent 100's default strategy is copied.
                setFieldInfo(adminorg);
            }
        }
    }

    /**
     * Does nothing when no default strategy exists for adminorg. When adminorg is the record's own
     * id, stratgytype and inheritedorg come from the stored strategy; otherwise inheritedorg is
     * set to adminorg itself. Example: record 200 with source org 100 gets inheritedorg 100.
     */
    public void setFieldInfo(Long adminorg) {
        DynamicObject defStratgy = StratgyServiceHelper.getDefManageRelStratgyByOrg(adminorg);
        if (defStratgy != null) {
            Long id = (Long) getModel().getValue("id");
            if (id != null && id.equals(adminorg)) {
                getModel().setValue("stratgytype", defStratgy.getString("stratgytype"));
                DynamicObject inheritedOrg = defStratgy.getDynamicObject("inheritedorg");
                if (inheritedOrg != null) {
                    getModel().setValue("inheritedorg", Long.valueOf(inheritedOrg.getLong("id")));
                }
            } else {
                getModel().setValue("inheritedorg", adminorg);
            }

            // hrbu and sourceorg are copied from the found strategy in both branches.
            getModel().setValue("hrbu", Long.valueOf(defStratgy.getLong("hrbu.id")));
            getModel().setValue("sourceorg", Long.valueOf(defStratgy.getLong("sourceorg.id")));
        }
    }

    /**
     * Options are added in the order "0", "2", "1", "3". "0" is left out only for the record whose
     * pkId is "100000"; "2" needs a group entry and a type set other than "1010"; "1" needs a
     * company entry and a type set other than "1020"; "3" is always present.
     */
    private void assembleStratgyType() {
        ComboEdit stratgyType = (ComboEdit) getView().getControl("stratgytype");
        stratgyType.setMustInput(true);
        DynamicObject orgType = (DynamicObject) getModel().getValue("adminorgtype");
        String typeSet = orgType.getString("adminorgtypest.id");
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        List<ComboItem> comboItems = new ArrayList<>(3);
        // A record with no pkId, such as a new one, still gets option "0".
        if (baseShowParameter.getPkId() == null || !HRStringUtils.equals(baseShowParameter.getPkId().toString(), "100000")) {
            ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("与上级行政组织保持一致", "DefManageRelStratgyEditPlugin_0", "hrmp-haos-formplugin", new Object[0])), "0");
            comboItems.add(comboItem);
        }

        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        ComboItem comboItem;
        if (parent != null) {
            Map<String, DynamicObject> map = ManageRelStratgyHelper.getCanInheritedOrgWithSelf(Long.valueOf(parent.getLong("id")));
            if (map.get("2") != null && !HRStringUtils.equals("1010", typeSet)) {
                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("与所属集团保持一致", "DefManageRelStratgyEditPlugin_1", "hrmp-haos-formplugin", new Object[0])), "2");
                comboItems.add(comboItem);
            }

            if (map.get("1") != null && !HRStringUtils.equals("1020", typeSet)) {
                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("与所属公司保持一致", "DefManageRelStratgyEditPlugin_2", "hrmp-haos-formplugin", new Object[0])), "1");
                comboItems.add(comboItem);
            }
        }
        ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("指定管理业务单元", "DefManageRelStratgyEditPlugin_3", "hrmp-haos-formplugin", new Object[0])), "3");
        comboItems.add(comboItem2);
        stratgyType.setComboItems(comboItems);
    }
}
