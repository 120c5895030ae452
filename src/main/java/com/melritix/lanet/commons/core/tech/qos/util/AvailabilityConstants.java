/*
 * Holds the percentage values that stand for fully up and fully down.
 */
package com.melritix.lanet.commons.core.tech.qos.util;

public class AvailabilityConstants {

    private AvailabilityConstants() {

    }

    public static final int UP_PERCENTAGE = 100;
    public static final int DOWN_PERCENTAGE = 0;
}
