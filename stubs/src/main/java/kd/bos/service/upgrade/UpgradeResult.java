/*
 * Stand-in for the host platform: the outcome of an upgrade step.
 */
package kd.bos.service.upgrade;

/**
 * 升级结果（平台替身）。
 */
public class UpgradeResult {

    /** 是否成功 */
    private final boolean success;
    /** 日志 */
    private final String log;

    public UpgradeResult(boolean success, String log) {
        this.success = success;
        this.log = log;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLog() {
        return log;
    }
}
