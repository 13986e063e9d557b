/*
 * Stand-in for the host platform: the permission service interface.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 权限服务（平台替身）。
 */
public interface PermissionService {

    /** 实体的权限及基础资料控制过滤条件，各条件为 AND 关系 */
    List<QFilter> getPermAndBdCtrlFilter(String appId, String entityNumber, String permItemId);
}
