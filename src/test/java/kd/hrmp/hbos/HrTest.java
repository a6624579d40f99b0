package kd.hrmp.hbos;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** Base of the tests: an empty store before each test, rows seeded by entity, forms opened as a user would. */
public abstract class HrTest {

    /**
     * Every test starts from an empty store, so asserted ids and counts cover only the rows that
     * test seeds.
     */
    @BeforeEach
    void emptyStore() {
        Host.reset();
    }

    /** Inserts a row of the entity from field/value pairs ("id" may be given) and returns its id. */
    protected static long insert(String entity, Object... fieldValues) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        // fieldValues is read as (field, value) pairs. An odd count fails with
        // ArrayIndexOutOfBoundsException on the last field.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // save returns the saved pks; the first is this object's, cast to Long.
        return (Long) ORM.create().save(obj)[0];
    }

    protected static DynamicObject load(String entity, Object id) {
        return ORM.create().loadSingle(entity, id);
    }

    /** Opens a form (an object's form with its pk, or new when pk is null) with custom params. */
    protected static FormView open(String formId, Object pk, FormView opener, Object... params) {
        FormShowParameter p;
        // With a pk, the existing object opens in EDIT status; with null, a plain new form opens.
        if (pk != null) {
            BaseShowParameter bp = new BaseShowParameter();
            bp.setPkId(pk);
            bp.setStatus(OperationStatus.EDIT);
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p, opener);
    }

    /** Opens the list of an entity's form with custom params. */
    protected static ListView list(String billFormId, FormView opener, Object... params) {
        ListShowParameter p = new ListShowParameter();
        // A list opens as the generic bos_list form showing the rows of billFormId.
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) Host.open(p, opener);
    }

    /** Opens a tree's filter dialog (btntreefilter), sets an option as a user would and confirms it; returns the dialog. */
    protected static FormView treeFilter(ListView list, String option, boolean value) {
        list.click("btntreefilter");
        // The dialog is taken as the list's last shown form, so nothing else may open between the
        // click and this read.
        FormView dialog = list.lastShown();
        dialog.setValue(option, value);
        dialog.click("btnok");
        return dialog;
    }
}
