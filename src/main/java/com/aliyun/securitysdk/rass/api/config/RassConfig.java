/*
 * Immutable holder for the three settings that ConfigLoader parses; each field is set once in the
 * constructor and only read afterwards.
 */
package com.aliyun.securitysdk.rass.api.config;

public class RassConfig {

    /**
     * Boxed, so a direct caller may pass null; ConfigLoader passes a parsed value or throws first.
     */
    private final Integer injectMaxRetry;

    private final boolean cleanCacheOnStartup;

    private final boolean useInjectFlagFile;

    public RassConfig(Integer injectMaxRetry, boolean cleanCacheOnStartup, boolean useInjectFlagFile) {
        this.injectMaxRetry = injectMaxRetry;
        this.cleanCacheOnStartup = cleanCacheOnStartup;
        this.useInjectFlagFile = useInjectFlagFile;
    }

    public Integer getInjectMaxRetry() {
        return injectMaxRetry;
    }

    public boolean isCleanCacheOnStartup() {
        return cleanCacheOnStartup;
    }

    public boolean isUseInjectFlagFile() {
        return useInjectFlagFile;
    }
}
