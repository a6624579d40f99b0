// Stand-in for the platform: an operation that does nothing beyond its plug-ins.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
