/*
 * Tests business-plan runs through ConfigStepMSRunner.run on the sample platform data, with small
 * calculation classes of the tests registered in the algorithm registry: the run itself, finding
 * the plan, the parallel ordering, needrunsteps_tag, and the two ways a run ends in ERROR_STOP.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Platform;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 业务方案运行测试
 */
class ConfigStepMSRunnerTest {

    /** 各测试算法的开始、结束事件 */
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** 测试算法：记录开始与结束 */
    public static class A implements Runnable {
        /**
         * MSStep creates each algorithm through a public constructor taking ExecutionEnv, so each
         * test algorithm needs one even when it ignores the argument.
         */
        public A(ExecutionEnv ctx) {
        }

        @Override
        public void run() {
            // getSimpleName gives the runtime class, so B, C and D record their own names while
            // sharing this code.
            String name = getClass().getSimpleName();
            EVENTS.add("start " + name);
            try {
                // The 100 ms pause keeps each algorithm running long enough for steps in the same
                // parallel round to overlap, as the parallel test checks.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            EVENTS.add("end " + name);
        }
    }

    public static class B extends A {
        /**
         * Constructors are not inherited, and the lookup is by the exact public ExecutionEnv
         * constructor, so each subclass declares its own.
         */
        public B(ExecutionEnv ctx) {
            super(ctx);
        }
    }

    public static class C extends A {
        public C(ExecutionEnv ctx) {
            super(ctx);
        }
    }

    public static class D extends A {
        public D(ExecutionEnv ctx) {
            super(ctx);
        }
    }

    /** 测试算法：运行失败 */
    public static class Failing implements Runnable {
        public Failing(ExecutionEnv ctx) {
        }

        @Override
        public void run() {
            // MSStep calls run directly, so this exception is not wrapped, and its message is what
            // the failure test expects in errormsg.
            throw new IllegalStateException("计算失败");
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        Platform.load("stubs/platform.json");
        // EVENTS is static and shared by all tests, so it is emptied here and between runs inside
        // a test.
        EVENTS.clear();
    }

    @Test
    void runsStepsInDepthFirstOrderAndFinishes() throws Exception {
        // A chain of three nodes: n1 to n2 to n3.
        long planId = plan(nodes(A.class, B.class, C.class), "n1>n2", "n2>n3");
        // run hands back the ctx id while the steps may still be running, so awaitEnd polls the
        // run log until a status appears.
        Long ctxId = new ConfigStepMSRunner(planId, 100000L, "总部", "A", "全量").run("mrp_runlog");
        DynamicObject runLog = awaitEnd(ctxId);
        assertEquals("FINISHED", runLog.getString("executestatus"));
        assertNotNull(runLog.get("starttime"));
        // The organization id given to the runner is written into the run log.
        assertEquals(100000L, runLog.getLong("useorg"));
        assertEquals(Arrays.asList("start A", "end A", "start B", "end B", "start C", "end C"), EVENTS);
        // 两个根节点汇入同一节点：该节点只运行一次，且在两个根之后
        EVENTS.clear();
        // n1 and n2 both lead into n3. The four events of A and B come first, then C exactly once.
        awaitEnd(new ConfigStepMSRunner(plan(nodes(A.class, B.class, C.class), "n1>n3", "n2>n3"), 100000L, "总部", "A", "全量").run("mrp_runlog"));
        assertEquals(Arrays.asList("start C", "end C"), EVENTS.subList(4, EVENTS.size()));
    }

    @Test
    void findsPlanThroughPlanConfigOrThrows() throws Exception {
        // A null plan id makes the runner find the plan through the plan configuration. For org
        // 100001 none is found, and run throws at once instead of logging an error.
        Long ctxId = new ConfigStepMSRunner(null, 100000L, "总部", "B", "B").run("mrp_runlog");
        assertEquals("FINISHED", awaitEnd(ctxId).getString("executestatus"));
        assertThrows(KDBizException.class, () -> new ConfigStepMSRunner(null, 100001L, "华东工厂", "A", "A").run("mrp_runlog"));
    }

    @Test
    void parallelNodeStartsAfterItsSources() throws Exception {
        // A diamond: n1 leads to n2 and n3, and both lead to n4.
        long planId = plan(nodes(A.class, B.class, C.class, D.class), "n1>n2", "n1>n3", "n2>n4", "n3>n4");
        assertEquals("FINISHED", awaitEnd(new ConfigStepMSRunner(planId, 100000L, "总部", "A", "A").run("mrp_runlog")).getString("executestatus"));
        assertTrue(EVENTS.indexOf("end A") < Math.min(EVENTS.indexOf("start B"), EVENTS.indexOf("start C")));
        assertTrue(Math.max(EVENTS.indexOf("end B"), EVENTS.indexOf("end C")) < EVENTS.indexOf("start D"));
        // B and C overlap, because each starts before the other ends.
        assertTrue(EVENTS.indexOf("start C") < EVENTS.indexOf("end B") && EVENTS.indexOf("start B") < EVENTS.indexOf("end C"));
    }

