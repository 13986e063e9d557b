/*
 * Stand-in for the host platform: a field type, told apart by its class.
 */
package kd.bos.entity.property;

/**
 * 小数字段（平台替身）。
 */
public class DecimalProp extends FieldProp {
}
