/*
 * Defines a saved routing report: a report type plus a RoutingReportParams object, layered on the
 * shared custom-report base with TechnologyType.ROUTING. The main constructor copies the params
 * and takes the report range from them. The copy constructor shares the params object, and copy()
 * then swaps in a fresh params copy. export() writes the type and device serial into a PropNode.
 */
package com.melritix.lanet.commons.core.routing.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.CustomReportImpl;
import com.melritix.lanet.commons.device.vendor.TechnologyType;

import java.util.Date;

public class RoutingReport extends CustomReportImpl {

	private static final long serialVersionUID = 1L;

	private final RoutingReportType reportType;
	private RoutingReportParams routingReportParams;

	/**
	 * Rejects a null type or null params. It stores a copy of the params: the dates become new
	 * Date objects, while the serial, value and range are shared.
	 */
	public RoutingReport(RoutingReportType reportType, String name, Date startDate, Date endDate, RoutingReportParams routingReportParams) {
		super(TechnologyType.ROUTING, name, startDate, endDate);
		ValidationUtils.checkNull(reportType);
		ValidationUtils.checkNull(routingReportParams);
		this.reportType = reportType;
		this.routingReportParams = new RoutingReportParams(routingReportParams);
		// Makes the base report's range follow the params, e.g. LAST_HOUR when the params came
		// from the serial-only constructor.
		setReportRange(this.routingReportParams.getReportRange());
	}

	/**
	 * The new report shares the same params object as the source; copy() relies on replacing it
	 * right after.
	 */
	public RoutingReport(RoutingReport report) {
		super(report);
		this.reportType = report.getReportType();
		this.routingReportParams = report.routingReportParams;
	}

	public RoutingReportType getReportType() {
		return reportType;
	}

	@Override
	public String toString() {
		String s = getClass().getName() + "\nRoutingReport[RoutingReportType=" + reportType;
		s = s + ",Name=" + getName() + ",StartDate=" + getStartDate() + ",EndDate=";
		s = s + getEndDate();
		// Guards against params cleared through setRoutingReportParams(null).
		if (getRoutingReportParams() != null) {
			s = s + ",DeviceSerial=" + getRoutingReportParams().getDeviceSerial() + "]";
		} else {
			s = s + "]";
		}
		return s;
	}

	@Override
	public PropNode export(PropNode node) {
		PropNode reportNode = super.export(node);
		reportNode.putString("reportType", reportType.name());
		// The reportType is always written, but deviceSerial is written only when params and a
		// serial are both present.
		if (routingReportParams != null) {
			if (routingReportParams.getDeviceSerial() != null) {
				String serial = routingReportParams.getDeviceSerial().getSerialString();
				reportNode.putString("deviceSerial", serial);
			}
		}
		return reportNode;
	}

	@Override
	public CustomReport copy() {
		RoutingReport report = new RoutingReport(this);
		report.setRoutingReportParams(getRoutingReportParams().copy());
		return report;
	}

	public void setRoutingReportParams(RoutingReportParams routingReportParams) {
		this.routingReportParams = routingReportParams;
	}

	public RoutingReportParams getRoutingReportParams() {
		return routingReportParams;
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		// Throws NullPointerException if params were set to null.
		return routingReportParams.getDeviceSerial();
	}
}
