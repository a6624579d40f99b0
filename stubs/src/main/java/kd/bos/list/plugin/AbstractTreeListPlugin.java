// Stand-in for the platform: the base of tree list plug-ins.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin {
}
