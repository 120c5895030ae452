/*
 * Derives a report's all-devices and all-interfaces flags from its required parameters and
 * validators, and returns them in an immutable EntitySelectionOptions pair. Each flag is null when
 * it does not apply. The interface flag is only computed when the device flag is non-null.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

public class ReportResourceUtils {

    public static EntitySelectionOptions getEntitySelectionOptions(
            Set<QueryParameterType<?>> requiredParameters,
            List<ParameterValidator> validators) {

        ValidationUtils.checkNull(requiredParameters);
        ValidationUtils.checkNull(validators);

        Boolean allowsAllDevices;
        Boolean allowsAllInterfaces;

        if (!requiredParameters.contains(QueryParameterType.DEVICE_SERIAL)) {
            allowsAllDevices = null;
        } else {
            // True exactly when no validator is a SpecificDeviceSerialValidator.
            allowsAllDevices = validators.stream().noneMatch(SpecificDeviceSerialValidator.class::isInstance);
        }

        // Interfaces are not judged when the device flag is null, even if DEVICE_INTERFACE is
        // required. When all devices are allowed, all interfaces are allowed without looking at
        // interface validators.
        if (allowsAllDevices == null || !requiredParameters.contains(QueryParameterType.DEVICE_INTERFACE)) {
            allowsAllInterfaces = null;
        } else if (allowsAllDevices) {
            allowsAllInterfaces = true;
        } else {
            // Every interface validator has to accept all interfaces.

            allowsAllInterfaces = validators.stream()
                    .filter(DeviceInterfaceValidator.class::isInstance)
                    .map(DeviceInterfaceValidator.class::cast)
                    .allMatch(DeviceInterfaceValidator::isAcceptAllInterfaces);
        }

        // Example: with DEVICE_SERIAL and DEVICE_INTERFACE required, one
        // SpecificDeviceSerialValidator and no DeviceInterfaceValidator, devices come out false
        // and interfaces true, since allMatch over no elements is true.
        return new EntitySelectionOptions(allowsAllDevices, allowsAllInterfaces);
    }

    /**
     * Nullable Boolean pair; null means the selection does not apply to the report.
     */
    @Immutable
    public static final class EntitySelectionOptions {
        private final Boolean allowsAllDevices;
        private final Boolean allowsAllInterfaces;

        public EntitySelectionOptions(Boolean allowsAllDevices, Boolean allowsAllInterfaces) {
            this.allowsAllDevices = allowsAllDevices;
            this.allowsAllInterfaces = allowsAllInterfaces;
        }

        public Boolean getAllowsAllDevices() {
            return allowsAllDevices;
        }

        public Boolean getAllowsAllInterfaces() {
            return allowsAllInterfaces;
        }
    }
}
