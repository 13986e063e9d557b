/*
 * Stand-in for the host platform: a service that the upgrade run calls after its SQL.
 */
package kd.bos.service.upgrade;

/**
 * 升级服务（平台替身）。
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
