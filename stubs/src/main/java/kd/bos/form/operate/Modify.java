// Stand-in for the platform: opens an object for editing.
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
}
