/*
 * Does the same post-SQL preset as the algorithm-register upgrade, but for msplan_scheduleplan in
 * t_msplan_scheduleplan, with a single record id mapped to 100000.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderPoolScheduleplanUpgradeService implements IUpgradeService {
  @Override
  public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    String entityNumber = "msplan_scheduleplan";
    String tableName = "t_msplan_scheduleplan";
    Map<Long, Long> dataOrgMap = new HashMap<>(1);
    dataOrgMap.put(2534313944278095872L, 100000L);
    boolean isTreeType = false;
    // The helper's UpgradeResult is returned as is. Of the upgrade arguments, only dbKey is passed
    // on; the others are ignored.
    return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTreeType);
  }
}