    @Test
    void needRunStepsTagSkipsOnlyFalseSteps() throws Exception {
        long planId = plan(nodes(A.class, B.class, C.class), "n1>n2", "n2>n3");
        // needrunsteps_tag maps an algorithm class name to false to skip that step. A and C still
        // run in order.
        awaitEnd(new ConfigStepMSRunner(planId, 100000L, "总部", "A", "A").run("mrp_runlog", runLog("{\"" + B.class.getName() + "\": false}")));
        assertEquals(Arrays.asList("start A", "end A", "start C", "end C"), EVENTS);
        EVENTS.clear();
        // An empty tag skips nothing: three algorithms give six events.
        awaitEnd(new ConfigStepMSRunner(planId, 100000L, "总部", "A", "A").run("mrp_runlog", runLog("")));
        assertEquals(6, EVENTS.size());
    }

    @Test
    void badConfigurationOrFailingStepEndsInErrorStop() throws Exception {
        // Plan 4 of the sample data ends in ERROR_STOP with a message that mentions 净需求. The run
        // still returns a ctx id, and the error goes into the run log.
        DynamicObject runLog = awaitEnd(new ConfigStepMSRunner(4L, 100000L, "总部", "A", "A").run("mrp_runlog"));
        assertEquals("ERROR_STOP", runLog.getString("executestatus"));
        assertTrue(runLog.getString("errormsg").contains("净需求"));
        long planId = plan(nodes(A.class, Failing.class, C.class), "n1>n2", "n2>n3");
        runLog = awaitEnd(new ConfigStepMSRunner(planId, 100000L, "总部", "A", "A").run("mrp_runlog"));
        assertEquals("ERROR_STOP", runLog.getString("executestatus"));
        assertEquals("计算失败", runLog.getString("errormsg"));
        // The failure stops the run, so C never starts and only A's events remain.
        assertEquals(Arrays.asList("start A", "end A"), EVENTS);
    }

    /** 按节点顺序 n1、n2… 注册算法 */
    private static Map<String, Class<?>> nodes(Class<?>... classes) {
        // Nodes are numbered from n1 in argument order, so n1 is the first class given.
        Map<String, Class<?>> nodes = new HashMap<>();
        for (int i = 0; i < classes.length; i++) {
            nodes.put("n" + (i + 1), classes[i]);
        }
        return nodes;
    }

    /** 保存业务方案，边写作 源>目标，返回方案 id */
    private static long plan(Map<String, Class<?>> nodes, String... edges) {
        StringBuilder xml = new StringBuilder("<root>");
        Map<String, Object> cells = new HashMap<>();
        for (Map.Entry<String, Class<?>> node : nodes.entrySet()) {
            // Each node gets its own saved algorithm record, with the simple class name as name
            // and the full class name as the implementation.
            DynamicObject algo = BusinessDataServiceHelper.newDynamicObject("mrp_algoregister");
            algo.set("name", node.getValue().getSimpleName());
            algo.set("algoimpletcalss", node.getValue().getName());
            SaveServiceHelper.save(new DynamicObject[]{algo});
            xml.append("<mxCell id='").append(node.getKey()).append("' vertex='1'/>");
            // The cell data links a node to its algorithm record by id, written as text.
            cells.put(node.getKey(), Collections.singletonMap("algomodel", String.valueOf(algo.getLong("id"))));
        }
        for (String edge : edges) {
            // An edge "n1>n2" splits into source n1 and target n2.
            String[] ends = edge.split(">");
            xml.append("<mxCell edge='1' source='").append(ends[0]).append("' target='").append(ends[1]).append("'/>");
        }
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mrp_businessplan");
        // The graph goes into xml_tag as mxCell elements, and the node-to-algorithm map goes into
        // cellsdata_tag as JSON.
        plan.set("xml_tag", xml.append("</root>").toString());
        plan.set("cellsdata_tag", JSON.toJSONString(cells));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan.getLong("id");
    }

    /** 保存带 needrunsteps_tag 的运行日志，返回其 id */
    private static Long runLog(String needRunSteps) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("mrp_runlog");
        // This run log is saved before the run, and its id is passed to run so that the run can
        // read the tag.
        runLog.set("needrunsteps_tag", needRunSteps);
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        return runLog.getLong("id");
    }

    private static DynamicObject awaitEnd(Long ctxId) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, which is about ten seconds plus query time, until
        // EndStep has written a status.
        for (int i = 0; i < 200; i++) {
            DynamicObject runLog = QueryServiceHelper.queryOne("mrp_runlog", "executestatus, errormsg, starttime, useorg",
                    new QFilter[]{new QFilter("id", "=", ctxId)});
            if (runLog.getString("executestatus") != null) {
                return runLog;
            }
            Thread.sleep(50);
        }
        // A run that never ends fails here rather than hanging the test.
        throw new AssertionError("run " + ctxId + " did not end");
    }
}
