// Stand-in for the host platform's API: a logger.
package kd.bos.logging;

/**
 * A logger.
 */
public interface Log {

    /**
     * Logs an error with its cause.
     */
    void error(Throwable t);
}
