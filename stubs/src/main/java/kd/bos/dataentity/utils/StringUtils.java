/*
 * Stand-in for the host platform: string checks.
 */
package kd.bos.dataentity.utils;

/**
 * 字符串工具（平台替身）。
 */
public class StringUtils {

    private StringUtils() {
    }

    /** null 或空串 */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
