/*
 * Checks, for each material production info row that matches the caller's filter, whether its
 * material has at least one BOM that is both audited and enabled, and returns one result entry per
 * row. getBizQueryBizIdMap loads the production info rows and collects their distinct
 * material master ids. It passes those ids to queryBomStateByMaster, which queries BOMs in batches
 * and folds them into one MasterBomState per material. Each row plus its material's state then
 * becomes a result map. Progress and summary messages go to ResourceCheckUtils under the
 * resourceCheckId parameter, and each call keeps its state only in local collections.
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
 * 物料生产信息 BOM 可用性检查插件。
 *
 * <p >检查物料生产信息（bd_materialmftinfo）的 BOM 可用性：
 * <ul>
 *   <li>有可用BOM（单据状态已审核、使用状态可用）→ 正常</li>
 *   <li>无BOM或BOM均不可用 → 异常</li>
 * </ul>
 *
 * <b>取数策略（分层过滤，批量操作）：</b>
 * <ol>
 *   <li>先查物料生产信息（bd_materialmftinfo），获取物料id和物料编码；</li>
 *   <li>分批查询物料对应的BOM；</li>
 *   <li>按物料汇总BOM状态，组装检查结果。</li>
 * </ol>
 */
public class MaterialBomAvailableCheckPlugin implements IResourceCheckGetDataService, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(MaterialBomAvailableCheckPlugin.class);

	private static final String MODULE_NAME = "mpscmm-msplan-mservice";

	/**
	 * 物料生产信息实体
	 */
	private static final String ENTITY_MATERIALMFTINFO = "bd_materialmftinfo";

	/**
	 * BOM实体
	 */
	private static final String ENTITY_PDM_MFTBOM = "pdm_mftbom";

	/**
	 * BOM单据状态：已审核
	 */
	private static final String BOM_STATUS_AUDITED = "C";

	/**
	 * BOM使用状态：可用
	 */
	private static final String BOM_ENABLE_AVAILABLE = "1";

	/**
	 * Used when the errorlimitcount parameter is absent; it caps how many entries of each kind,
	 * normal or abnormal, are built in the result loop.
	 */
	private static final int DEFAULT_ERROR_LIMIT = 5000;

	/**
	 * Key under which the whole result list is stored in the returned map; the key is added only
	 * when the list is non-empty.
	 */
	private static final Long TOP_LEVEL_KEY = 0L;

	private static final String DATASTATUS_ABNORMAL = "B";

	private static final String DATASTATUS_NORMAL = "A";

	/**
	 * Upper bound for the BOM number written to reserve1; truncate keeps a longer number at
	 * exactly this many characters.
	 */
	private static final int RESERVE_MAX_LEN = 50;

	/**
	 * BOM批量查询分批大小
	 */
	private static final int BOM_QUERY_BATCH_SIZE = 2000;

	/**
	 * 内部类：用于在内存中组装物料生产信息数据。
	 */
	private static class MftInfoRecord {
		Long mftInfoId;
		/**
		 * Always greater than zero, because rows with a non-positive master id are skipped; it is
		 * the join key into the BOM state map.
		 */
		Long masterId;
		String materialNumber;
	}

	/**
	 * 内部类：物料维度BOM状态汇总值。
	 */
	private static class MasterBomState {
		/**
		 * Set once any BOM of the material is audited and enabled; later rows for that material
		 * are then ignored, so bomNumber, status and orgId describe that BOM.
		 */
		boolean hasAvailable;
		String bomNumber;
		/**
		 * Status of the BOM kept as reference; when no BOM is available, it decides between the
		 * not-audited and the not-available message.
		 */
		String status;
		/**
		 * BOM创建组织（用于写回bizorg）
		 */
		Long orgId;
	}

	@Override
	public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
		// A value under errorlimitcount that is not an Integer fails the cast inside
		// extractErrorLimitCount.
		int errorLimitCount = extractErrorLimitCount(paramMap);
		Long resourceId = (Long) paramMap.get("resourceCheckId");

		// ===== 第一步：查物料生产信息 =====
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "10",
				"entrydetailmsg", ResManager.loadKDString("查询目标数据：获取物料生产信息及其物料。",
						"MaterialBomAvailableCheckPlugin_0", MODULE_NAME));

		List<MftInfoRecord> records = new ArrayList<MftInfoRecord>(256);
		Set<Long> masterIds = new HashSet<Long>(256);

		// 应用用户提供的筛选条件
		QFilter paramQFilter = (QFilter) paramMap.get("qfilter");
		List<QFilter> filters = new ArrayList<QFilter>();
		if (paramQFilter != null) {
			filters.add(paramQFilter);
		}

		// With no qfilter parameter the filter array is empty, so every production info row is
		// loaded.
		DynamicObjectCollection mftInfos = QueryServiceHelper.query(ENTITY_MATERIALMFTINFO,
				"id,masterid,masterid.number", filters.toArray(new QFilter[0]));

		for (DynamicObject obj : mftInfos) {
			long masterId = obj.getLong("masterid");
			// A row whose master id is zero or negative cannot be joined to a BOM, so it gets no
			// result entry at all.
			if (masterId <= 0L) {
				continue;
			}
			MftInfoRecord record = new MftInfoRecord();
			record.mftInfoId = obj.getLong("id");
			record.masterId = masterId;
			record.materialNumber = obj.getString("masterid.number");

			records.add(record);
			// The set removes duplicates, so several production info rows of one material cause
			// one BOM lookup but still one result entry each.
			masterIds.add(masterId);
		}

		// 无匹配记录检查
		if (records.isEmpty()) {
			ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80",
					"entrydetailmsg", ResManager.loadKDString("结果汇总：未找到需要检查的物料生产信息。",
							"MaterialBomAvailableCheckPlugin_1", MODULE_NAME));
			// The map returned here is empty rather than null, and no BOM query runs.
			return new HashMap<Object, Object>();
		}

		// ===== 第二步：分批查询所有物料的BOM =====
		Map<Long, MasterBomState> bomByMaster = queryBomStateByMaster(masterIds);

		// The second number counts materials with at least one BOM row of any status, not only
		// materials with an available BOM.
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "50",
				"entrydetailmsg",
				String.format(ResManager.loadKDString("过滤BOM：共%1$d个物料，命中BOM物料%2$d个。",
						"MaterialBomAvailableCheckPlugin_2", MODULE_NAME),
						masterIds.size(), bomByMaster.size()));

		// ===== 第三步：组装结果 =====
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(records.size());
		int errorCount = 0;
		int normalCount = 0;

		for (MftInfoRecord record : records) {
			MasterBomState state = bomByMaster.get(record.masterId);
			boolean abnormal;
			String exceInfo;
			String bomNumber;
			// No state means no BOM row was read for this material; a failed batch query ends the
			// check with its error instead.
			if (state == null) {
				// 完全没有BOM
				abnormal = true;
				exceInfo = ResManager.loadKDString("物料不存在BOM", "MaterialBomAvailableCheckPlugin_3", MODULE_NAME);
				bomNumber = "";
			} else {
				bomNumber = truncate(state.bomNumber);
				if (state.hasAvailable) {
					// 有可用BOM → 正常
					abnormal = false;
					exceInfo = "";
				} else {
					// 有BOM但都不可用（未审核/未启用）→ 异常
					abnormal = true;
					// The reference status comes from the first BOM row read. For example, if that
					// BOM is audited but disabled, the message is "not available" even when a
					// later BOM is unaudited.
					if (!BOM_STATUS_AUDITED.equals(state.status)) {
						exceInfo = ResManager.loadKDString("BOM未审核", "MaterialBomAvailableCheckPlugin_4", MODULE_NAME);
					} else {
						exceInfo = ResManager.loadKDString("BOM不可用", "MaterialBomAvailableCheckPlugin_6", MODULE_NAME);
					}
				}
			}

			// bizorg：BOM创建组织
			Long bizOrg = (state != null) ? state.orgId : null;

			Map<String, Object> entry = new HashMap<String, Object>(16);
			entry.put("datastatus", abnormal ? DATASTATUS_ABNORMAL : DATASTATUS_NORMAL);
			entry.put("bizbillid", record.mftInfoId);
			entry.put("bizbillno", record.materialNumber);
			entry.put("bizmaterial", record.masterId);
			entry.put("bizorg", bizOrg);
			entry.put("bizexceinfo", exceInfo);
			entry.put("reserve1", bomNumber);
			resultList.add(entry);
			if (abnormal) {
				errorCount++;
			} else {
				normalCount++;
			}
			// Each counter is checked on its own, and the loop stops once either exceeds the
			// limit. With the default 5000, the run ends after the 5001st abnormal or 5001st
			// normal entry, and later records are not reported.
			if (errorCount > errorLimitCount || normalCount > errorLimitCount) {
				break;
			}
		}

		Map<Object, Object> resultMap = new HashMap<Object, Object>(16);
		if (!resultList.isEmpty()) {
			resultMap.put(TOP_LEVEL_KEY, resultList);
		}

		// The total printed is records.size(), which can be larger than errorCount plus
		// normalCount when the loop stopped early.
		ResourceCheckUtils.addSingleEntryRowToLog(resourceId, "80",
				"entrydetailmsg",
				String.format(ResManager.loadKDString("结果汇总：完成物料生产信息BOM审核可用性检查，共检查%1$d条，异常%2$s条，正常%3$s条。",
						"MaterialBomAvailableCheckPlugin_5", MODULE_NAME),
						records.size(), errorCount, normalCount));
		return resultMap;
	}

	@Override
	public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
		// Returns null; results are delivered only through getBizQueryBizIdMap.
		return null;
	}

	/**
	 * 分批查询所有物料的BOM，按物料聚合返回BOM状态信息（优先取可用BOM）。
	 */
	private Map<Long, MasterBomState> queryBomStateByMaster(Set<Long> masterIds) {
		Map<Long, MasterBomState> result = new HashMap<Long, MasterBomState>(masterIds.size());
		if (masterIds.isEmpty()) {
			return result;
		}

		// Copies the set into a list so it can be sliced; for example, 4500 ids give batches of
		// 2000, 2000 and 500.
		List<Long> idList = new ArrayList<Long>(masterIds);
		for (int start = 0; start < idList.size(); start += BOM_QUERY_BATCH_SIZE) {
			List<Long> batch = idList.subList(start,
					Math.min(start + BOM_QUERY_BATCH_SIZE, idList.size()));
			// Each batch opens its own DataSet in try-with-resources, so it is closed before the
			// next batch starts; BOMs are matched on their material's master id, the same id
			// collected from production info.
			try (DataSet ds = QueryServiceHelper.queryDataSet(
					this.getClass().getName(),
					ENTITY_PDM_MFTBOM,
					"material.masterid as mastermatid, "
							+ "number as bomnumber, "
							+ "status as bomstatus, "
							+ "enable as bomenable, "
							+ "createorg as bomorg",
					new QFilter[]{
							new QFilter("material.masterid", "in", batch)
					},
					null)) {
				for (Row row : ds) {
					Long masterId = row.getLong("mastermatid");
					if (masterId != null && masterId > 0L) {
						MasterBomState state = result.computeIfAbsent(masterId,
								k -> new MasterBomState());
						// 已有可用BOM则不再覆盖
						if (state.hasAvailable) {
							// A material that already has an available BOM keeps it, and later
							// rows for it are skipped.
							continue;
						}
						String number = row.getString("bomnumber");
						String status = row.getString("bomstatus");
						String enable = row.getString("bomenable");
						Long bomOrg = row.getLong("bomorg");
						// Example: rows read as B1 unaudited, then B2 audited and enabled, then
						// B3. B1 becomes the reference first, B2 replaces it and sets
						// hasAvailable, and B3 is ignored.
						if (BOM_STATUS_AUDITED.equals(status)
								&& BOM_ENABLE_AVAILABLE.equals(enable)) {
							state.hasAvailable = true;
							state.bomNumber = number;
							state.status = status;
							state.orgId = bomOrg;
						} else if (state.bomNumber == null) {
							// 仅记录最早出现的BOM（用于无可用BOM时的status和bomNumber/orgId参考）
							state.bomNumber = number;
							state.status = status;
							state.orgId = bomOrg;
						}
					}
				}
			} catch (Exception e) {
				// A failing batch is logged and rethrown, so its materials are not reported as
				// having no BOM.
				log.error("MaterialBomAvailableCheckPlugin queryBomStateByMaster error: " + e.getMessage(), e);
				throw e;
			}
		}

		return result;
	}

	private int extractErrorLimitCount(Map<String, Object> paramMap) {
		Object limitObj = paramMap.get("errorlimitcount");
		// A missing parameter yields DEFAULT_ERROR_LIMIT; a present value is used as is, so a
		// limit of 0 or below stops the result loop after its first entry.
		return (limitObj == null) ? DEFAULT_ERROR_LIMIT : (Integer) limitObj;
	}

	private String truncate(String value) {
		// Example: a 60-character number becomes its first 49 characters plus an ellipsis, 50 in
		// total; null and shorter values are returned unchanged.
		if (value != null && value.length() > RESERVE_MAX_LEN) {
			return value.substring(0, RESERVE_MAX_LEN - 1) + "…";
		}
		return value;
	}
}
