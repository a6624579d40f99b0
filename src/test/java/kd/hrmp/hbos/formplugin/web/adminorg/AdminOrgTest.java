package kd.hrmp.hbos.formplugin.web.adminorg;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hbos.HrTest;

/** Admin orgs seeded for the tests: types 1010-1040 (ids are their standards), a group 100000, a company and a department. */
abstract class AdminOrgTest extends HrTest {

    /**
     * Fixed root id. Company and department ids are assigned per test.
     */
    static final long GROUP = 100000L;
    long company;
    long dept;

    @BeforeEach
    void seedOrgs() {
        String[] names = {"集团", "公司", "区域", "部门"};
        for (int i = 0; i < 4; i++) {
            // Types get ids 1010, 1020, 1030 and 1040 in name order, each equal to its standard's
            // id, so 区域 is 1030.
            long std = 1010 + 10 * i;
            insert("hbos_adminorgtypestd", "id", std, "number", std + "_S");
            insert("hbos_adminorgtype", "id", std, "name", names[i], "adminorgtypest", std);
        }
        // Paths "01", "01!02" and "01!02!03" make 01, 02 and 03 the org numbers.
        org(GROUP, "集团", 1010, 0, "01");
        company = org(0, "公司", 1020, GROUP, "01!02");
        dept = org(0, "部门", 1040, company, "01!02!03");
        // User 1 may see the group and everything below it.
        insert("hbss_permfile", "user", 1L, "adminorg", GROUP, "includesub", true);
    }

    /** An org of the type under the parent, with its place in the org structure (its number is the last part of it). */
    static long org(long id, String name, long type, long parent, String longNumber) {
        // The number is the last path segment: "01!02!03" gives "03", and a path without '!' is
        // used whole (lastIndexOf returns -1).
        long org = insert("hbos_adminorg", "id", id, "number", longNumber.substring(longNumber.lastIndexOf('!') + 1), "name", name,
                "adminorgtype", type, "parent", parent, "status", "C");
        // The same path goes into both longnumber and structlongnumber.
        insert("hbos_adminstruct", "adminorg", org, "parent", parent, "longnumber", longNumber, "structlongnumber", longNumber);
        return org;
    }

    /** Opens a bill form from the opener, as the list or the type selector does. */
    static FormView bill(String formId, Object pk, OperationStatus status, FormView opener, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        // Custom params are key/value pairs, and the keys must be Strings.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p, opener);
    }

    static boolean visible(FormView view, String key) {
        return ((Control) view.getControl(key)).isVisible();
    }

    static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }
}
