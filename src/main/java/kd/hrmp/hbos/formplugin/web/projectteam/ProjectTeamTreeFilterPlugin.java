/*
 * Keeps a "chkshowdisable" checkbox on a filter form in step with the list view that opened it.
 * When the form is created, the checkbox takes its starting value from the form's own show
 * parameters. When the user toggles it, the boolean is written into the parent view's custom
 * parameters, and the parent's tree and list are refreshed so they can read it back. Closing the
 * form skips the unsaved-change prompt.
 */
package kd.hrmp.hbos.formplugin.web.projectteam;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.hr.hbp.common.util.HRStringUtils;

public class ProjectTeamTreeFilterPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners( "chkshowdisable");
	}
	
	/***
	 * 关闭时不检测数据变化
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The close is never cancelled, and the user gets no prompt to save the checkbox.
		e.setCancel(false);
		e.setCheckDataChange(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// 包含停用
		if ("chkshowdisable".equals(propName)) {
			IListView iListView = (IListView) this.getView().getParentView();
			boolean isShowDisable = Boolean
					.parseBoolean(getModel().getValue("chkshowdisable").toString());
			ITreeListView treeView = iListView.getTreeListView();
			// 获取参数map
			Map<String, Object> customParamMap = this.getView().getParentView().getFormShowParameter().getCustomParams();
			customParamMap.put("chkshowdisable", isShowDisable);
			treeView.refresh();
			iListView.refresh();
			// The refresh calls only change the parent view on the server, so its queued actions
			// have to be sent for the client to redraw.
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 是否显示停用
		boolean isShowDisable = false;
		String chkShowDisable = (String) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
		// If the parameter is missing or empty, disabled items stay hidden (false).
		if (!HRStringUtils.isEmpty(chkShowDisable)) {
			isShowDisable = Boolean.parseBoolean(chkShowDisable);
		}
		// 树包含停用
		this.getModel().setValue("chkshowdisable", isShowDisable);
	}
}
