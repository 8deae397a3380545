// Stand-in for the host platform's API: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers over {@code java.util.logging}, named after the class.
 */
public class LogFactory {

    private LogFactory() {
    }

    /**
     * The logger of the class.
     */
    public static Log getLog(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return t -> logger.log(Level.SEVERE, String.valueOf(t), t);
    }
}
