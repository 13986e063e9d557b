/*
 * Stand-in for the host platform: a field type, told apart by its class.
 */
package kd.bos.entity.property;

/**
 * 日期时间字段（平台替身）。
 */
public class DateTimeProp extends FieldProp {
}
