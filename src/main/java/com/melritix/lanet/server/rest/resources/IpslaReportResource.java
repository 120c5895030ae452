/*
 * Describes an IPSLA report for the REST layer. It passes ReportCategory.IPSLA and the shared
 * report settings to AbstractReportResource, and adds three flags: whether the report accepts all
 * devices, all IPSLA types, and dynamic IPSLA types.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collection;
import java.util.List;

public class IpslaReportResource extends AbstractReportResource {

	private final boolean allowAllDevices;
	private final boolean allowAllIpslaTypes;
	private final boolean isDynamicIpslaTypes;

	public IpslaReportResource(String id, String reportBase, String name, String group, ChartType defaultChartType, List<ChartType> supportedChartTypes,
			Collection<? extends QueryParameterType<?>> requiredParameters, DefaultParameterValueContainer defaultValues,
			ParameterOptionsContainer parameterOptionsContainer, boolean allowAllDevices, boolean allowAllIpslaTypes, boolean isDynamicIpslaTypes) {
		// The category is fixed to IPSLA here, so callers can't choose another. The literal false
		// is passed for one of the base class settings regardless of the constructor arguments.
		super(ReportCategory.IPSLA, id, reportBase, name, group, defaultChartType, supportedChartTypes, requiredParameters, false, defaultValues, parameterOptionsContainer);
		this.allowAllDevices = allowAllDevices;
		this.allowAllIpslaTypes = allowAllIpslaTypes;
		this.isDynamicIpslaTypes = isDynamicIpslaTypes;
	}

	@Override
	public Boolean allowsAllDevices() {
		return allowAllDevices;
	}

	/**
	 * Fixed answers: this report never accepts all WAN devices or all interfaces, whatever flags
	 * the constructor received.
	 */
	@Override
	public Boolean allowsAllWanDevices() {
		return false;
	}

	@Override
	public Boolean allowsAllInterfaces() {
		return false;
	}

	public boolean allowAllIpslaTypes() {
		return allowAllIpslaTypes;
	}

	public boolean isDynamicIpslaTypes() {
		return isDynamicIpslaTypes;
	}
}
