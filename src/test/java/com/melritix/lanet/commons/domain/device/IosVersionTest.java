/*
 * Checks that a short IOS version string like 15.0(1) parses with no new-feature version.
 */
package com.melritix.lanet.commons.domain.device;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class IosVersionTest {

    @Test
    void aShortVersionHasNoFeatureVersion() throws Exception {
        assertNull(IosVersion.parse("15.0(1)").getNewFeatureVersion());
    }
}
