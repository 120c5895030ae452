/*
 * Mutable holder for the lists of bandwidth, drops and error rows produced by an interface query.
 * Each list starts empty rather than null, setters store the list reference they are given, and
 * getters return that same reference, so caller and holder share one list.
 * DeviceInterfaceQueryProcessor fills only the bandwidth and drops lists, leaving the error list
 * empty.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;

import java.util.ArrayList;
import java.util.List;

public class DeviceInterfaceQueryResultsDto {

	/**
	 * Non-null until a setter is passed null.
	 */
	private List<QosInterfaceBandwidthData> interfaceBandwidthData = new ArrayList<>();
	private List<QosInterfaceDropsData> interfaceDropsData = new ArrayList<>();
	private List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<>();

	/**
	 * @return the interfaceBandwidthData
	 */
	public List<QosInterfaceBandwidthData> getInterfaceBandwidthData() {
		return interfaceBandwidthData;
	}

	/**
	 * @param interfaceBandwidthData
	 *            the interfaceBandwidthData to set
	 */
	public void setInterfaceBandwidthData(
			List<QosInterfaceBandwidthData> interfaceBandwidthData) {
		// Stores the caller's list without copying; later changes by the caller show through the
		// getter.
		this.interfaceBandwidthData = interfaceBandwidthData;
	}

	/**
	 * @return the interfaceDropsData
	 */
	public List<QosInterfaceDropsData> getInterfaceDropsData() {
		return interfaceDropsData;
	}

	/**
	 * @param interfaceDropsData
	 *            the interfaceDropsData to set
	 */
	public void setInterfaceDropsData(
			List<QosInterfaceDropsData> interfaceDropsData) {
		this.interfaceDropsData = interfaceDropsData;
	}

	/**
	 * @return the interfaceErrorData
	 */
	public List<QosInterfaceErrorData> getInterfaceErrorData() {
		return interfaceErrorData;
	}

	/**
	 * @param interfaceErrorData the interfaceErrorData to set
	 */
	public void setInterfaceErrorData(
			List<QosInterfaceErrorData> interfaceErrorData) {
		// Stores the given list by reference, like the other setters.
		this.interfaceErrorData = interfaceErrorData;
	}

}
