/*
 * Stand-in for the host platform: a field type, told apart by its class.
 */
package kd.bos.entity.property;

/**
 * 弹性域字段（平台替身）。
 */
public class FlexProp extends FieldProp {
}
