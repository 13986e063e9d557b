/*
 * Writes the progress of a resource check into its log record, an msplan_resourcecheck record with
 * the entry entryentity: each call adds one entry row holding the progress and the message, and
 * saves the record. A check id with no record is logged as a warning and nothing is written.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源检查工具
 */
public class ResourceCheckUtils {
	private static final Log log = LogFactory.getLog(ResourceCheckUtils.class);

	/**
	 * 资源检查日志实体
	 */
	private static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";

	private ResourceCheckUtils() {
	}

	/**
	 * 向资源检查日志追加一条分录并保存
	 * @param resourceCheckId 资源检查记录 id
	 * @param progress 进度
	 * @param fieldName 写入消息的分录字段
	 * @param message 消息
	 */
	public static void addSingleEntryRowToLog(Long resourceCheckId, String progress, String fieldName, String message) {
		DynamicObject checkLog = BusinessDataServiceHelper.loadSingle(resourceCheckId, ENTITY_RESOURCECHECK);
		if (checkLog == null) {
			log.warn("ResourceCheckUtils: resource check " + resourceCheckId + " not found, log row dropped: " + message);
			return;
		}
		DynamicObject row = checkLog.getDynamicObjectCollection("entryentity").addNew();
		row.set("progress", progress);
		row.set(fieldName, message);
		SaveServiceHelper.save(new DynamicObject[]{checkLog});
	}
}
