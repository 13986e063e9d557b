/*
 * Stand-in for the host platform: the current user and organization, from the platform data's
 * "context".
 */
package kd.bos.context;

import kd.bos.standin.Platform;

/**
 * 请求上下文（平台替身）。
 */
public class RequestContext {

    private RequestContext() {
    }

    public static RequestContext get() {
        return new RequestContext();
    }

    /** 当前用户 id */
    public long getCurrUserId() {
        return Platform.context("userId");
    }

    /** 当前组织 id */
    public long getOrgId() {
        return Platform.context("orgId");
    }
}
