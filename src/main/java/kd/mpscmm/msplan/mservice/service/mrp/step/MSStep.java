/*
 * One calculation step of a business-plan run. Executing it loads the algorithm class named in
 * the algorithm registry, creates it through its public constructor that takes the ExecutionEnv
 * and runs it, logging the start and the end with the step's description. appId and lookupLocal
 * tell the platform which application holds the class and whether to look it up locally; every
 * class here is on the local class path, so they are only logged. The event steps and the
 * parallel step extend this class and replace execute.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 计算步骤
 */
public class MSStep {
    private static final Log log = LogFactory.getLog(MSStep.class);

    /** 执行环境 */
    protected final ExecutionEnv ctx;
    /** 算法实现类名 */
    private String implClassName;
    /** 步骤描述 */
    private String stepDesc;
    /** 算法所在应用 */
    private String appId;
    /** 是否本地查找实现类 */
    private boolean lookupLocal;

    /**
     * 事件步骤与并行步骤使用的构造
     * @param ctx 执行环境
     */
    protected MSStep(ExecutionEnv ctx) {
        this.ctx = ctx;
    }

    /**
     * @param ctx 执行环境
     * @param implClassName 算法实现类名
     * @param stepDesc 步骤描述
     * @param appId 算法所在应用
     * @param lookupLocal 是否本地查找实现类
     */
    public MSStep(ExecutionEnv ctx, String implClassName, String stepDesc, String appId, boolean lookupLocal) {
        this.ctx = ctx;
        this.implClassName = implClassName;
        this.stepDesc = stepDesc;
        this.appId = appId;
        this.lookupLocal = lookupLocal;
    }

    /**
     * 执行步骤：实例化算法实现类并运行
     * @throws Exception 类加载、实例化或算法运行失败
     */
    public void execute() throws Exception {
        log.info("MSStep start: " + stepDesc + ", ctxId=" + ctx.getCtxId() + ", class=" + implClassName
                + ", appId=" + appId + ", lookupLocal=" + lookupLocal);
        Runnable algorithm = (Runnable) Class.forName(implClassName).getConstructor(ExecutionEnv.class).newInstance(ctx);
        algorithm.run();
        log.info("MSStep end: " + stepDesc + ", ctxId=" + ctx.getCtxId());
    }
}
