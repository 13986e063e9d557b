/*
 * Stand-in for the host platform: hands out a logger named after a class.
 */
package kd.bos.logging;

/**
 * 日志工厂（平台替身）。
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
