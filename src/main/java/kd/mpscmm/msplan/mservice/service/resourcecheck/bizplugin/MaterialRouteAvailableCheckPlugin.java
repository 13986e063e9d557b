/*
 * Checks, for each material production info row that matches the caller's filter, whether its
 * material has at least one process route that is audited and enabled, and returns one result
 * entry per row. getBizQueryBizIdMap loads the production info rows and gathers their distinct
 * master ids. It hands those ids to queryRouteStateByMaster, which reads routes in batches and
 * reduces them to one MasterRouteState per material. Each row is then combined with its material's
 * state into a result map. Step and summary messages are logged through ResourceCheckUtils under
 * the resourceCheckId parameter, and no state outlives a call.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 物料生产信息工艺路线可用性检查插件。
 *
 * <p >检查物料生产信息（bd_materialmftinfo）的工艺路线可用性：
 * <ul>
 *   <li>有可用工艺路线（单据状态已审核、使用状态可用）→ 正常</li>
 *   <li>无工艺路线或工艺路线均不可用 → 异常</li>
 * </ul>
 *
 * <b>取数策略（分层过滤，批量操作）：</b>
 * <ol>
 *   <li>先查物料生产信息（bd_materialmftinfo），获取物料id和物料编码；</li>
 *   <li>分批查询物料对应的工艺路线；</li>
 *   <li>按物料汇总工艺路线状态，组装检查结果。</li>
 * </ol>
 */
