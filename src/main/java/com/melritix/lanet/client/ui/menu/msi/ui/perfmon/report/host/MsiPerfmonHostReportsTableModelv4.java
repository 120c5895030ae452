/*
 * Supplies version-4 reports and host cell values to the shared base model, like the MSI 3.1 model
 * but reading the report's IP statistics. ReportElement here is the class imported from the YANG
 * package, not the 3.1 class of the same simple name, and setData takes the result's version-4
 * list.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;

import cisco.params.xml.ns.yang.medianet_performance_monitoring.ReportElement;

/**
 * Table model for host performance-monitor reports of the version-4 schema, which reports a host's
 * traffic as IP statistics split into in and out: one row per ReportElement, one column per
 * MsiPerfmonHostReportsTableColumnv4 constant.
 */
public class MsiPerfmonHostReportsTableModelv4
		extends AbstractMsiPerfmonHostReportsTableModel<ReportElement, MsiPerfmonHostReportsTableColumnv4> {

	private static final long serialVersionUID = 1L;

	public MsiPerfmonHostReportsTableModelv4() {
		super(MsiPerfmonHostReportsTableColumnv4.values());
	}

	@Override
	public void setData(MsiPerformanceMonitorReportResult result) {
		// The new list replaces the old rows, because setReports clears the list before adding.
		setReports(result.getVersion4Results());
	}

	@Override
	protected Object getValueAt(MsiPerfmonHostReportsTableColumnv4 column, ReportElement report) {
		switch (column) {
			case SEQ_NUM:
				return report.getSeqNumber();
			case START_TIME:
				return report.getIntervalStartTime();
			case END_TIME:
				return report.getIntervalEndTime();
			case LOSS_OF_CONFIDENCE:
				return report.isLossOfConfidence();
			default:
				break;
		}
		// A report without IP statistics shows "-" in all eight traffic columns, while its four
		// own fields still show.
		final ReportElement.IpStatistics ip = report.getIpStatistics();
		if (ip == null) {
			return "-";
		}
		switch (column) {
			case OCTETS_COUNT_IN:
				return ip.getOctetsIn();
			case OCTETS_COUNT_OUT:
				return ip.getOctetsOut();
			case BIT_RATE_IN:
				// The column titles state kbps, matching the unit in these getters' names.
				return ip.getBitRateKbpsIn();
			case BIT_RATE_OUT:
				return ip.getBitRateKbpsOut();
			case PACKET_COUNT_IN:
				return ip.getPktCountIn();
			case PACKET_COUNT_OUT:
				return ip.getPktCountOut();
			case PACKET_RATE_IN:
				return ip.getPktRateIn();
			case PACKET_RATE_OUT:
				return ip.getPktRateOut();
			default:
				// All twelve constants have a case, so this is reached only if a constant is added
				// to the enum without one here.
				throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}
}
