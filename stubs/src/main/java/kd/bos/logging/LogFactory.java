// Stand-in for the platform: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Object... args) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void debug(String message) {
                logger.fine(message);
            }
        };
    }
}
