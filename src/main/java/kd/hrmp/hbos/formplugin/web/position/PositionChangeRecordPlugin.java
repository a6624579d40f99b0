/*
 * Supplies the position-specific settings that the inherited change-record form needs. These are
 * the change entity number from the position page model, the header fields that identify a record
 * by position, operation date and administrative org, and the position fields to compare. The
 * panel-building step is handed to the parent class unchanged.
 */
package kd.hrmp.hbos.formplugin.web.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 岗位信息变更表单类
 */
public class PositionChangeRecordPlugin extends ChangeRecordPlugin {

    protected PositionPageInfoModel getModelInfo(){
        return PositionModelService.getPositionPageInfo();
    }

    @Override
    protected FlexPanelAp[] createEntryPanel(DynamicObject leftStrategyInfo, DynamicObject rightStrategyInfo, boolean hasDiff) {
        return super.createEntryPanel(leftStrategyInfo,rightStrategyInfo,hasDiff);
    }

    /**
     * 获取变更实体
     */
    @Override
    protected String getEntityName(){
        // The entity number is looked up through the page model on each call rather than stored,
        // using the same service call as the position list plugin.
        return getModelInfo().getPositionChangeRedNumber();
    }

    /**
     * 获取主档实体字段
     */
    @Override
    protected String[] getHeadFieldArray() {
        return new String []{"position.id","operatedate","adminorg.id"};
    }


    /**
     * 获取字段数组
     */
    @Override
    protected String[] getFieldArray(){
        return new String[]{
                "number","name","enable","index","simplename","description","adminorg","parent","parent.adminorg.name"
                ,"establishmentdate","job","job.jobscm.name","job.jobclass.name","job.jobfamily.name",
                "job.jobseq.name","company","joblevelrange","jobgraderange","lowjoblevel","highjoblevel",
                "lowjobgrade","highjobgrade","rolename","mainpeoincharge","parentrole","parentrole.adminorg.name",
                "roledescription","jobscm", "jobhrbu", "roletype", "effdt"
        };
    }

}
