/*
 * Checks the licence check when no licence file exists under a temporary shared directory: the
 * result must be a failure that names a missing licence, and converting it to the REST resource
 * must still work, with a maximum device count of zero.
 */
package com.melritix.lanet.server.core.license.jprotection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseState;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.rest.LicenseResourceUtils;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessProtectionSupportTest {

    /** /v1/legacyLicense/status without a licence: the result is a failure that the REST resource still describes. */
    @Test
    void noLicenseFileIsAFailureWithNoFeatures(@TempDir File sharedDir) {
        // Nothing is written before the check, so the licence folder named here does not exist.
        HeadlessProtectionSupport support = new HeadlessProtectionSupport(sharedDir, new File(sharedDir, "license"), false, 0);

        LicenseCheckResult<JProtectionStateProperty> result = support.checkLicenseState("test");

        assertEquals(LicenseState.FAILURE, result.getLicenseState());
        assertTrue(result.getLicenseFailureCauses().contains(LicenseStateFailureCause.LICENSE_MISSING));
        // Converting a failed result must not throw; with no licence the device limit reads as
        // zero.
        LiveActionLicenseResource resource = LicenseResourceUtils.generateLiveActionLicenseResource(result);
        assertEquals(0, resource.getMaxDeviceCount());
    }
}
