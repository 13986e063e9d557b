/*
 * The head event step of a business-plan run: writes the start time into the run log and saves
 * it.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 首部事件步骤
 */
public class StartStep extends MSStep {
    private static final Log log = LogFactory.getLog(StartStep.class);

    public StartStep(ExecutionEnv ctx) {
        super(ctx);
    }

    /**
     * 记录开始时间
     */
    @Override
    public void execute() {
        ctx.getRunLog().set("starttime", new Date());
        ctx.saveRunLog();
        log.info("MRP run start: ctxId=" + ctx.getCtxId());
    }
}
