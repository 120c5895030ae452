/*
 * Defines a serializable QoS query result: inbound, outbound, usage, availability and
 * interface-error lists plus any exception.
 */
package com.melritix.lanet.commons.core.qos;

import java.io.Serializable;
import java.util.List;

public interface QosQueryEvent extends Serializable {
	List<QosQueryData> getInboundData();

	List<QosQueryData> getOutboundData();

	List<QosQueryData> getUsage();

	List<QosQueryData> getDeviceAvailData();

	List<QosInterfaceErrorData> getInterfaceErrorData();

	Exception getException();
}
