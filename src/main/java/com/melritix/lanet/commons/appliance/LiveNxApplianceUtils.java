/*
 * Classifies the host as a LiveNxApplianceType by combining OS checks with a test of whether a
 * systemd service is enabled. The service test runs an external command inside a supplier wrapped
 * by FunctionUtils.lazyCache, and isLiveNxAppliance reads it from there, so repeated
 * classification goes through that cache.
 */
package com.melritix.lanet.commons.appliance;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.process.ProcessAccessUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.commons.ova.OvaUtils;

import java.util.function.Supplier;

public class LiveNxApplianceUtils {

    /**
     * Get the type of LiveNX appliance. {@link LiveNxApplianceType#OTHER} for other types of appliances and non-Linux systems.
     */
    public static LiveNxApplianceType getLiveNxAppliance() {
        if (OsUtils.isLinuxOs()) {
            // The OVA check comes before the service check, so an OVA host is reported as
            // TINYCORE_OVA whether or not the service is enabled.
            if (OvaUtils.isInOva()) {
                return LiveNxApplianceType.TINYCORE_OVA;
            }

            if (isLiveNxAppliance()) {
                // Only hosts with the service enabled reach this point: CentOS maps to
                // CLOUD_APPLIANCE, Ubuntu to UBUNTU_APPLIANCE, and any other distribution to
                // OTHER.
                if (OsUtils.isCentOs()) {
                    return LiveNxApplianceType.CLOUD_APPLIANCE;
                }
                else if (OsUtils.isInUbuntuOs()) {
                    return LiveNxApplianceType.UBUNTU_APPLIANCE;
                }
                else {
                    return LiveNxApplianceType.OTHER;
                }
            }
        }

        return LiveNxApplianceType.OTHER;
    }

    private static final Supplier<Boolean> IS_LIVENX_APPLIANCE = FunctionUtils.lazyCache(() -> {
        boolean result;

        try {
            // Any exception from running or reading the command is turned into false, so detection
            // reports OTHER instead of throwing.
            result = ProcessAccessUtils.execAndCapture("systemctl is-enabled livenx-admin.service").contains("enabled");
        }
        catch (Exception ex) {
            result = false;
        }

        return result;
    });

    private static boolean isLiveNxAppliance() {
        return IS_LIVENX_APPLIANCE.get();
    }
}
