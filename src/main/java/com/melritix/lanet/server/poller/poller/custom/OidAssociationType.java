/*
 * Lists how an OID entry selects devices: every known device, or an explicit serial list.
 */
package com.melritix.lanet.server.poller.poller.custom;

public enum OidAssociationType {
  ALL_DEVICES,
  SPECIFIC_DEVICES
}
