// Stand-in for the platform: saves, then starts a new object.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class SaveAndNew extends AbstractOperate {
}
