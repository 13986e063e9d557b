/*
 * Holds one structured query as the natural-language layer hands it over: the entity, the display
 * names of the fields to show, the conditions, the row limit and the organization to query for.
 * fastjson fills it from JSON through its setters; nothing is checked here.
 */
package kd.mpscmm.msplan.mservice.nlquery.model;

import java.io.Serializable;
import java.util.List;

/**
 * 结构化查询
 */
public class StructuredQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 实体名（业务名称或实体标识） */
    private String entityName;
    /** 展示字段名列表 */
    private List<String> selectFields;
    /** 查询条件 */
    private List<QueryCondition> conditions;
    /** 返回行数上限，小于等于 0 不限 */
    private int limit;
    /** 组织编码或全称 */
    private String org;

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }

    public List<String> getSelectFields() { return selectFields; }
    public void setSelectFields(List<String> selectFields) { this.selectFields = selectFields; }

    public List<QueryCondition> getConditions() { return conditions; }
    public void setConditions(List<QueryCondition> conditions) { this.conditions = conditions; }

    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }

    public String getOrg() { return org; }
    public void setOrg(String org) { this.org = org; }
}
