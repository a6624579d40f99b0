// Stand-in for the platform: exports the rows of a list.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.AbstractOperate;

public class ExportList extends AbstractOperate {
}
