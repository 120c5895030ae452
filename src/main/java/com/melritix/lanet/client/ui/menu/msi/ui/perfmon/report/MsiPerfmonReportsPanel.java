/*
 * Builds the report view for one performance monitor: it picks a table and model pair from the
 * monitor's flow stats type and endpoint version, loads reports from the endpoint service, and
 * places Refresh and Mediatrace buttons above a scrolling table. createPanel runs once from the
 * constructor and sets tableModel and table, which updateReportsList needs, so the fetch depends
 * on that order. Refresh repeats the same fetch into the same model.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.mediatrace.MediatraceDeviceSelectionDialog;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host.MsiPerfmonHostReportsTable;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host.MsiPerfmonHostReportsTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host.MsiPerfmonHostReportsTableModelv4;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp.MsiPerfmonRTPReportsTable;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp.MsiPerfmonRTPReportsTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.rtp.MsiPerfmonRTPReportsTableModelv4;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp.MsiPerfmonTCPReportsTable;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp.MsiPerfmonTCPReportsTableModel;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp.MsiPerfmonTCPReportsTableModelv4;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class MsiPerfmonReportsPanel extends JPanel {
	/**
	 * Number of reports requested from the endpoint service on each load or refresh.
	 */
	protected static final int DEFAULT_NUM_RESULTS = 50;
	private final ClientServices clientServices;
	private MsiPerfmonReportsTableModel tableModel;
	private SortableTable table;
	private JScrollPane scrollPane;
	private MsiPerformanceMonitor selectedMonitor;
	private Window parentWindow;
	private JideButton refreshFlowsButton;
	private JideButton mediatraceButton;

	public MsiPerfmonReportsPanel(Window parentWindow,
			ClientServices clientServices,
			MsiPerformanceMonitor selectedMonitor) {
		
		// All three arguments are checked before any field is stored or any component is built.
		ValidationUtils.checkNull(selectedMonitor);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(parentWindow);
		
		this.parentWindow = parentWindow;
		this.selectedMonitor = selectedMonitor;
		this.clientServices = clientServices;
		
		JideSwingUtilities.setOpaqueRecursively(this, false);
		setLayout(new MigLayout("", "[grow]", "[grow]"));
		setBackground(Color.white);

		add(createPanel(), "grow, cell 0 0");
	}

	private JPanel createPanel() {
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));
		
		// As in the dialog, a null stats type means a host monitor, which always gets the MSI 3.1
		// host model.
		if(selectedMonitor.getFlowStatsType() == null) {
			tableModel = new MsiPerfmonHostReportsTableModel();
			table      = new MsiPerfmonHostReportsTable(parentWindow, tableModel, clientServices);
		} else {
			switch (selectedMonitor.getFlowStatsType()) {
				case RTP: {
					// Only MSI_3_1 gets the older model; any other version value gets the v4
					// model. The same rule repeats in each case below.
					if(selectedMonitor.getVersion() == MsiEndpoint.Version.MSI_3_1) {
						tableModel = new MsiPerfmonRTPReportsTableModel();				
					} else {
						tableModel = new MsiPerfmonRTPReportsTableModelv4();	
					}
					table      = new MsiPerfmonRTPReportsTable(parentWindow, tableModel, clientServices);
					break;
				}
				case TCP: {
					if(selectedMonitor.getVersion() == MsiEndpoint.Version.MSI_3_1) {
						tableModel = new MsiPerfmonTCPReportsTableModel();				
					} else {
						tableModel = new MsiPerfmonTCPReportsTableModelv4();	
					}
					table      = new MsiPerfmonTCPReportsTable(parentWindow, tableModel, clientServices);
					break;	
				}
				// Stats types other than RTP and TCP fall back to the host table.
				default: {
					if(selectedMonitor.getVersion() == MsiEndpoint.Version.MSI_3_1) {
						tableModel = new MsiPerfmonHostReportsTableModel();				
					} else {
						tableModel = new MsiPerfmonHostReportsTableModelv4();	
					}
					table      = new MsiPerfmonHostReportsTable(parentWindow, tableModel, clientServices);
					break;
				}
			}
		}
		
		table.setBackground(Color.white);		
		// The first load runs here, after the model exists and before the scroll pane and buttons
		// are created.
		updateReportsList();

		// This replaces the layout the constructor set on this panel; it runs before the
		// constructor adds the returned content panel, so that panel is placed under this layout.
		setLayout(new MigLayout("", "[grow]"));

		scrollPane = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		refreshFlowsButton = new JideButton(new ActionBean()
				.setName("Refresh")
				.setSmallIcon(
						SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"))
				.setShortDescription("Refresh").setActionListener(
						new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								updateReportsList();
							}
						}));

		mediatraceButton = new JideButton(
				new ActionBean()
						.setName("Execute Mediatrace")
						.setShortDescription("Execute a Mediatrace from this Endpoint")
						.setActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								// The mediatrace dialog receives the monitor's flow, which is null
								// for a host monitor, along with the endpoint IP.
								MediatraceDeviceSelectionDialog mediatraceDeviceSelectionDialog = new MediatraceDeviceSelectionDialog(
										parentWindow,
										clientServices,
										selectedMonitor.getFlow(),
										selectedMonitor.getEndpointIp());
								mediatraceDeviceSelectionDialog.setVisible(true);
							}
						}));

		JPanel buttonContainer = new JPanel(new MigLayout());
		buttonContainer.add(refreshFlowsButton, "cell 0 0");
		buttonContainer.add(mediatraceButton, "cell 1 0");

		// Buttons sit in row 0 and the table in row 1, which grows with the panel.
		contentPanel.add(buttonContainer, "cell 0 0");
		contentPanel.add(scrollPane, "cell 0 1, grow");
		return contentPanel;
	}

	private void updateReportsList() {
		UiUtils.runWithProgressWindow(new Runnable() {
			public void run() {
				// The endpoint IP and perfmon id select the monitor on the service side; the
				// result replaces the model's data inside the progress-window task.
				MsiPerformanceMonitorReportResult result = clientServices.getMsiEndpointService()
						.getReports(selectedMonitor.getEndpointIp(), selectedMonitor.getPerfmonId(), DEFAULT_NUM_RESULTS);
				tableModel.setData(result);
			}
		}, parentWindow, "Loading Reports...");
		
		// Tells the table its data changed so rows are redrawn after the load.
		tableModel.fireTableDataChanged();
	}
	
	/**
	 * Does nothing, but the dialog calls it on every close, so cleanup added here will run then.
	 */
	public void close(){}
}
