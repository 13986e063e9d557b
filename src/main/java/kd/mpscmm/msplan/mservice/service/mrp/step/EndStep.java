/*
 * The tail event step of a business-plan run: writes the end status, the error message if there is
 * an error, and the end time into the run log, saves it and logs the outcome.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 尾部事件步骤
 */
public class EndStep extends MSStep {
    private static final Log log = LogFactory.getLog(EndStep.class);

    /** 导致结束的异常，正常完成时为 null */
    private final Exception exception;
    /** 结束状态 */
    private final ExecuteStatus status;

    /**
     * @param ctx 执行环境
     * @param exception 导致结束的异常，可为 null
     * @param status 结束状态
     */
    public EndStep(ExecutionEnv ctx, Exception exception, ExecuteStatus status) {
        super(ctx);
        this.exception = exception;
        this.status = status;
    }

    /**
     * 记录结束状态、错误信息与结束时间
     */
    @Override
    public void execute() {
        DynamicObject runLog = ctx.getRunLog();
        runLog.set("executestatus", status.name());
        runLog.set("errormsg", exception == null ? null : exception.getMessage());
        runLog.set("endtime", new Date());
        ctx.saveRunLog();
        if (exception == null) {
            log.info("MRP run end: ctxId=" + ctx.getCtxId() + ", status=" + status);
        } else {
            log.error("MRP run end: ctxId=" + ctx.getCtxId() + ", status=" + status, exception);
        }
    }
}
