/*
 * Enumerates the two device discovery job kinds, SEED_DEVICE and IP_RANGE, with no data attached.
 */
package com.melritix.lanet.server.rest.parameters;

public enum DeviceDiscoveryJobTypeEnum {
          SEED_DEVICE, IP_RANGE}
