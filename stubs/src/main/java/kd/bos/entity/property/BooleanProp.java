/*
 * Stand-in for the host platform: a field type, told apart by its class.
 */
package kd.bos.entity.property;

/**
 * 复选框字段（平台替身）。
 */
public class BooleanProp extends FieldProp {
}
