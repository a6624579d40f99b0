// Stand-in for the platform: the base of operations.
package kd.bos.form.operate;

public abstract class AbstractOperate extends FormOperate {
}
