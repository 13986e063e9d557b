/*
 * Holds one condition of a structured query before resolution: the field's display name, the
 * operator as written, and the single value, the value list or the range bounds that the operator
 * uses, plus which attribute of a base-data field to compare.
 */
package kd.mpscmm.msplan.mservice.nlquery.model;

import java.io.Serializable;
import java.util.List;

/**
 * 查询条件
 */
public class QueryCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 字段显示名称 */
    private String fieldName;
    /** 操作符 */
    private String operator;
    /** 单值 */
    private String value;
    /** 多值（in / notin） */
    private List<String> values;
    /** 范围起始值（between） */
    private String rangeStart;
    /** 范围结束值（between） */
    private String rangeEnd;
    /** 基础资料比较属性：id / number / name */
    private String queryAttribute;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public List<String> getValues() { return values; }
    public void setValues(List<String> values) { this.values = values; }

    public String getRangeStart() { return rangeStart; }
    public void setRangeStart(String rangeStart) { this.rangeStart = rangeStart; }

    public String getRangeEnd() { return rangeEnd; }
    public void setRangeEnd(String rangeEnd) { this.rangeEnd = rangeEnd; }

    public String getQueryAttribute() { return queryAttribute; }
    public void setQueryAttribute(String queryAttribute) { this.queryAttribute = queryAttribute; }
}
