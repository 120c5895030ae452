package com.melritix.lanet.commons.domain;

/**
 * Two constants, NONE and COLLECTOR, with no fields or methods of their own.
 */
public enum NetflowPollingType
{
  NONE, COLLECTOR
}
