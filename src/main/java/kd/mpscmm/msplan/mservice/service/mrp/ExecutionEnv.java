/*
 * Holds the environment of one business-plan run around its run log, a record of the log entity
 * that the caller names. initEnvByMaster makes and saves a new run log, loadEnv loads a saved one
 * by id, and the id of the run log is the run's ctx id. The steps write their progress into the
 * run log and save it through saveRunLog.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 算法执行环境，承载一次运行的运行日志
 */
public class ExecutionEnv {

    /** 运行日志 */
    private final DynamicObject runLog;

    private ExecutionEnv(DynamicObject runLog) {
        this.runLog = runLog;
    }

    /**
     * 新建并保存运行日志，返回新的执行环境
     * @param logEntityNumber 运行日志实体标识
     * @return 执行环境
     */
    public static ExecutionEnv initEnvByMaster(String logEntityNumber) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(logEntityNumber);
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        return new ExecutionEnv(runLog);
    }

    /**
     * 加载已保存的运行日志作为执行环境
     * @param logEntityNumber 运行日志实体标识
     * @param ctxId 运行日志 id
     * @return 执行环境
     */
    public static ExecutionEnv loadEnv(String logEntityNumber, Long ctxId) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctxId, logEntityNumber);
        if (runLog == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("运行日志“%1$s”未找到。", "ExecutionEnv_0", "mpscmm-msplan-mservice"), ctxId));
        }
        return new ExecutionEnv(runLog);
    }

    /** 运行日志 */
    public DynamicObject getRunLog() {
        return runLog;
    }

    /** 运行 id，即运行日志 id */
    public Long getCtxId() {
        return runLog.getLong("id");
    }

    /** 保存运行日志 */
    public synchronized void saveRunLog() {
        SaveServiceHelper.save(new DynamicObject[]{runLog});
    }
}
