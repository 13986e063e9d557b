/*
 * Runs the steps of a business-plan graph that has a node with several downstream nodes. Each
 * round starts, at the same time, every node whose source nodes have all finished, and waits for
 * them all; a node without a step (one that was skipped) has nothing to run but still counts as
 * finished. A failure is rethrown once the running nodes of its round have ended.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 并行计算步骤
 */
public class ParallelMSStep extends MSStep {

    /** 节点 -> 上游节点 */
    private Map<String, Set<String>> sourceRelations = new HashMap<>();
    /** 节点 -> 步骤（跳过的节点为 null） */
    private Map<String, MSStep> steps = new HashMap<>();

    public ParallelMSStep(ExecutionEnv ctx) {
        super(ctx);
    }

    /**
     * 初始化节点关系与步骤
     * @param targetRelations 节点 -> 下游节点（与上游关系互为反向，执行只需上游关系）
     * @param sourceRelations 节点 -> 上游节点
     * @param steps 节点 -> 步骤
     * @return 本步骤
     */
    public ParallelMSStep initialize(Map<String, Set<String>> targetRelations, Map<String, Set<String>> sourceRelations, Map<String, MSStep> steps) {
        this.sourceRelations = sourceRelations;
        this.steps = steps;
        return this;
    }

    /**
     * 按依赖分轮并行执行各节点
     * @throws Exception 任一节点失败
     */
    @Override
    public void execute() throws Exception {
        Set<String> pending = new HashSet<>(steps.keySet());
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            while (!pending.isEmpty()) {
                List<String> ready = new ArrayList<>();
                for (String id : pending) {
                    if (Collections.disjoint(sourceRelations.getOrDefault(id, Collections.emptySet()), pending)) {
                        ready.add(id);
                    }
                }
                if (ready.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("业务方案存在循环依赖的节点：%1$s", "ParallelMSStep_0", "mpscmm-msplan-mservice"), pending));
                }
                List<Future<?>> running = new ArrayList<>();
                for (String id : ready) {
                    MSStep step = steps.get(id);
                    if (step != null) {
                        running.add(pool.submit(() -> {
                            step.execute();
                            return null;
                        }));
                    }
                }
                Exception failure = null;
                for (Future<?> future : running) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        if (failure == null) {
                            failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                        }
                    }
                }
                if (failure != null) {
                    throw failure;
                }
                pending.removeAll(ready);
            }
        } finally {
            pool.shutdown();
        }
    }
}
