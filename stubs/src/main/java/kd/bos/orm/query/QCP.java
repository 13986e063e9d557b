/*
 * Stand-in for the host platform: the compare-operator type; the project's code only holds one.
 */
package kd.bos.orm.query;

/**
 * 比较符（平台替身，仅类型）。
 */
public class QCP {
}
