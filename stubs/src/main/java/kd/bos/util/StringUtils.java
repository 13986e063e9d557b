/*
 * Stand-in for the host platform: string checks.
 */
package kd.bos.util;

/**
 * 字符串工具（平台替身）。
 */
public class StringUtils {

    private StringUtils() {
    }

    /** 非 null 且非空串 */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
