/*
 * Stand-in for the host platform: a display text; this stand-in has one locale only.
 */
package kd.bos.dataentity.entity;

/**
 * 多语言文本（平台替身，单一语言）。
 */
public class LocaleString {

    /** 文本 */
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
