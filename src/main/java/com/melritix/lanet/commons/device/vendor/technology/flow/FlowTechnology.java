/*
 * Flow capability that also reports its flow type and a client IPv4 address, which implementations
 * may leave null.
 */
package com.melritix.lanet.commons.device.vendor.technology.flow;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;

public interface FlowTechnology extends Technology {
   FlowType getFlowType();

   Ipv4Address getClientIp();
}
