/*
 * Checks that the shipped rass.properties supplies the defaults and that system properties
 * override single keys.
 */
package com.aliyun.securitysdk.rass.api.config;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigLoaderTest {

    @Test
    public void loadsShippedDefaultsAndSystemPropertiesWin() {
        RassConfig defaults = ConfigLoader.loadSecurityConfig();
        // Expects the test class path's rass.properties to set a retry of 3 and both flags to
        // true.
        assertEquals(Integer.valueOf(3), defaults.getInjectMaxRetry());
        assertTrue(defaults.isCleanCacheOnStartup());
        assertTrue(defaults.isUseInjectFlagFile());

        // Only two keys are overridden, so the cleanCacheOnStartup check below shows the file
        // value still applying to the third.
        System.setProperty("security.rasp.injectMaxRetry", "5");
        System.setProperty("security.rasp.useInjectFlagFile", "false");
        try {
            RassConfig overridden = ConfigLoader.loadSecurityConfig();
            assertEquals(Integer.valueOf(5), overridden.getInjectMaxRetry());
            assertFalse(overridden.isUseInjectFlagFile());
            assertTrue(overridden.isCleanCacheOnStartup());
        } finally {
            // Cleared in finally so that other tests loading the config see the file defaults
            // again.
            System.clearProperty("security.rasp.injectMaxRetry");
            System.clearProperty("security.rasp.useInjectFlagFile");
        }
    }
}
