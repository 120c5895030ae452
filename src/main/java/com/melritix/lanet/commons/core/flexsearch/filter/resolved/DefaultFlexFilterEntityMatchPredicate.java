/*
 * Holds the shared default match test that decides whether a device, and optionally one of its
 * interfaces, belongs to a resolved entity set. The test checks the container's per-device
 * interface map first, then its device serial set. An empty map or set disables that check.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.commons.function.Predicate3;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
final class DefaultFlexFilterEntityMatchPredicate {

    private static final Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> DEFAULT_MATCH_PREDICATE = DefaultFlexFilterEntityMatchPredicate::test;

    private DefaultFlexFilterEntityMatchPredicate() {
    }

    public static Predicate3<ResolvedEntitiesContainer, DeviceSerial, String> getPredicate() {
        return DEFAULT_MATCH_PREDICATE;
    }

    private static boolean test(ResolvedEntitiesContainer resolvedEntitiesContainer, DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(resolvedEntitiesContainer);

        boolean useDeviceMatch = !resolvedEntitiesContainer.getSerials().isEmpty();
        boolean useInterfaceMatch = !resolvedEntitiesContainer.getInterfaces().isEmpty();

        // A null serial never matches, whatever the interface name is.
        if (serial != null) {
            //
            //  First, try checking if the device/interface combination appears in the interfaces - early-out if yes
            //
            if (interfaceName != null && useInterfaceMatch) {
                // Example: with interfaces {S1: {eth0}} and serials {S2}, (S1, eth0) matches here.
                // (S1, eth1) fails here and falls through to the serial check, where it also
                // fails. (S2, null) skips this step and matches on the serial.
                Set<String> interfaces = resolvedEntitiesContainer.getInterfaces().get(serial);
                if (interfaces != null && interfaces.contains(interfaceName)) {
                    return true;
                }
            }

            //
            //  Next, if the device matches the 'serials' property - early-out if yes
            //
            if (useDeviceMatch && resolvedEntitiesContainer.getSerials().contains(serial)) {
                return true;
            }
        }

        return false;
    }


}
