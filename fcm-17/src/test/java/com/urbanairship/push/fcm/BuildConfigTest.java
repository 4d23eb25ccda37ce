/*
 * Checks that the generated SDK_VERSION string ends with this module's version, 17.0.1.
 */
package com.urbanairship.push.fcm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildConfigTest {

    @Test
    public void sdkVersionEndsInThisModulesVersion() {
        assertTrue(BuildConfig.SDK_VERSION.endsWith(":17.0.1"));
    }
}
