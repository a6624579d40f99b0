// Stand-in for the platform: the code rule service; numbers a rule's objects from a counter kept in the store.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class NumberGenerater {

    private static final NumberGenerater INSTANCE = new NumberGenerater();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** The rule's next number: the rule key and its next counter value, six digits. */
    public String generaterNextNumber(Date date, String ruleKey) {
        List<DynamicObject> rows = ORM.create().load("bos_codeseq", new QFilter[] { new QFilter("rule", "=", ruleKey) }, null, 1);
        DynamicObject seq = rows.isEmpty() ? ORM.create().newDynamicObject("bos_codeseq") : rows.get(0);
        seq.set("rule", ruleKey);
        seq.set("lastvalue", seq.getLong("lastvalue") + 1);
        ORM.create().save(seq);
        return ruleKey + String.format("%06d", seq.getLong("lastvalue"));
    }
}
