/*
 * Stand-in for the host platform: the host example. It loads the platform data file named first,
 * makes one call of the project's code as the platform would, and prints what comes back.
 *
 *   Host <data.json> resolveEntity <name>
 *   Host <data.json> resolveFields <entity> <field> [<field>...]
 *   Host <data.json> describeEntityFields <entity>
 *   Host <data.json> executeQueryFromJson '<StructuredQuery JSON>'
 *   Host <data.json> runPlan <logEntity> <bizPlanId|-> <planOrgId> <runMode> [<ctxId>]
 *   Host <data.json> checkBom|checkRoute <resourceCheckId> [<property> <cp> <value>] [<errorlimitcount>]
 *   Host <data.json> upgradeAlgoregister|upgradeScheduleplan <dbKey>
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Platform;
import kd.mpscmm.msplan.mservice.nlquery.NaturalLanguageQueryService;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;
import kd.mpscmm.msplan.mservice.service.mrp.runner.ConfigStepMSRunner;
import kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin.MaterialBomAvailableCheckPlugin;
import kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin.MaterialRouteAvailableCheckPlugin;
import kd.mpscmm.msplan.mservice.service.upgrade.OrderPoolAlgoregisterUpgradeService;
import kd.mpscmm.msplan.mservice.service.upgrade.OrderPoolScheduleplanUpgradeService;

/**
 * 宿主示例（平台替身）：加载平台数据并调用一次项目代码。
 */
public class Host {

    public static void main(String[] args) throws Exception {
        Platform.load(args[0]);
        String command = args[1];
        switch (command) {
            case "resolveEntity":
                System.out.println(new NaturalLanguageQueryService().resolveEntity(args[2]));
                break;
            case "resolveFields":
                System.out.println(new NaturalLanguageQueryService().resolveFields(args[2], Arrays.asList(args).subList(3, args.length)));
                break;
            case "describeEntityFields":
                System.out.println(new NaturalLanguageQueryService().describeEntityFields(args[2]));
                break;
            case "executeQueryFromJson":
                System.out.println(new NaturalLanguageQueryService().executeQueryFromJson(args[2]));
                break;
            case "runPlan":
                Long bizPlanId = "-".equals(args[3]) ? null : Long.valueOf(args[3]);
                ConfigStepMSRunner runner = new ConfigStepMSRunner(bizPlanId, Long.valueOf(args[4]), args[4], args[5], args[5]);
                System.out.println(runner.run(args[2], args.length > 6 ? Long.valueOf(args[6]) : null));
                break;
            case "checkBom":
            case "checkRoute":
                check(command, args);
                break;
            case "upgradeAlgoregister":
            case "upgradeScheduleplan":
                IUpgradeService service = "upgradeAlgoregister".equals(command)
                        ? new OrderPoolAlgoregisterUpgradeService() : new OrderPoolScheduleplanUpgradeService();
                UpgradeResult result = service.afterExecuteSqlWithResult(null, null, args[2], null);
                System.out.println("success=" + result.isSuccess() + ", log=" + result.getLog());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static void check(String command, String[] args) {
        IResourceCheckGetDataService plugin = "checkBom".equals(command)
                ? new MaterialBomAvailableCheckPlugin() : new MaterialRouteAvailableCheckPlugin();
        Long checkId = Long.valueOf(args[2]);
        Map<String, Object> params = new HashMap<>();
        params.put("resourceCheckId", checkId);
        int next = 3;
        if (args.length >= 6) {
            params.put("qfilter", new QFilter(args[3], args[4], args[5]));
            next = 6;
        }
        if (args.length > next) {
            params.put("errorlimitcount", Integer.valueOf(args[next]));
        }
        System.out.println(JSON.toJSONString(plugin.getBizQueryBizIdMap(params), SerializerFeature.WriteNonStringKeyAsString));
        for (DynamicObject row : QueryServiceHelper.query("msplan_resourcecheck",
                "entryentity.progress progress, entryentity.entrydetailmsg message", new QFilter[]{new QFilter("id", "=", checkId)})) {
            System.out.println(row.get("progress") + " " + row.get("message"));
        }
    }
}
