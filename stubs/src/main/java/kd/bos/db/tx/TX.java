// Stand-in for the platform: transactions on the one store connection (nested scopes join the outer one).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static int depth;
    private static boolean rollback;

    public static TXHandle required() {
        return begin();
    }

    /**
     * Here requiresNew only joins any open scope, so its work commits or rolls back with the outer
     * one; the platform's requiresNew runs in its own transaction.
     */
    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    private static TXHandle begin() {
        try {
            if (depth++ == 0) {
                rollback = false;
                DB.connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle();
    }

    static void markRollback() {
        rollback = true;
    }

    static void close() {
        if (depth == 0) {
            return;
        }
        try {
            if (--depth == 0) {
                Connection c = DB.connection();
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        depth = 0;
        rollback = false;
    }
}
