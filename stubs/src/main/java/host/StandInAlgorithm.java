/*
 * Stand-in for the host platform: a calculation class of another application, as the algorithm
 * registry names it. It only logs that it ran for the run's ctx id.
 */
package host;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 计算算法替身：记录一次运行。
 */
public class StandInAlgorithm implements Runnable {
    private static final Log log = LogFactory.getLog(StandInAlgorithm.class);

    /** 执行环境 */
    private final ExecutionEnv ctx;

    public StandInAlgorithm(ExecutionEnv ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        log.info("stand-in algorithm ran for ctxId=" + ctx.getCtxId());
    }
}
