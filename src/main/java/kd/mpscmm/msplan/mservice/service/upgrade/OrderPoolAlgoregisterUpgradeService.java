/*
 * After the upgrade SQL runs, presets use-range data for the mrp_algoregister entity in table
 * t_mrp_algoregister. It does this by handing BaseDataServiceHelper a fixed map of nine record
 * ids, each paired with 100000, and returns the helper's result unchanged. Only dbKey is used;
 * ver, iteration and sqlFileName are ignored.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description OrderPool  -订单池算法注册表 + 基础资料升级服务
 **/
public class OrderPoolAlgoregisterUpgradeService implements IUpgradeService {
  @Override
  public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    String entityNumber = "mrp_algoregister";
    String tableName = "t_mrp_algoregister";
    // All nine keys are distinct, so no entry overwrites another; the map simply grows past its
    // initial capacity of 8.
    Map<Long, Long> dataOrgMap = new HashMap<>(8);
    dataOrgMap.put(2458280785283889152L, 100000L);
    dataOrgMap.put(2458281306954642432L, 100000L);
    dataOrgMap.put(2458281562303869952L, 100000L);
    dataOrgMap.put(2487001238009400320L, 100000L);
    dataOrgMap.put(2452420287099055104L, 100000L);
    dataOrgMap.put(2462511877868075008L, 100000L);
    dataOrgMap.put(2485072229012876288L, 100000L);
    dataOrgMap.put(2355239353745156096L, 100000L);
    dataOrgMap.put(2534286277600205824L, 100000L);
    boolean isTreeType = false;
    // Any failure the helper reports reaches the upgrade framework directly.
    return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityNumber, tableName, dataOrgMap, isTreeType);
  }
}
