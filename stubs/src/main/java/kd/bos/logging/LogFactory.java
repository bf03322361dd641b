// Stand-in for the platform's log factory (kd.bos.logging.LogFactory): logs go to stderr.
package kd.bos.logging;

public class LogFactory {
    /**
     * Every level goes straight to stderr, unlike the platform's configured logging.
     */
    public static Log getLog(Class<?> clazz) {
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO " + clazz.getSimpleName() + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + clazz.getSimpleName() + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                error(msg + " " + t);
            }
        };
    }
}
