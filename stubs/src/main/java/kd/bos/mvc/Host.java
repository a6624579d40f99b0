// Stand-in for the platform: the host a test or the example drives: an empty store, then forms opened as a user would.
package kd.bos.mvc;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

public class Host {

    /** Empties the store and closes every page; the current user is user 1 again. */
    public static void reset() {
        DB.reset();
        ORM.resetIds();
        FormView.resetPages();
        PageCache.clearAll();
        kd.hr.hbp.common.cache.HRAppCache.clearAll();
        RequestContext.get().setCurrUserId(1L);
    }

    /** Opens a form with no opener (a menu or a test opens it). */
    public static FormView open(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    /** Opens a form from another one, as its showForm would. */
    public static FormView open(FormShowParameter parameter, FormView opener) {
        return FormView.open(parameter, opener);
    }
}
