/*
 * Holds the report elements of a performance monitor report in two lists, one per report version,
 * each typed with a different ReportElement class; both start empty and nothing in this class
 * fills them.
 */
package com.melritix.lanet.commons.core.msi;

import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MsiPerformanceMonitorReportResult implements Serializable{
	
	private List<ReportElement> version3Results = new ArrayList<ReportElement>();
	/**
	 * Typed with the YANG-generated ReportElement by its full name, since the simple name
	 * ReportElement already refers to the imported type.
	 */
	private List<cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement> version4Results = new ArrayList<cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement>();
	
	/**
	 * Returns the stored list itself rather than a copy, so a caller that adds to it changes this
	 * result.
	 */
	public List<ReportElement> getVersion3Results() {
		return version3Results;
	}
	
	public void setVersion3Results(List<ReportElement> version3Results) {
		this.version3Results = version3Results;
	}
	
	public List<cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement> getVersion4Results() {
		return version4Results;
	}
	
	public void setVersion4Results(List<cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement> version4Results) {
		this.version4Results = version4Results;
	}
	
	

}
