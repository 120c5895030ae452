package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp.MsiPerfmonTCPReportsTable;

import java.awt.Window;

/**
 * The sortable report table for host performance monitors; it behaves like the TCP report table,
 * with the same single selection and right-click CSV export of the model's rows.
 */
public class MsiPerfmonHostReportsTable extends MsiPerfmonTCPReportsTable {

	private static final long serialVersionUID = 1L;

	public MsiPerfmonHostReportsTable(final Window parent, final MsiPerfmonReportsTableModel tableModel, final ClientServices clientServices) {
		super(parent, tableModel, clientServices);
	}
}
