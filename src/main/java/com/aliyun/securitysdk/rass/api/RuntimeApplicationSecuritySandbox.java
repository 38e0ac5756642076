package com.aliyun.securitysdk.rass.api;

/**
 * A sandbox plug-in that the host finds through ServiceLoader and drives through its life cycle.
 */
public interface RuntimeApplicationSecuritySandbox {

    void initialize();

    void terminate();

    void resume();

    void reload();

    void destroy();

    Status getStatus();

    RaptSecurityContext getRaptSecurityContext();

    enum Status {
        Initializing, Working, Terminated
    }
}
