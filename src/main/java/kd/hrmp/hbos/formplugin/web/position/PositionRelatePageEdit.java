/*
 * When a new record is created, the position whose key arrives as "currentObjectPKId" is loaded
 * from the page info model's entity and stored in the record's "position" field.
 */
package kd.hrmp.hbos.formplugin.web.position;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * 描述：<br>
 *     职位关联页面编辑插件
 */
public class PositionRelatePageEdit extends HRDataBaseEdit {
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String positionId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        DynamicObject dy = this.getModel().getDataEntity();
        // 为赋给编制单--关联职位赋值
        DynamicObject positionDy = HRBaseDaoFactory.getInstance(this.getModelInfo().getBillEntityNumber()).queryOne(positionId);
        // Sets the loaded object itself on the data entity rather than just its id.
        dy.set("position",positionDy);
    }
}
