/*
 * Names the kinds of appliance that LiveNxApplianceUtils can report, with OTHER as the fallback.
 */
package com.melritix.lanet.commons.appliance;

/**
 * LiveNX appliance type
 */
public enum LiveNxApplianceType {

    TINYCORE_OVA,

    UBUNTU_APPLIANCE,

    CLOUD_APPLIANCE,

    OTHER
}
