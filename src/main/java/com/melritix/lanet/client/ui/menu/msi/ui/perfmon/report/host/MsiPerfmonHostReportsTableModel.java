/*
 * Supplies MSI 3.1 reports and host cell values to the shared base model, which owns the rows,
 * column names, styling and CSV export. setData hands the result's version-3 list to setReports,
 * and the base model then calls getValueAt once per cell.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor.ReportElement;

/**
 * Table model for host performance-monitor reports (MSI 3.1 schema): one row per ReportElement,
 * one column per MsiPerfmonHostReportsTableColumn constant.
 */
public class MsiPerfmonHostReportsTableModel
		extends AbstractMsiPerfmonHostReportsTableModel<ReportElement, MsiPerfmonHostReportsTableColumn> {

	private static final long serialVersionUID = 1L;

	public MsiPerfmonHostReportsTableModel() {
		// values() returns the constants in declaration order, so the enum's order becomes the
		// column order.
		super(MsiPerfmonHostReportsTableColumn.values());
	}

	@Override
	public void setData(MsiPerformanceMonitorReportResult result) {
		// The new list replaces the old rows, because setReports clears the list before adding.
		setReports(result.getVersion3Results());
	}

	@Override
	protected Object getValueAt(MsiPerfmonHostReportsTableColumn column, ReportElement report) {
		// The report's own fields are read first, so they still show when the host statistics are
		// missing.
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
		final ReportElement.HostStatistics host = report.getHostStatistics();
		// Without host statistics, each of the seven statistics columns shows "-", while sequence
		// number, times and loss of confidence still show.
		if (host == null) {
			return "-";
		}
		switch (column) {
			case OCTETS_IN:
				return host.getOctetsIn();
			case OCTETS_OUT:
				return host.getOctetsOut();
			case TCP_CURR_ESTAB:
				return host.getTcpCurrEstab();
			case TCP_ATTEMPTS_FAIL:
				return host.getTcpAttemptsFail();
			case TCP_SEGS_IN:
				return host.getTcpSegsIn();
			case TCP_SEGS_OUT:
				return host.getTcpSegsOut();
			case TCP_SEGS_RETRANSMITTED:
				return host.getTcpSegsRetransmitted();
			default:
				// All eleven constants have a case, so this is reached only if a constant is added
				// to the enum without one here.
				throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}
}
