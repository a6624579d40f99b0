/*
 * Runs as a plain main program rather than a JUnit test. It builds three orgs chained by parent,
 * each with a type row, plus two strategy rows. It then opens the department's form in edit status
 * and prints its state twice around one value change.
 */
package kd.hrmp.hbos;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;

/**
 * The short example: seeds a group, a company and a department with their management strategies,
 * opens the department's admin-org form through the stand-in host, switches its strategy to "follow
 * the group" as a user would, and prints what the form shows.
 */
public class Example extends HrTest {

    public static void main(String[] args) {
        // Needed because main bypasses the JUnit lifecycle, so the BeforeEach reset in HrTest
        // never runs here.
        Host.reset();
        // Only the group gets a fixed id, 100000; the other rows take the ids save returns, and
        // each returned id becomes the next row's parent.
        long group = insert("hbos_adminorg", "id", 100000L, "name", "示例集团", "adminorgtype", orgType(1010));
        long company = insert("hbos_adminorg", "name", "示例公司", "parent", group, "adminorgtype", orgType(1020));
        long dept = insert("hbos_adminorg", "name", "研发部", "parent", company, "adminorgtype", orgType(1040));
        // The nested insert creates the bos_org row first and passes its id into the group's
        // strategy row as hrbu.
        insert("haos_defmanagestratgy", "adminorg", group, "stratgytype", "3", "hrbu", insert("bos_org", "name", "集团人力"));
        // The department's strategy row points at the company through inheritedorg.
        insert("haos_defmanagestratgy", "adminorg", dept, "stratgytype", "0", "inheritedorg", company);

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hbos_adminorg");
        parameter.setPkId(dept);
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = Host.open(parameter);
        print("opened", view);
        // Goes through setValue like a user edit, so the form's change handling runs before the
        // second print.
        view.setValue("stratgytype", "2");
        print("after choosing stratgytype 2", view);
    }

    /**
     * Creates a standard row with the given id and a type row referring to it, and returns the
     * type's id, which is what adminorgtype receives.
     */
    private static long orgType(long standard) {
        return insert("hbos_adminorgtype", "adminorgtypest", insert("hbos_adminorgtypestd", "id", standard));
    }

    /**
     * Prints a dash when inheritedorg or hrbu is empty instead of reading its name, then lists
     * every combo item of stratgytype as value=caption.
     */
    private static void print(String step, FormView view) {
        DynamicObject org = view.getModel().getDataEntity();
        StringBuilder options = new StringBuilder();
        for (ComboItem item : ((ComboEdit) view.getControl("stratgytype")).getComboItems()) {
            options.append(' ').append(item.getValue()).append('=').append(item.getCaption());
        }
        System.out.println(step + ": " + org.getString("name") + ", strategy " + org.getString("stratgytype")
                + ", inherited org " + (org.getDynamicObject("inheritedorg") == null ? "-" : org.getString("inheritedorg.name"))
                + ", hrbu " + (org.getDynamicObject("hrbu") == null ? "-" : org.getString("hrbu.name"))
                + ", options:" + options);
    }
}
