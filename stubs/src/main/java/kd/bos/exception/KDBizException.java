/*
 * Stand-in for the host platform: a business error shown to the user.
 */
package kd.bos.exception;

/**
 * 业务异常（平台替身）。
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
