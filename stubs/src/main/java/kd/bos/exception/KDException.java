/*
 * Stand-in for the host platform: the platform's unchecked exception.
 */
package kd.bos.exception;

/**
 * 平台异常（平台替身）。
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
