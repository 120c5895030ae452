/*
 * Names the state values that can be read for a license and records the Java type each value
 * takes: Integer counts of remaining days or uses, Boolean flags, String or Date license details,
 * a deactivation record, and the EULA. getValueClass exposes that type so callers can check or
 * cast a value read for a given property.
 */
package com.melritix.lanet.commons.core.license.jprotection;

import com.melritix.lanet.commons.core.license.Eula;

import java.util.Date;

public enum JProtectionStateProperty {
    REMAINING_DAYS(Integer.class),
    REMAINING_USES(Integer.class),
    REMAINING_ACTIVATION_DAYS(Integer.class),
    REMAINING_MAINTENANCE_DAYS(Integer.class),

    LICENSE_WRITE_ACCESS(Boolean.class),
    INTEGRITY_FAILURE(Boolean.class),
    NO_MAC_ADDRESS(Boolean.class),
    INVALID_STATE_NOT_VERSION_COMPATIBLE(Boolean.class),
    CAN_DEACTIVATE(Boolean.class),
    LICENSE_START_DATE_IN_FUTURE(Boolean.class),

    LICENSE_NUMBER(String.class),
    LICENSE_ISSUE_DATE(Date.class),
    LICENSE_PRODUCT(String.class),

    EMBEDDED_LICENSE_MAJOR_VERSION(String.class),
    EMBEDDED_LICENSE_MINOR_VERSION(String.class),

    LICENSE_EXPIRATION_DATE(Date.class),
    LICENSE_HARD_EXPIRATION(Boolean.class),
    LICENSE_MAINTENANCE_EXPIRATION_DATE(Date.class),
    LICENSE_MAINTENANCE_EXPIRED(Boolean.class),
    LICENSE_PREVIOUSLY_DEACTIVATED(LicenseDeactivationReactivationInfo.class),

    LICENSE_EULA(Eula.class);

    private final Class<?> valueClass;

    private JProtectionStateProperty(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }
}
