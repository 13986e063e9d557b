/*
 * Stand-in for the host platform: hands out platform services; the permission service answers
 * from the platform data's "permissions".
 */
package kd.bos.service;

import kd.bos.exception.KDException;
import kd.bos.permission.api.PermissionService;
import kd.bos.standin.Platform;

/**
 * 服务工厂（平台替身）。
 */
public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            PermissionService service = (appId, entityNumber, permItemId) -> Platform.permissionFilters(entityNumber);
            return type.cast(service);
        }
        throw new KDException("service " + type.getName() + " is not available");
    }
}
