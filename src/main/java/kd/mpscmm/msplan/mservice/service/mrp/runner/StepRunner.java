/*
 * Runs the steps of one business-plan run in order on the pool thread that ThreadPools gives it.
 * When a step throws, the remaining steps are dropped and the run ends with an EndStep in
 * ERROR_STOP that carries the error.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.EndStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;

/**
 * 步骤执行器
 */
public class StepRunner implements Runnable {
    private static final Log log = LogFactory.getLog(StepRunner.class);

    /** 执行环境 */
    private final ExecutionEnv ctx;
    /** 待执行步骤 */
    private final List<MSStep> stepList;

    public StepRunner(ExecutionEnv ctx, List<MSStep> stepList) {
        this.ctx = ctx;
        this.stepList = stepList;
    }

    /**
     * 顺序执行步骤，出错时以 ERROR_STOP 结束
     */
    @Override
    public void run() {
        try {
            for (MSStep step : stepList) {
                step.execute();
            }
        } catch (Exception e) {
            log.error("MRP step failed: ctxId=" + ctx.getCtxId(), e);
            new EndStep(ctx, e, ExecuteStatus.ERROR_STOP).execute();
        }
    }
}
