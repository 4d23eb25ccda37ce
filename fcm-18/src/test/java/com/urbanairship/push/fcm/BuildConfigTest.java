/*
 * Checks that the generated SDK_VERSION string ends with this module's version, 18.0.0.
 */
package com.urbanairship.push.fcm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildConfigTest {

    @Test
    public void sdkVersionEndsInThisModulesVersion() {
        assertTrue(BuildConfig.SDK_VERSION.endsWith(":18.0.0"));
    }
}
