/*
 * Lists the end states of a business-plan run that EndStep writes into the run log.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

/**
 * 运行结束状态
 */
public enum ExecuteStatus {
    /** 正常完成 */
    FINISHED,
    /** 出错终止 */
    ERROR_STOP
}