public class MaterialRouteAvailableCheckPlugin implements IResourceCheckGetDataService, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(MaterialRouteAvailableCheckPlugin.class);

	private static final String MODULE_NAME = "mpscmm-msplan-mservice";

	/**
	 * 物料生产信息实体
	 */
	private static final String ENTITY_MATERIALMFTINFO = "bd_materialmftinfo";

	/**
	 * 工艺路线实体
	 */
	private static final String ENTITY_PDM_ROUTE = "pdm_route";

	/**
	 * 工艺路线单据状态：已审核
	 */
	private static final String ROUTE_STATUS_AUDITED = "C";

	/**
	 * 工艺路线使用状态：可用
	 */
	private static final String ROUTE_ENABLE_AVAILABLE = "1";

	/**
	 * Applied when errorlimitcount is not supplied; it bounds how many normal and how many
	 * abnormal entries the result loop builds.
	 */
	private static final int DEFAULT_ERROR_LIMIT = 5000;

	/**
	 * Key under which the result list is put into the returned map, and only when that list has
	 * entries.
	 */
	private static final Long TOP_LEVEL_KEY = 0L;

	private static final String DATASTATUS_ABNORMAL = "B";

	private static final String DATASTATUS_NORMAL = "A";

	/**
	 * Length limit for the route number stored in reserve1; longer numbers are cut down to exactly
	 * this length.
	 */
	private static final int RESERVE_MAX_LEN = 50;

	/**
	 * 工艺路线批量查询分批大小
	 */
	private static final int ROUTE_QUERY_BATCH_SIZE = 2000;

	/**
	 * 内部类：用于在内存中组装物料生产信息数据。
	 */
	private static class MftInfoRecord {
		Long mftInfoId;
		/**
		 * Always positive, since rows without a positive master id are dropped; it is the lookup
		 * key into the route state map.
		 */
		Long masterId;
		String materialNumber;
	}

	/**
	 * 内部类：物料维度工艺路线状态汇总值。
	 */
	private static class MasterRouteState {
		/**
		 * Becomes true at the first audited and enabled route of the material; from then on that
		 * material's rows are skipped, so the other fields describe that route.
		 */
		boolean hasAvailable;
		String routeNumber;
		/**
		 * Status of the route kept as reference; without an available route it selects the
		 * not-audited or the not-available message.
		 */
		String status;
		/**
		 * 工艺路线创建组织（用于写回bizorg）
		 */
		Long orgId;
	}

	@Override
	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		// The errorlimitcount value, when present, must be an Integer or the cast in
		// extractErrorLimitCount fails.
		int errorLimitCount = extractErrorLimitCount(paramMap);
		Long resourceId = (Long) paramMap.get("resourceCheckId");

		// ===== 第一步：查物料生产信息 =====
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10",
				"entrydetailmsg", ResManager.loadKDString("查询目标数据：获取物料生产信息及其物料。",
						"MaterialRouteAvailableCheckPlugin_0", MODULE_NAME));

		List<MftInfoRecord> records = new ArrayList<MftInfoRecord>(256);
		Set<Long> masterIds = new HashSet<Long>(256);

		// 应用用户提供的筛选条件
		QFilter paramQFilter = (QFilter) paramMap.get("qfilter");
		List<QFilter> filters = new ArrayList<QFilter>();
		if (paramQFilter != null) {
			filters.add(paramQFilter);
		}

		// An absent qfilter leaves the array empty, so all production info rows are read.
		DynamicObjectCollection mftInfos = QueryServiceHelper.query(ENTITY_MATERIALMFTINFO,
				"id,masterid,masterid.number", filters.toArray(new QFilter[0]));

		for (DynamicObject obj : mftInfos) {
			long masterId = obj.getLong("masterid");
			// Rows with a zero or negative master id have nothing to match routes against and
			// produce no result entry.
			if (masterId <= 0L) {
				continue;
			}
			MftInfoRecord record = new MftInfoRecord();
			record.mftInfoId = obj.getLong("id");
			record.masterId = masterId;
			record.materialNumber = obj.getString("masterid.number");

			records.add(record);
			// Duplicate master ids collapse in the set: one route lookup per material, yet every
			// production info row still gets its own entry.
			masterIds.add(masterId);
		}

		// 无匹配记录检查
		if (records.isEmpty()) {
			ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80",
					"entrydetailmsg", ResManager.loadKDString("结果汇总：未找到需要检查的物料生产信息。",
							"MaterialRouteAvailableCheckPlugin_1", MODULE_NAME));
			// An empty map, not null, is returned, and the route query is not run.
			return new HashMap<Object, Object>();
		}

		// ===== 第二步：分批查询所有物料的工艺路线 =====
		Map<Long, MasterRouteState> routeByMaster = queryRouteStateByMaster(masterIds);

		// The second count is the number of materials that have any route row at all, available or
		// not.
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "50",
				"entrydetailmsg",
				String.format(ResManager.loadKDString("过滤工艺路线：共%1$d个物料，命中工艺路线物料%2$d个。",
						"MaterialRouteAvailableCheckPlugin_2", MODULE_NAME),
						masterIds.size(), routeByMaster.size()));

		// ===== 第三步：组装结果 =====
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(records.size());
		int errorCount = 0;
		int normalCount = 0;

		for (MftInfoRecord record : records) {
			MasterRouteState state = routeByMaster.get(record.masterId);
			boolean abnormal;
			String exceInfo;
			String routeNumber;
			// A missing state means no route row was read for the material; a failed batch query
			// ends the check with its error instead.
			if (state == null) {
				// 完全没有工艺路线
				abnormal = true;
				exceInfo = ResManager.loadKDString("物料不存在工艺路线", "MaterialRouteAvailableCheckPlugin_3", MODULE_NAME);
				routeNumber = "";
			} else {
				routeNumber = truncate(state.routeNumber);
				if (state.hasAvailable) {
					// 有可用工艺路线 → 正常
					abnormal = false;
					exceInfo = "";
				} else {
					// 有工艺路线但都不可用（未审核/未启用）→ 异常
					abnormal = true;
					// The status checked is that of the first route row read. If that route is
					// audited but disabled, the message is "not available" even if a later route
					// is unaudited.
					if (!ROUTE_STATUS_AUDITED.equals(state.status)) {
						exceInfo = ResManager.loadKDString("工艺路线未审核", "MaterialRouteAvailableCheckPlugin_4", MODULE_NAME);
					} else {
						exceInfo = ResManager.loadKDString("工艺路线不可用", "MaterialRouteAvailableCheckPlugin_6", MODULE_NAME);
					}
				}
			}

			// bizorg：工艺路线创建组织
			Long bizOrg = (state != null) ? state.orgId : null;

			Map<String, Object> entry = new HashMap<String, Object>(16);
			entry.put("datastatus", abnormal ? DATASTATUS_ABNORMAL : DATASTATUS_NORMAL);
			entry.put("bizbillid", record.mftInfoId);
			entry.put("bizbillno", record.materialNumber);
			entry.put("bizmaterial", record.masterId);
			entry.put("bizorg", bizOrg);
			entry.put("bizexceinfo", exceInfo);
			entry.put("reserve1", routeNumber);
			resultList.add(entry);
			if (abnormal) {
				errorCount++;
			} else {
				normalCount++;
			}
			// The two counters are checked separately, and the loop ends as soon as one passes the
			// limit. With the default 5000, it stops after the 5001st entry of either kind, and
			// the remaining records are left out.
			if (errorCount > errorLimitCount || normalCount > errorLimitCount) {
				break;
			}
		}

		Map<Object, Object> resultMap = new HashMap<Object, Object>(16);
		if (!resultList.isEmpty()) {
			resultMap.put(TOP_LEVEL_KEY, resultList);
		}

		// records.size() is logged as the total, which may exceed errorCount plus normalCount when
		// the loop ended early.
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80",
				"entrydetailmsg",
				String.format(ResManager.loadKDString("结果汇总：完成物料生产信息工艺路线审核可用性检查，共检查%1$d条，异常%2$s条，正常%3$s条。",
						"MaterialRouteAvailableCheckPlugin_5", MODULE_NAME),
						records.size(), errorCount, normalCount));
		return resultMap;
	}

	@Override
	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		// Always null; this class reports only through getBizQueryBizIdMap.
		return null;
	}

	/**
	 * 分批查询所有物料的工艺路线，按物料聚合返回工艺路线状态信息（优先取可用工艺路线）。
	 */
	private Map<Long, MasterRouteState> queryRouteStateByMaster(Set<Long> masterIds) {
		Map<Long, MasterRouteState> result = new HashMap<Long, MasterRouteState>(masterIds.size());
		if (masterIds.isEmpty()) {
			return result;
		}

		// The set is copied into a list for slicing; 4500 ids, for example, are queried as 2000,
		// 2000 and 500.
		List<Long> idList = new ArrayList<Long>(masterIds);
		for (int start = 0; start < idList.size(); start += ROUTE_QUERY_BATCH_SIZE) {
			List<Long> batch = idList.subList(start,
					Math.min(start + ROUTE_QUERY_BATCH_SIZE, idList.size()));
			// Each batch has its own DataSet, closed by try-with-resources before the next batch.
			// Routes are filtered on their material field directly with the collected master ids,
			// and matid is then used as the grouping key.
			try (DataSet ds = QueryServiceHelper.queryDataSet(
					this.getClass().getName(),
					ENTITY_PDM_ROUTE,
					"material as matid, "
							+ "number as routenumber, "
							+ "status as routestatus, "
							+ "enable as routeenable, "
							+ "createorg as routeorg",
					new QFilter[]{
							new QFilter("material", "in", batch)
					},
					null)) {
				for (Row row : ds) {
					Long masterId = row.getLong("matid");
					if (masterId != null && masterId > 0L) {
						MasterRouteState state = result.computeIfAbsent(masterId,
								k -> new MasterRouteState());
						// 已有可用工艺路线则不再覆盖
						if (state.hasAvailable) {
							// Once a material has an available route, its remaining rows are
							// skipped.
							continue;
						}
						String number = row.getString("routenumber");
						String status = row.getString("routestatus");
						String enable = row.getString("routeenable");
						Long routeOrg = row.getLong("routeorg");
						// Example: rows R1 unaudited, R2 audited and enabled, then R3. R1 is
						// recorded as reference, R2 overwrites it and sets hasAvailable, and R3 is
						// skipped.
						if (ROUTE_STATUS_AUDITED.equals(status)
								&& ROUTE_ENABLE_AVAILABLE.equals(enable)) {
							state.hasAvailable = true;
							state.routeNumber = number;
							state.status = status;
							state.orgId = routeOrg;
						} else if (state.routeNumber == null) {
							// 仅记录最早出现的工艺路线（用于无可用工艺路线时的status和routeNumber/orgId参考）
							state.routeNumber = number;
							state.status = status;
							state.orgId = routeOrg;
						}
					}
				}
			} catch (Exception e) {
				// The error is logged and rethrown, so materials of the failed batch are not
				// reported as having no route.
				log.error("MaterialRouteAvailableCheckPlugin queryRouteStateByMaster error: " + e.getMessage(), e);
				throw e;
			}
		}

		return result;
	}

	private int extractErrorLimitCount(Map<String, Object> paramMap) {
		Object limitObj = paramMap.get("errorlimitcount");
		// Without the parameter the default applies; otherwise the value is taken as given, so 0
		// or a negative limit stops the result loop after one entry.
		return (limitObj == null) ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
	}

	private String truncate(String value) {
		// Example: a 60-character number is cut to 49 characters plus an ellipsis, 50 in all; null
		// and shorter values pass through unchanged.
		if (value != null && value.length() > RESERVE_MAX_LEN) {
			return value.substring(0, RESERVE_MAX_LEN - 1) + "…";
		}
		return value;
	}
}
