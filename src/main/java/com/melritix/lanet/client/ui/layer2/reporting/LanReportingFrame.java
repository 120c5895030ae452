/*
 * Reporting frame for LAN reports that remembers the last report params for each params class and
 * the last chosen device. selectReport caches the params of the panel being left and lets the
 * superclass switch panels. For a canned report, it then gives the new panel the cached params for
 * that report type, with the device replaced by the last cached device. Custom reports keep their
 * own params. Closing the window shuts down the panel factory.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.StpReportParams;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanReportingFrame extends ReportingFrame {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by the runtime class of the params, so each report kind keeps only its latest params;
	 * each put replaces the earlier entry.
	 */
	private Map<Class<?>, BaseLanReportParams> cachedReportParamsMap = new HashMap<Class<?>, BaseLanReportParams>();

	// Backup of the last device selection
	private volatile DeviceSerial cachedDeviceSelection = null;

	public LanReportingFrame(ClientServices services, final LanReportPanelFactory factory) {
		super(services, factory);
		setTitle("LAN Reports");
		setSize(new Dimension(1400, 900));
		// The panel factory is shut down when the user closes the window.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				factory.shutDown();
			}
		});
	}

	@Override
	public void addCannedReports(Collection<CustomReport> reports) {
		DefaultTreeModel model = (DefaultTreeModel) getReportsTree().getModel();
		for (CustomReport report : reports) {
			if (report instanceof AbstractLanReport) {
				MutableTreeNode reportNode = new DefaultMutableTreeNode(report);
				model.insertNodeInto(reportNode, getReportsNode(), getReportsNode().getChildCount());
			}
		}
	}

	/**
	 * Skips reports that are not LAN reports, are canned, or have no name.
	 */
	public void addCustomLanReports(Collection<CustomReport> reports) {
		for (CustomReport report : reports) {
			if (report instanceof AbstractLanReport && !report.isCannedReport() && report.getName() != null) {
				super.addCustomReport(report);
			}
		}
	}

	/**
	 * null is ignored. Otherwise the shared device selection is replaced by this params' device,
	 * whatever its value, and the params replace any earlier ones of the same class.
	 */
	public void cacheReportParams(BaseLanReportParams reportParams) {
		if (reportParams != null) {
			final Class<?> reportParamsClass = reportParams.getClass();
			cachedDeviceSelection = reportParams.getDeviceToQuery();
			cachedReportParamsMap.put(reportParamsClass, reportParams);
		}
	}

	/**
	 * Returns null when no params of that class have been cached.
	 */
	public BaseLanReportParams getCachedReportParams(Class<?> reportParamsClass) {
		return cachedReportParamsMap.get(reportParamsClass);
	}

	@Override
	public void selectReport(CustomReport report) {
		// Read before super.selectReport, so this is the panel being left and its params are
		// cached before it is replaced.
		ReportPanel<?> reportPanel = getReportPanel();

		if (reportPanel instanceof LanReportPanel) {
			LanReportPanel lanReportPanel = (LanReportPanel) reportPanel;
			cacheReportParams(lanReportPanel.getReportParams());
		} else if (reportPanel instanceof BaseLanReportPanel) {
			BaseLanReportPanel baseLanReportPanel = (BaseLanReportPanel) reportPanel;
			cacheReportParams(baseLanReportPanel.getReportParams());
		}
		super.selectReport(report);
		// Read again after the switch to get the selected report's panel.
		reportPanel = getReportPanel();
		// Custom reports keep the params that super.selectReport gave them; only canned reports
		// take cached ones.
		if (report.isCannedReport()) {
			AbstractLanReport<?> lanReport = (AbstractLanReport<?>) report;
			// Looked up by the params class of the report's type, so for example a canned
			// LanReportParams report reuses the last LanReportParams cached from any LAN report
			// panel.
			Object cachedReportParams = getCachedReportParams(lanReport.getReportType().getReportParamsClass());

			if (reportPanel instanceof LanReportPanel) {
				// Range, direction and dates are kept, and the device is swapped for the last
				// cached selection; when nothing is cached, null is passed to the panel.
				if (cachedReportParams instanceof LanReportParams) {
					LanReportParams lanReportParams = (LanReportParams) cachedReportParams;
					cachedReportParams = new LanReportParams(lanReportParams.getReportRange(), cachedDeviceSelection,
							lanReportParams.getDirection(), lanReportParams.getStartDate(),
							lanReportParams.getEndDate());
				}
				((LanReportPanel) reportPanel).setReportParams((BaseLanReportParams) cachedReportParams);
			} else if (reportPanel instanceof BaseLanReportPanel) {
				BaseLanReportPanel basePanel = (BaseLanReportPanel) reportPanel;
				// In this branch the panel's params are set only when something is cached. Each
				// STP params type is rebuilt with its own time and VLAN fields plus the last
				// cached device.
				if (cachedReportParams != null) {
					if (cachedReportParams instanceof StpStateReportParams) {
						StpStateReportParams stpStateReportParams = (StpStateReportParams) cachedReportParams;
						cachedReportParams = new StpStateReportParams(stpStateReportParams.isCurrentTime(),
								stpStateReportParams.getTimestamp(), stpStateReportParams.getVlanIndex(),
								cachedDeviceSelection);
					} else if (cachedReportParams instanceof StpReportParams) {
						StpReportParams stpReportParams = (StpReportParams) cachedReportParams;
						cachedReportParams = new StpReportParams(stpReportParams.getTimeRange(),
								stpReportParams.getVlanIndex(), cachedDeviceSelection);
					}
					basePanel.setReportParams((BaseLanReportParams) cachedReportParams);
				}
			}
		}
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public CustomReport getSelectedReport() {
		return super.getSelectedReport();
	}

}
