/*
 * Carries one condition after resolution: the field it targets, the comparison operator as a QCP,
 * the property path to query and the values to compare, together with the QueryCondition it came
 * from. It is a plain serializable holder with no checks between its parts.
 */
package kd.mpscmm.msplan.mservice.nlquery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QCP;

/**
 * 解析完成后的条件对象
 */
public class ResolvedCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private FieldRef field;
    private QCP qcp;
    private String queryPropertyPath;
    /**
     * Starts as an empty list rather than null, so callers can add values without first setting a
     * list.
     */
    private List<Object> compareValues = new ArrayList<>(2);
    private QueryCondition source;

    public FieldRef getField() {
        return field;
    }

    public void setField(FieldRef field) {
        this.field = field;
    }

    public QCP getQcp() {
        return qcp;
    }

    public void setQcp(QCP qcp) {
        this.qcp = qcp;
    }

    public String getQueryPropertyPath() {
        return queryPropertyPath;
    }

    public void setQueryPropertyPath(String queryPropertyPath) {
        this.queryPropertyPath = queryPropertyPath;
    }

    /**
     * Returns the held list itself, so adding to the result changes this condition.
     */
    public List<Object> getCompareValues() {
        return compareValues;
    }

    /**
     * Replaces the list outright; passing null makes getCompareValues return null.
     */
    public void setCompareValues(List<Object> compareValues) {
        this.compareValues = compareValues;
    }

    public QueryCondition getSource() {
        return source;
    }

    public void setSource(QueryCondition source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Omits source, so the printout shows only the resolved parts.
        return "ResolvedCondition{" +
                "field=" + field +
                ", qcp=" + qcp +
                ", queryPropertyPath='" + queryPropertyPath + '\'' +
                ", compareValues=" + compareValues +
                '}';
    }
}
