/*
 * Stand-in for the host platform: a logger that writes one line on stderr per call, as
 * "LEVEL logger: message", followed by the stack trace of a Throwable.
 */
package kd.bos.logging;

/**
 * 日志（平台替身）。
 */
public class Log {

    /** 日志名 */
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void warn(String message) {
        write("WARN", message, null);
    }

    public void warn(String message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error), error);
    }

    private synchronized void write(String level, String message, Throwable error) {
        System.err.println(level + " " + name + ": " + message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
