/*
 * Restricts the cooperation relation type lookup on the team cooperation page. When its selection
 * list opens, the filter excludes id 1110 and keeps only the type ids that t_hbss_orgteamtype
 * links to the entity code of the page model returned by TeamCoopRelHisService. Those ids come
 * from a parameterized query run through HRDBUtil.
 */
package kd.hrmp.hbos.formplugin.web.teamcooprel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class TeamCoopRelPageF7Edit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Supplies the page model whose entity code selects the linked rows in t_hbss_orgteamtype.
     */
    public TeamCoopRelPageInfoModel getModelInfo() {
        return TeamCoopRelHisService.getTeamCoopRelPageModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		// Only coopreltypeid is hooked, so beforeF7Select runs for that field alone.
		BasedataEdit teamTypeSeqEdit = (BasedataEdit) this.getView().getControl("coopreltypeid");
		teamTypeSeqEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        QFilter qFilter = null;
        // Only coopreltypeid gets a filter; for any other key qFilter stays null, and null is set
        // as the list filter.
        if (!HRStringUtils.equals(fieldKey, "cooporgteamid")) {
            if (HRStringUtils.equals(fieldKey, "coopreltypeid")) {
                Object obj = this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId");
                // The parent must pass currentObjectPKId as a numeric string, otherwise
                // Long.valueOf throws before any filter is set.
                String currentOrgId = (String)obj;
                qFilter = buildCoopTypeFilter(Long.valueOf(currentOrgId));
            }
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 构建合作关系类型过滤条件
     *
     * @param id 当前组织id
     * @return 过滤条件
     */
    private QFilter buildCoopTypeFilter(Long id){
        // Both conditions are joined with and: a type id must differ from 1110 and must also
        // appear among the linked ids.
        QFilter qFilter = new QFilter("id", "!=", "1110");

        List<Object> ids = queryTeamType(this.getModelInfo().getEntityCode());
        QFilter typeFilter = new QFilter("id", "in", ids);
        qFilter = qFilter.and(typeFilter);
        return qFilter;
    }

    /**
     * 查询团队合作关系类型表中指定基础资料的数据
     *
     * @param classifyId 基础资料id
     * @return 合作关系类型id
     */
	 public List<Object> queryTeamType(String classifyId){
		 DataSet rs = null;

		 List<Object> ids = new ArrayList<>();
		 // 空值与任何数据都不匹配
		 if (classifyId == null) {
			 return ids;
		 }
		 try {
			 StringBuilder selectSql = new StringBuilder();
			 selectSql.append("select FPKID as \"PKID\",FID as \"ID\",FBASEDATAID as \"BASEDATAID\"");
			 selectSql.append(" from t_hbss_orgteamtype");
			 selectSql.append(" where 1=1");
			 selectSql.append(" and FBASEDATAID = ?");

			  // classifyId must parse as a long and is bound as the single parameter; each
			  // matching row's FID, aliased ID, is collected in query order.
			  rs = HRDBUtil.queryDataSet("TeamCoopRelPageF7Edit.queryTeamType", new DBRoute("hbss"),
					  selectSql.toString(), new Object[]{Long.valueOf(classifyId)});

			  for (Iterator<Row> iterator = rs.iterator(); iterator != null && iterator.hasNext(); ) {
				  Row selectData = iterator.next();
				  ids.add(selectData.get("ID"));
			  }
		 } catch (Exception e) {
			 throw e;
		 } finally {
			 // Once the data set has been opened it is closed on every path, including when
			 // iteration throws.
			 if (rs != null) {
				 rs.close();
			 }
		 }
		 return ids;
	 }
}
