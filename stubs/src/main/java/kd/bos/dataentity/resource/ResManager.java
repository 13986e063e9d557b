/*
 * Stand-in for the host platform: resource lookup; this stand-in has one language, so the text
 * given is the text returned.
 */
package kd.bos.dataentity.resource;

/**
 * 多语言资源（平台替身）。
 */
public class ResManager {

    private ResManager() {
    }

    /** 返回原文本 */
    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
