package com.melritix.lanet.server.poller.poller.custom;

/**
 * How the polled samples of an OID become reported values: as polled, as the difference to the
 * previous sample, or as that difference per unit of device uptime.
 */
public enum OidResultProcessingType {
  NONE,
  DELTA,
  RATE
}
