/*
 * Shows a checkable tree supplied as JSON in the "treeNodes" custom parameter and returns the
 * checked node ids, comma-joined, to the parent when OK is clicked. Each check event re-parses
 * that JSON to locate the node. Checking a node also checks its whole ancestor chain. Unchecking a
 * node re-checks the ancestors of the nodes still checked, so those keep their parent chains. When
 * the ischeckwithchild field is true, all descendants follow the check or uncheck. Cancel closes
 * without returning data.
 */
package kd.hrmp.hbos.formplugin.web.adminorg;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class SyncBaseOrgTreeList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
	

    private static Log logger = LogFactory.getLog(SyncBaseOrgTreeList.class);
	
    public static final String KEY_BTNOK = "btnok";
    public static final String KEY_BTNCANCEL = "btncancel";
    public static final String KEY_TREEVIEW = "treeviewap";
    public static final String CUSTOMPARAM_TREENODES  = "treeNodes";

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        String nodeId = (String) e.getNodeId();
        String nodeJson = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TREENODES);
        // Node lookups use the JSON parameter, not the live tree state, so parent and child links
        // always come from the originally supplied structure.
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(nodeJson, TreeNode.class);
        TreeNode checkNode = rootNode.getTreeNode(nodeId,16); 
        
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        
        // Parents are handled before children; the child step may uncheck descendants, but it
        // leaves the ancestor chain just set.
        this.setParentNodeChecked(treeView, checkNode, rootNode, e);
        this.setChildNodeChecked(treeView, checkNode, rootNode, e);
    	
    }

    @Override
    public void initialize() {
        super.initialize();
        // Button and tree listeners are registered here so click, treeNodeClick and treeNodeCheck
        // events reach this plugin.
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
        TreeView tv = this.getView().getControl(KEY_TREEVIEW);
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String nodeJson = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_TREENODES);
        // With no JSON parameter the tree stays empty.
        if (HRStringUtils.isNotEmpty(nodeJson)) {
            this.fillTreeNodes(nodeJson);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取当前控件
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTNOK.equalsIgnoreCase(ctlSource.getKey())) {
        	TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        	List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        	treeView.getTreeState().getCheckedNodes();
        	// Example: checked ids ["10","20"] give "10,20". An empty selection shows an error and
        	// keeps the dialog open.
        	String cacheNodeId = StringUtils.join(checkedNodeIds.toArray(), ",");

            if (HRStringUtils.isEmpty(cacheNodeId)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择要同步的组织", "SyncBaseOrgTreeList_0", "hrmp-haos-formplugin"));
                return;
            }
            logger.info("cacheNodeId is:" + cacheNodeId);
            this.getView().returnDataToParent(cacheNodeId);
            this.getView().close();
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }

    }

    private void setParentNodeChecked(TreeView treeView, TreeNode checkNode,TreeNode rootNode,TreeNodeCheckEvent e) {
        String nodeId = (String) e.getNodeId(); 
        // A check adds the node and every ancestor up to the root, without touching descendants.
        if (e.getChecked()) {// 选中时同时选中所有上级节点
        	List<TreeNode> parentNodes = getParentNodes(rootNode,checkNode);
        	treeView.checkNodesWithoutChild(parentNodes);
        } else {//取消选中后，重新选中其余已选节点的上级节点
        	//去获取选中节点
        	treeView.uncheckNode(nodeId);
        	// After the uncheck, ancestors of every remaining checked node are collected and
        	// re-checked. A parent unchecked here that is still needed by another checked node is
        	// restored.
        	List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        	List<TreeNode> parentNodes = new ArrayList<>();
        	for(int i=0;i<checkedNodeIds.size();i++) {
        		String checkedNodeId = checkedNodeIds.get(i);
        		TreeNode checkedNode = rootNode.getTreeNode(checkedNodeId,16);
        		parentNodes.addAll(getParentNodes(rootNode,checkedNode));
        	}
        	treeView.checkNodesWithoutChild(parentNodes);
        }
    }
    
	/**
	 * Runs only when the ischeckwithchild field is true.
	 */
	private void setChildNodeChecked(TreeView treeView,TreeNode checkNode,TreeNode rootNode,TreeNodeCheckEvent e){//设置子节点选中状态
        String nodeId = (String) e.getNodeId();  
        Boolean isCheckChildren = (Boolean) getModel().getValue("ischeckwithchild");
    	if (!isCheckChildren) {
    		return;
    	}
    	
    	List<TreeNode> treeNodeList = new ArrayList<>();
    	
    	TreeNode node = rootNode.getTreeNode(nodeId,15);
        findChildNodes(node, treeNodeList);
    	   
        if(e.getChecked()){ 
        	treeView.checkNodes(treeNodeList);
        }else{ 
			List<String> nodeIds = Lists.newArrayListWithExpectedSize(treeNodeList.size());

			// On uncheck the node itself is included with its descendants; on check only the
			// collected descendants are passed to checkNodes.
			nodeIds.add(nodeId);
    		for (TreeNode childNode : treeNodeList) {
    			nodeIds.add(childNode.getId());
    		}
    		treeView.uncheckNodes(nodeIds);
        }
    }
    

  //递归查询所有的子节点
  private void findChildNodes(TreeNode treeNode,List<TreeNode> allChildren){
    // Depth-first pre-order: each child is added before its own descendants; a null child list
    // ends that branch.
    List<TreeNode> children = treeNode.getChildren();
    if(children == null){
      return;
    }
    for (TreeNode node : children) {
      allChildren.add(node);
      findChildNodes(node,allChildren);
    }
  }
    
    
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(strJson, TreeNode.class);

        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.addNode(rootNode);

    }

    /**
     * Returns the current node first, then each parent until a node with a null or empty parentid.
     * Example: C under B under A gives [C, B, A].
     */
    private List<TreeNode> getParentNodes(TreeNode rootNode,TreeNode currentNode){
    	List<TreeNode> parentNodes = new ArrayList<TreeNode>();
    	parentNodes.add(currentNode);
    	while(currentNode.getParentid()!=null&&!HRStringUtils.isEmpty(currentNode.getParentid())){
    		currentNode = rootNode.getTreeNode(currentNode.getParentid(),16);
    		parentNodes.add(currentNode);
    	}
    	return parentNodes;
    }
    
}
