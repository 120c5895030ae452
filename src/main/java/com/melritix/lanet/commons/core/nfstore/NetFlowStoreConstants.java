/*
 * Shared constants: one day in milliseconds, 86,400,000, and two attribute names for device
 * information.
 */
package com.melritix.lanet.commons.core.nfstore;

public class NetFlowStoreConstants {

    public static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    public static final String DEVICE_INFO_SYSTEM_NAME_ATTR_NAME = "systemName";

    public static final String DEVICE_INFO_ADDRESS_ATTR_NAME = "address";

}
