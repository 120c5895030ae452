package com.melritix.lanet.commons.core.ip.properties;

import java.io.Serializable;

/**
 * Used to list changes to IP Address properties.
 */
public interface IpAddressPropertyChangeOp extends Serializable {
}
