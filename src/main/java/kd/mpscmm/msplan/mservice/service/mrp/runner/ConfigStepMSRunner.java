/*
 * Builds the ordered list of calculation steps for one business plan and starts them in the
 * background. run loads the plan's graph XML and cell data, finding the plan through the planning
 * organization and run mode when no id is given, then turns each graph node into an MSStep through
 * the algorithm registry, dropping steps marked disabled in the run log's needrunsteps_tag. A node
 * with several downstream edges makes the whole plan one ParallelMSStep; otherwise nodes are laid
 * out depth-first from the roots. The list always starts with a StartStep and ends with one
 * EndStep reporting either success or the assembly error.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import com.alibaba.fastjson.JSON;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.EndStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.ParallelMSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.StartStep;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigStepMSRunner {
    private static final Log log = LogFactory.getLog(ConfigStepMSRunner.class);

    /**
     * May be null on construction; getBizPlan then looks it up and stores it here, so it is only
     * known after run has loaded the plan.
     */
    private Long bizPlanId;
    private Long planOrgId;
    private String runMode;
    private String planOrgName;
    private String runModeName;

    /** 标志：是否使用本地查询 */
    private boolean lookupLocal;

    /** 缓存 needrunsteps_tag 的解析结果 */
    private Map<String, Boolean> needRunStepsCache;

    /**
     * Leaves lookupLocal false, so every MSStep this runner builds receives false.
     */
    public ConfigStepMSRunner(Long bizPlanId,Long planOrgId, String planOrgName,String runMode, String runModeName) {
        this.bizPlanId = bizPlanId;
        this.planOrgId = planOrgId;
        this.planOrgName = planOrgName;
        this.runMode = runMode;
        this.runModeName = runModeName;
    }

    public ConfigStepMSRunner(Long bizPlanId, Long planOrgId, String planOrgName,String runMode, String runModeName, boolean lookupLocal) {
        this.bizPlanId = bizPlanId;
        this.planOrgId = planOrgId;
        this.planOrgName = planOrgName;
        this.runMode = runMode;
        this.runModeName = runModeName;
        this.lookupLocal = lookupLocal;
    }

    /**
     * Returns as soon as the task is queued: the id comes from the environment while the steps
     * still run on a pool thread. A null ctxId creates a new environment for logEntityNumber,
     * otherwise the saved one is loaded.
     */
    public Long run(String logEntityNumber,Long ctxId) {
        // Must run before the task name below reads bizPlanId, since this call may fill it in.
        DynamicObject bizPlan = getBizPlan();
        if (bizPlan==null) {
            throw new KDBizException(String.format(ResManager.loadKDString("计划组织“%1$s”->计算方案配置->“%2$s”业务方案配置未找到。", "ConfigStepMSRunner_1", "mpscmm-msplan-mservice"), planOrgName,runModeName));
        }

        ExecutionEnv ctx;
        // 初始化算法执行计划环境
        if (ctxId == null) {
            ctx = ExecutionEnv.initEnvByMaster(logEntityNumber);
        } else {
            ctx = ExecutionEnv.loadEnv(logEntityNumber, ctxId);
        }

        // 为运行日志设置创建组织
        this.runlogBaseDataAddnewHandler(ctx.getRunLog());

        // StartStep goes in first and initStepByConfig then appends the middle steps and exactly
        // one EndStep, so the list handed to StepRunner is never empty.
        List<MSStep> stepList = new ArrayList<>();
        // 首部事件步骤
        stepList.add(new StartStep(ctx));
        // 中间步骤及尾部事件步骤
        initStepByConfig(bizPlan, stepList, ctx);
        // 异步执行全部步骤
        ThreadPools.executeOnceIncludeRequestContext("MRPMainRunner-lognum-" + bizPlanId, new StepRunner(ctx, stepList));
        return ctx.getCtxId();
    }

    /**
     * Sets the run log's creating organization to the planning organization and lets the base-data
     * helper apply its new-record handling; any failure is only logged, so run carries on.
     */
    private void runlogBaseDataAddnewHandler(DynamicObject runLog){
        if (runLog==null){
            return;
        }
        try {
            runLog.set("createorg",this.planOrgId);
            BaseDataServiceHelper.baseDataAddnewHandler(new DynamicObject[]{runLog});
        }catch (Exception ex){
            log.error(ex);
        }
    }


    /**
     * Always starts a fresh environment.
     */
    public Long run(String logEntityNumber) {
        return run(logEntityNumber,null);
    }

    /**
     * 获取业务方案配置
     * @return 业务方案配置，未找到时为 null
     */
    private DynamicObject getBizPlan() {
        // Both branches read only xml_tag and cellsdata_tag, the two columns initStepByConfig
        // needs.
        if(this.bizPlanId!=null){
            return QueryServiceHelper.queryOne("mrp_businessplan",
                    "xml_tag, cellsdata_tag", new QFilter[]{new QFilter("id","=",this.bizPlanId)});
        }else{
            //通过计划组织和运行模式获取业务方案id
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            QFilter qFilterEnable = new QFilter("enable", "=", "1");
            QFilter qFilterOrg = new QFilter("createorg", "=", this.planOrgId);
            QFilter qFilter = new QFilter("entryentity.runtype","=",this.runMode);
            // The plan config must be in status C, enabled and created by this planning
            // organization, with an entry whose run type equals runMode; a null result means no
            // plan is found.
            DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig",
                    "entryentity.bizplan bizplan", new QFilter[]{qFilter,qFilterEnable,qFilterOrg, qFilterStatus});
            if(calPlan!=null){
                // Stores the found id so later uses of bizPlanId, such as the task name in run,
                // see it.
                this.bizPlanId = calPlan.getLong("bizplan");
                return QueryServiceHelper.queryOne("mrp_businessplan",
                        "xml_tag, cellsdata_tag", new QFilter[]{new QFilter("id","=",this.bizPlanId)});
            }
        }
        return null;
    }

    /**
     * 根据计划方案配置初步组装执行步骤
     * @param bizPlan 业务方案配置
     * @param stepList 中间步骤
     * @param ctx 执行环境
     */
    protected void initStepByConfig(DynamicObject bizPlan, List<MSStep> stepList, ExecutionEnv ctx) {
        // Any exception in parsing or step building lands in the catch below, so a bad
        // configuration ends the run with an error step instead of throwing out of run.
        try {
            String xmlStr = bizPlan.getString("xml_tag");
            String cellsdata = bizPlan.getString("cellsdata_tag");
            // cellsdata_tag is a JSON object keyed by cell id, and each value is the map
            // getIMRPStep reads.
            Map<?,?> cellsDataMap = (Map<?, ?>) JSON.parse(cellsdata);
            // 禁止 DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(xmlStr));
            Element root = document.getRootElement();
            // 获取xml模型根元素下的子元素
            List<Element> mxCellElements = root.elements();
            // targetRelations maps a source id to its downstream ids and sourceRelations the
            // reverse; both go to ParallelMSStep together with steps, which is keyed by node id.
            Map<String, Set<String>> targetRelations = new HashMap<>();
            Map<String, Set<String>> sourceRelations = new HashMap<>();
            Map<String, MSStep> steps = new HashMap<>();
            boolean isParallel = false;
            for (Element cell : mxCellElements) {
                String vertex = cell.attributeValue("vertex");
                // 若为节点
                if ("1".equals(vertex)) {
                    // A node that getIMRPStep skips is still stored here, with null as its step.
                    String id = cell.attributeValue("id");
                    MSStep step = getIMRPStep(cellsDataMap, id, ctx);
                    steps.put(id, step);
                } else {
                    String edge = cell.attributeValue("edge");
                    // 若为边
                    if ("1".equalsIgnoreCase(edge)) {
                        String sourceId = cell.attributeValue("source");
                        String targetId = cell.attributeValue("target");
                        // getOrDefault followed by put keeps one set per id across many edges, and
                        // a repeated edge adds nothing because sets ignore duplicates.
                        Set<String> targets = targetRelations.getOrDefault(sourceId, new HashSet<>());
                        targets.add(targetId);
                        targetRelations.put(sourceId, targets);
                        Set<String> sources = sourceRelations.getOrDefault(targetId, new HashSet<>());
                        sources.add(sourceId);
                        sourceRelations.put(targetId, sources);
                        // 是否为并发算法，判断条件：其中一个节点存在多个下游节点
                        if (!isParallel) {
                            // Once true it stays true: with edges A to B and A to C, the set for A
                            // reaches size 2 on the second edge.
                            isParallel = targets.size() > 1;
                        }
                    }
                }
            }
            // The sequential branch reads the cells again from scratch, so the steps built in the
            // loop above are used only in parallel mode.
            if (isParallel) {
                stepList.add(new ParallelMSStep(ctx).initialize(targetRelations, sourceRelations, steps));
            } else {
                setSteps(stepList, mxCellElements, cellsDataMap, ctx);
            }
            // 尾部事件步骤
            stepList.add(new EndStep(ctx, null, ExecuteStatus.FINISHED));
        } catch (Exception e) {
            // 清空已组装的步骤
            stepList.clear();
            // The clear above also removed StartStep, so the list now holds only this error step
            // carrying the exception.
            stepList.add(new EndStep(ctx, e, ExecuteStatus.ERROR_STOP));
        }
    }

    /**
     * Finds the roots for a sequential run: every node starts in root and each edge target is
     * removed, leaving only nodes with no incoming edge. With edges A to B and B to C, root ends
     * as {A}.
     */
    private void setSteps(List<MSStep> stepList, List<Element> mxCellElements, Map<?, ?> cellsDataMap, ExecutionEnv ctx) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Map<String,Set<String>> setMap = new HashMap<>();
        Set<String> root = new HashSet<>();
        setMap.put("-1", root);
        for (Element cell:mxCellElements){
            String vertex = cell.attributeValue("vertex");
            String id = cell.attributeValue("id");
            // 若为节点
            if ("1".equals(vertex)) {
                root.add(id);
            }
        }
        for (Element cell:mxCellElements){
            String edge = cell.attributeValue("edge");
            String sourceId = cell.attributeValue("source");
            String targetId = cell.attributeValue("target");
            if ("1".equalsIgnoreCase(edge)){
                Set<String> target = setMap.getOrDefault(sourceId, new HashSet<>());
                target.add(targetId);
                setMap.put(sourceId, target);
                root.remove(targetId);
            }
        }
        // Hands the roots and the adjacency map to the depth-first walk that appends the steps.
        dfsSetStep(stepList,root,setMap, cellsDataMap, ctx, new HashMap<>());
    }

    /**
     * Appends each id's step and then recurses into its targets before the next sibling, a
     * pre-order walk: for A to B and B to C the list gets A, B, C. A skipped node adds nothing,
     * but its descendants are still visited. A node reached again, such as C with edges A to C
     * and B to C, moves its step, built on the first visit, to the end, so it runs once and after
     * all of its sources.
     */
    private void dfsSetStep(List<MSStep> stepList,Set<String> root,Map<String,Set<String>> setMap,Map<?, ?> cellsDataMap, ExecutionEnv ctx, Map<String, MSStep> added) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Leaf ids have no entry in setMap, so the null set ends that branch.
        if(root==null) return;
        for (String sourceId:root){
            MSStep step = added.computeIfAbsent(sourceId, id -> getIMRPStep(cellsDataMap, id, ctx));
            if (step!=null) {
                stepList.remove(step);
                stepList.add(step);
            }
            Set<String> next = setMap.get(sourceId);
            dfsSetStep(stepList,next,setMap,cellsDataMap,ctx,added);
        }

    }

    /**
     * Returns null when the cell has no data, the algorithm record is missing or the step is
     * disabled; the sequential walk drops these nulls.
     */
    private MSStep getIMRPStep(Map<?, ?> cellsDataMap, String sourceId, ExecutionEnv ctx) {
        Map<?,?> data = (Map<?,?>) cellsDataMap.get(sourceId);
        if (data == null) {
            // 无效数据，跳过
            return null;
        }
        // algomodel must hold a numeric id string; a missing or non-numeric value makes
        // Long.parseLong throw, and initStepByConfig turns that into an error end step.
        String algoModuleId = (String) data.get("algomodel");
        String selectName = (String) data.get("selectname");
        // 根据算法模块id，获取计算包类名
        DynamicObject algoModule = QueryServiceHelper.queryOne("mrp_algoregister", "algoimpletcalss,name, appid",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(algoModuleId))});
        if(algoModule == null){
            // 算法注册记录未找到，跳过该计算步骤
            log.warn(String.format(ResManager.loadKDString("算法注册记录未找到，algomodel ID: %1$s，sourceId: %2$s，跳过该计算步骤。", "ConfigStepMSRunner_2", "mpscmm-msplan-mservice"), algoModuleId, sourceId));
            return null;
        }
        // This class name is the key for the needrunsteps_tag lookup and is also what MSStep
        // receives.
        String implClassName = algoModule.getString("algoimpletcalss");
        // 检查该步骤是否应该执行
        if (!isStepEnabled(implClassName, ctx)) {
            log.info("MRP step filter: skip disabled step " + implClassName);
            return null;
        }
        // 优先使用业务方案配置的名称
        if(StringUtils.isEmpty(selectName)){
            selectName = algoModule.getString("name");
        }
        String appId = algoModule.getString("appid");
        // lookupLocal comes from whichever constructor built this runner.
        return new MSStep(ctx,implClassName,selectName,appId,lookupLocal);
    }

    // ============================================================
    // needrunsteps_tag 过滤
    // ============================================================

    /**
     * 检查指定步骤是否应该执行
     * 如果 needrunsteps_tag 为空或解析失败，默认全部执行
     */
    private boolean isStepEnabled(String implClassName, ExecutionEnv ctx) {
        // A step without a class name cannot be matched against the tag, so it runs.
        if (StringUtils.isEmpty(implClassName)) {
            return true;
        }
        Map<String, Boolean> stepsMap = getNeedRunStepsMap(ctx);
        // 无配置或为空 Map 时，默认执行所有步骤
        if (stepsMap == null || stepsMap.isEmpty()) {
            return true;
        }
        // Only an explicit false disables a step: with {"x.Step": false}, x.Step is skipped and
        // every other class runs.
        Boolean enabled = stepsMap.get(implClassName);
        // 步骤未在 needrunsteps_tag 中声明则默认执行
        return enabled == null || enabled;
    }

    /**
     * 获取 needrunsteps_tag 解析结果（带缓存）
     * 格式：{"实现类名": true/false}
     */
    private Map<String, Boolean> getNeedRunStepsMap(ExecutionEnv ctx) {
        // Built once per runner on first use, so later calls return the same map even with a
        // different ctx.
        if (needRunStepsCache != null) {
            return needRunStepsCache;
        }
        // Set before any lookup so every early return, and any failure, leaves an empty map
        // cached, which isStepEnabled reads as run everything.
        needRunStepsCache = new HashMap<>(0);
        try {
            DynamicObject runLog = ctx.getRunLog();
            if (runLog == null) {
                return needRunStepsCache;
            }
            // 检查运行日志实体是否含有 needrunsteps_tag 字段（避免字段不存在时报异常）
            if (runLog.getDynamicObjectType().getProperty("needrunsteps_tag") == null) {
                return needRunStepsCache;
            }
            String tag = runLog.getString("needrunsteps_tag");
            if (StringUtils.isEmpty(tag)) {
                return needRunStepsCache;
            }
            // The tag must be a JSON object; any other shape fails this cast and is handled by the
            // catch.
            Map<?, ?> raw = (Map<?, ?>) JSON.parse(tag);
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // 跳过以下划线开头的键
                if (key.startsWith("_")) {
                    continue;
                }
                // Only a real JSON true enables a step: a string "true" or the number 1 is stored
                // as false and so disables it.
                needRunStepsCache.put(key, Boolean.TRUE.equals(entry.getValue()));
            }
        } catch (Exception e) {
            // Entries added before the failure stay in the cache and still apply.
            log.warn("解析 needrunsteps_tag 失败，默认执行全部步骤", e);
        }
        return needRunStepsCache;
    }
}
