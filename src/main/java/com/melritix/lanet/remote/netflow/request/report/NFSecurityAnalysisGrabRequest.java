/*
 * Describes a security analysis report request over a set of devices and a time window, bounded by
 * start and end times plus NetFlowEntry markers. The display filter, device parameters and times
 * go to NFReportGrabRequest, which checks them. The paging filters, interface and direction types,
 * technology definition, display type, search string and DNS-wait flag are stored here without
 * checks. All fields are final and are only read back through getters.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.HashSet;
import java.util.Set;

public class NFSecurityAnalysisGrabRequest extends NFReportGrabRequest {

	private final Set<DeviceSerial> deviceSerials;
	private final ResolvedNFDisplayFilter[] pagingFilters;
	private final String interfaceType;
	private final String directionType;
	private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
	private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
	private final NetFlowEntry startMarker;
	private final NetFlowEntry endMarker;
	private final String flexSearchString;
	private final boolean shouldWaitForDnsResolution;

	public NFSecurityAnalysisGrabRequest(final Object source, final NFCommands type,
			final DeviceInfoRequestParameters deviceInfoRequestParameters, final Set<DeviceSerial> deviceSerials,
			final long startTime, final NetFlowEntry startMarker, final long endTime, final NetFlowEntry endMarker,
			final NFDisplayFilter userFilter, final ResolvedNFDisplayFilter[]  pagingFilters,
			final String interfaceType, final String directionType,
			final FlowTechnologyTypeDefinition flowTechType, final NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
			final String flexSearchString, final boolean shouldWaitForDnsResolution) {

		// Runs the base-class checks on the filter, parameters and times before anything else is
		// stored.
		super(source, type, userFilter, deviceInfoRequestParameters, startTime, endTime);
		// Copies into a new HashSet, so duplicates collapse and later changes to the caller's set
		// do not show here. A null set makes the HashSet constructor throw NullPointerException.
		this.deviceSerials = new HashSet<DeviceSerial>(deviceSerials);
		// The array is kept by reference, so getResolvedPagingFilters hands back this same array.
		this.pagingFilters = pagingFilters;
		this.interfaceType = interfaceType;
		this.directionType = directionType;
		flowTechnologyTypeDefinition =flowTechType;
		this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
		this.startMarker = startMarker;
		this.endMarker = endMarker;
		this.flexSearchString = flexSearchString;
		this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;

	}

	/**
	 * Returns the internal set itself, so changes made through it alter this request.
	 */
	public Set<DeviceSerial> getDeviceSerials() {
		return deviceSerials;
	}

	/**
	 * Read through the device parameters object rather than from a field of this class.
	 */
	public String getDeviceSystemName() {
		return getDeviceInfoRequestParameters().getDeviceSystemName();
	}


	public ResolvedNFDisplayFilter[] getResolvedPagingFilters() {
		return pagingFilters;
	}

	public String getFlexSearchString() {
		return flexSearchString;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public String getDirectionType() {
		return directionType;
	}

	public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
		return flowTechnologyTypeDefinition;
	}

	public NFTopAnalysisDisplayType getNFTopAnalysisDisplayType() {
		return nfTopAnalysisDisplayType;
	}

	public NetFlowEntry getStartMarker() {
		return startMarker;
	}

	public NetFlowEntry getEndMarker() {
		return endMarker;
	}

	public boolean shouldWaitForDnsResolution() {
		return shouldWaitForDnsResolution;
	}

}
